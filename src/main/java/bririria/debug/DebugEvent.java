package bririria.debug;

import bririria.io.ASObject;

import java.util.Map;

/**
 * An event sent to the client's debugger, holding the entries of a map.
 */
public class DebugEvent extends ASObject
{
    public DebugEvent(Map map)
    {
        putAll(map);
    }
}
