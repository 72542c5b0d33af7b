package bririria.io;

import bririria.util.CaseInsensitiveMap;

/**
 * A case-insensitive map holding the properties of an ActionScript object,
 * with an optional type name.
 *
 */
public class ASObject extends CaseInsensitiveMap 
{
	String _namedType = null;
	
	public ASObject() { _namedType = null; }
	public ASObject(String name) { _namedType = name; }
	public String getType() { return _namedType; }
	public void setType(String namedType) { _namedType = namedType; }

    public Object instantiate()
    {
        try {
            return Class.forName(_namedType).newInstance();
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
