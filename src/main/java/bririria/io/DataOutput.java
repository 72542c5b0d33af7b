/*
 * Encodes Java values as AMF0 for MessageSerializer. writeObject chooses a marker by testing the
 * value's class in a fixed order, and recurses for map entries, collection elements and record
 * sets. A typed ASObject is tested before plain maps, and any value matched by no test is written
 * as its toString. setOutputStream must be called before any write, since out starts as null.
 */
package bririria.io;

import bririria.GatewayConstants;
import bririria.sql.PageableResultSet;
import bririria.sql.PagedResultSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.Undefined;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class serializes objects as AMF data, the counterpart of DataInput.
 */
public class DataOutput implements DataConstants, GatewayConstants
{
    private DataOutputStream out = null;

    public void setOutputStream(OutputStream out)
    {
        this.out = new DataOutputStream(out);
    }

    public void writeObject(Object value) throws IOException
    {
        if (value == null)
        {
            out.writeByte(NULL_TYPE);
        }
        else if (value instanceof Undefined)
        {
            out.writeByte(UNDEFINED_TYPE);
        }
        else if (value instanceof Number)
        {
            // Every Number is sent as a double, so a long above 2^53 loses precision.
            out.writeByte(NUMBER_TYPE);
            out.writeDouble(((Number)value).doubleValue());
        }
        else if (value instanceof Boolean)
        {
            out.writeByte(BOOLEAN_TYPE);
            out.writeBoolean(((Boolean)value).booleanValue());
        }
        else if (value instanceof String)
        {
            writeString((String)value);
        }
        else if (value instanceof Date)
        {
            // Milliseconds since the epoch as a double, followed by a 16-bit time zone field that
            // is always 0.
            out.writeByte(DATE_TYPE);
            out.writeDouble(((Date)value).getTime());
            out.writeShort(0);
        }
        else if (value instanceof ASObject && ((ASObject)value).getType() != null)
        {
            out.writeByte(TYPED_OBJECT_TYPE);
            // writeUTF caps the type name at 65535 encoded bytes and throws UTFDataFormatException
            // past that.
            out.writeUTF(((ASObject)value).getType());
            writeProperties((Map)value);
        }
        else if (value instanceof Map)
        {
            out.writeByte(OBJECT_TYPE);
            writeProperties((Map)value);
        }
        else if (value instanceof Object[])
        {
            writeArray(Arrays.asList((Object[])value));
        }
        else if (value instanceof Collection)
        {
            writeArray((Collection)value);
        }
        else if (value instanceof ASXMLString)
        {
            writeXML(((ASXMLString)value).getValue());
        }
        else if (value instanceof Document)
        {
            writeXML((Node)value);
        }
        else if (value.getClass().getName().equals(CF_XML_DOCUMENT_CLASS))
        {
            try {
                writeXML((Node)value.getClass().getMethod(CF_XML_DOCUMENT_METHOD).invoke(value));
            }
            catch (ReflectiveOperationException e) {
                throw new IOException(e.toString());
            }
        }
        else if (value instanceof PageableResultSet)
        {
            // The set's own id goes with it, so the client can page through it later.
            writeRecordSet((PageableResultSet)value, ((PageableResultSet)value).getID());
        }
        else if (value instanceof ResultSet)
        {
            try {
                // No id is sent here, so the client has nothing to name in a getRecords call.
                writeRecordSet(new PagedResultSet((ResultSet)value, Integer.MAX_VALUE), null);
            }
            catch (SQLException e) {
                throw new IOException(e.toString());
            }
        }
        else
        {
            writeString(value.toString());
        }
    }

    /**
     * Keys go through String.valueOf, so a null key is written as "null". The end mark is an empty
     * name (short 0) plus OBJECT_END. Example: {"a": 1} gives 00 01 'a', then 00 and an 8-byte
     * double, then 00 00 09.
     */
    private void writeProperties(Map map) throws IOException
    {
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry e = (Map.Entry)i.next();
            out.writeUTF(String.valueOf(e.getKey()));
            writeObject(e.getValue());
        }
        out.writeShort(0);
        out.writeByte(OBJECT_END_TYPE);
    }

    /**
     * The element count goes first as a 32-bit int, then each element is written in iteration
     * order.
     */
    private void writeArray(Collection c) throws IOException
    {
        out.writeByte(STRICT_ARRAY_TYPE);
        out.writeInt(c.size());
        for (Iterator i = c.iterator(); i.hasNext(); )
            writeObject(i.next());
    }

    /**
     * Writes a result set as a RecordSet whose rows all travel in the answer,
     * or, with an id, only its first page.
     */
    private void writeRecordSet(PageableResultSet rs, String id) throws IOException
    {
        ASObject info = new ASObject();
        info.put("totalCount", new Integer(rs.getTotalCount()));
        info.put("initialData", rs.getInitialData());
        // serviceName is the name AMF AdapterFilter checks for, so the client's paging calls come
        // back to its getRecords.
        info.put("cursor", new Integer(1));
        info.put("serviceName", PAGEABLE_RESULTSET_SERVICE_NAME);
        info.put("columnNames", rs.getColumnNames());
        info.put("version", new Integer(1));
        if (id != null)
            info.put("id", id);
        // Sent as a typed object named "RecordSet" through writeObject, with serverInfo written as
        // a nested plain object.
        ASObject recordSet = new ASObject("RecordSet");
        recordSet.put("serverInfo", info);
        writeObject(recordSet);
    }

    private void writeXML(Node node) throws IOException
    {
        try {
            StringWriter sw = new StringWriter();
            // The DOM is turned into text by the default TransformerFactory's identity
            // transformer, then sent as an XML string.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(sw));
            writeXML(sw.toString());
        }
        catch (TransformerException e) {
            throw new IOException(e.toString());
        }
    }

    private void writeXML(String xml) throws IOException
    {
        // XML always carries a 32-bit length, whatever its size.
        out.writeByte(XML_TYPE);
        byte[] bytes = toUTF(xml);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Writes a string, as a long string past 65535 bytes.
     */
    private void writeString(String s) throws IOException
    {
        byte[] bytes = toUTF(s);
        // A 70000-byte string gets LONG_STRING and a 4-byte length. One of exactly 65535 bytes
        // still fits the 16-bit short, which the reader takes as unsigned.
        if (bytes.length > 65535)
        {
            out.writeByte(LONG_STRING_TYPE);
            out.writeInt(bytes.length);
        }
        else
        {
            out.writeByte(STRING_TYPE);
            out.writeShort(bytes.length);
        }
        out.write(bytes);
    }

    /**
     * Encodes a string as DataInput decodes it: the UTF-8 of java.io.DataInput.
     */
    private static byte[] toUTF(String s)
    {
        // Unlike writeUTF, this has no 65535-byte limit, which long strings and XML need. Char 0
        // becomes C0 80, 'é' (0xE9) becomes 0xC0|3 = C3 and 0x80|0x29 = A9, and each half of a
        // surrogate pair takes three bytes of its own.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
                bytes.write(c);
            else if (c <= 0x07FF)
            {
                bytes.write(0xC0 | (c >> 6));
                bytes.write(0x80 | (c & 0x3F));
            }
            else
            {
                bytes.write(0xE0 | (c >> 12));
                bytes.write(0x80 | ((c >> 6) & 0x3F));
                bytes.write(0x80 | (c & 0x3F));
            }
        }
        return bytes.toByteArray();
    }
}
