/*
 * Turns request bytes into an ActionMessage. It reads the version and the header and body counts
 * as unsigned 16-bit values, and each name with readUTF. Each header or body value is read by
 * DataInput, and because both readers share one stream, their reads interleave in the message's
 * byte order.
 */
package bririria.io;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AMF message: version, headers and bodies, each value by DataInput.
 */
public class MessageDeserializer
{
    private DataInputStream in;

    private DataInput dataInput = new DataInput();

    public void setInputStream(InputStream is)
    {
        in = new DataInputStream(is);
        // Both readers must wrap the same stream; DataInputStream adds no buffer, so the two stay
        // in step.
        dataInput.setInputStream(is);
    }

    public ActionMessage readMessage() throws IOException, UnknownTypeException
    {
        ActionMessage message = new ActionMessage();
        message.setVersion(in.readUnsignedShort());

        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++)
        {
            String name = in.readUTF();
            boolean mustUnderstand = in.readBoolean();
            // The 32-bit value length is skipped; the value is read to its own end instead.
            in.readInt();
            // Runs before each value, header or body, so nothing read for one carries into the
            // next.
            dataInput.resetReferences();
            message.addHeader(new MessageHeader(name, mustUnderstand, dataInput.readObject()));
        }

        count = in.readUnsignedShort();
        for (int i = 0; i < count; i++)
        {
            String target = in.readUTF();
            String response = in.readUTF();
            in.readInt();
            dataInput.resetReferences();
            message.addBody(new MessageBody(target, response, dataInput.readObject()));
        }
        return message;
    }
}
