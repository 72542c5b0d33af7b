/*
 * Holds an AMF message: its version, plus headers and bodies in the order they were added, which
 * is the order MessageSerializer writes them.
 */
package bririria.action.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An AMF message: its version, headers and bodies.
 */
public class ActionMessage implements Serializable
{
    private int version;

    private List headers = new ArrayList();

    private List bodies = new ArrayList();

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * Returns the live list, so changes to it change the message.
     */
    public List getHeaders()
    {
        return headers;
    }

    public void addHeader(MessageHeader header)
    {
        headers.add(header);
    }

    /**
     * Returns the last header of the given name, or null.
     */
    public MessageHeader getHeader(String name)
    {
        MessageHeader found = null;
        // Scans every header without stopping early, so with two headers named "a" the second one
        // wins.
        for (Iterator i = headers.iterator(); i.hasNext(); )
        {
            MessageHeader header = (MessageHeader)i.next();
            if (header.getName().equals(name))
                found = header;
        }
        return found;
    }

    public List getBodies()
    {
        return bodies;
    }

    public void addBody(MessageBody body)
    {
        bodies.add(body);
    }

    /**
     * An index outside the body list throws IndexOutOfBoundsException.
     */
    public MessageBody getBody(int index)
    {
        return (MessageBody)bodies.get(index);
    }
}
