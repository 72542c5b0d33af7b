package bririria.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A HashMap whose String keys are matched without regard to case. A key
 * keeps the case in which it was first put.
 */
public class CaseInsensitiveMap extends HashMap
{
    /**
     * The keys as first put, by their lower case.
     */
    private HashMap keys = new HashMap();

    /**
     * Returns the key as first put for a String key, else the key itself.
     */
    private Object findKey(Object key)
    {
        if (key instanceof String)
        {
            Object first = keys.get(((String)key).toLowerCase());
            if (first != null)
                return first;
        }
        return key;
    }

    public Object get(Object key)
    {
        return super.get(findKey(key));
    }

    public boolean containsKey(Object key)
    {
        return super.containsKey(findKey(key));
    }

    public Object put(Object key, Object value)
    {
        key = findKey(key);
        if (key instanceof String)
            keys.put(((String)key).toLowerCase(), key);
        return super.put(key, value);
    }

    public void putAll(Map m)
    {
        for (Iterator i = m.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry e = (Map.Entry)i.next();
            put(e.getKey(), e.getValue());
        }
    }

    public Object remove(Object key)
    {
        key = findKey(key);
        if (key instanceof String)
            keys.remove(((String)key).toLowerCase());
        return super.remove(key);
    }
}
