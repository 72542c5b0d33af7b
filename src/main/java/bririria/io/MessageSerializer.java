/*
 * Writes an ActionMessage in the layout MessageDeserializer reads: version, header count, headers,
 * body count, bodies. A fresh DataOutput encodes each value into its own buffer first, so its byte
 * length is known and can be written as the 32-bit length in front of it.
 */
package bririria.io;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Writes an AMF message: version, headers and bodies, each value by DataOutput
 * behind its true length.
 */
public class MessageSerializer
{
    private DataOutputStream out;

    public void setOutputStream(OutputStream os)
    {
        out = new DataOutputStream(os);
    }

    public void writeMessage(ActionMessage message) throws IOException
    {
        out.writeShort(message.getVersion());

        out.writeShort(message.getHeaders().size());
        for (Iterator i = message.getHeaders().iterator(); i.hasNext(); )
        {
            MessageHeader header = (MessageHeader)i.next();
            out.writeUTF(header.getName());
            // Header and body values both go through writeValue, so every value is preceded by its
            // real length.
            out.writeBoolean(header.getMustUnderstand());
            writeValue(header.getData());
        }

        out.writeShort(message.getBodies().size());
        for (Iterator i = message.getBodies().iterator(); i.hasNext(); )
        {
            MessageBody body = (MessageBody)i.next();
            out.writeUTF(body.getTargetURI());
            out.writeUTF(body.getResponseURI());
            writeValue(body.getData());
        }
        out.flush();
    }

    private void writeValue(Object value) throws IOException
    {
        // A new DataOutput per value means no state carries from one value to the next.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutput dataOutput = new DataOutput();
        dataOutput.setOutputStream(buffer);
        dataOutput.writeObject(value);
        // The length is written first, then the buffered bytes are copied behind it.
        out.writeInt(buffer.size());
        buffer.writeTo(out);
    }
}
