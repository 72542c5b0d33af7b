/*
 * A header of an AMF message: name, must-understand flag and decoded value, all fixed in the
 * constructor, as MessageDeserializer reads them and MessageSerializer writes them.
 */
package bririria.action.message;

import java.io.Serializable;

/**
 * A header of a request or response message.
 */
public class MessageHeader implements Serializable
{
    private String name;

    private boolean mustUnderstand;

    private Object data;

    public MessageHeader(String name, boolean mustUnderstand, Object data)
    {
        this.name = name;
        this.mustUnderstand = mustUnderstand;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public boolean getMustUnderstand()
    {
        return mustUnderstand;
    }

    public Object getData()
    {
        return data;
    }
}
