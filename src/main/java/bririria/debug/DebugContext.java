package bririria.debug;

import bririria.util.RB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Whether the client asked for debugging, with which flags, and the debug
 * events collected for it.
 */
public class DebugContext
{
    private Map flags;

    private List events = new ArrayList();

    /**
     * @param flags the flags of the client's debug header, or null when
     * debugging is off
     */
    public DebugContext(Map flags)
    {
        this.flags = flags;
    }

    public boolean getShowDebug()
    {
        return flags != null;
    }

    public boolean getShowDebugFlag(String name)
    {
        return flags != null && Boolean.TRUE.equals(flags.get(name));
    }

    public void addEventRaw(DebugEvent event)
    {
        events.add(event);
    }

    public List getEvents()
    {
        return events;
    }

    public void informColdFusionDebugDisabled()
    {
        addEventRaw(new DebugEvent(Collections.singletonMap("message", RB.getString(this, "DebugContext.cfDebugDisabled"))));
    }
}
