/*
 * Checks the AMF message writer and reader. A round trip through memory keeps headers, bodies and
 * values of every kind tested. A hand-built byte layout reads as expected and writes back to the
 * same bytes. The reader follows object references and ECMA arrays, and a truncated message sent
 * through Gateway ends in the not-AMF status. roundTrip joins a MessageSerializer and a
 * MessageDeserializer over a byte array.
 */
package bririria.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bririria.Gateway;
import bririria.GatewayConstants;
import bririria.action.ActionContext;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class MessageTest
{
    static ActionMessage roundTrip(ActionMessage m) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageSerializer serializer = new MessageSerializer();
        serializer.setOutputStream(out);
        serializer.writeMessage(m);
        MessageDeserializer deserializer = new MessageDeserializer();
        deserializer.setInputStream(new ByteArrayInputStream(out.toByteArray()));
        return deserializer.readMessage();
    }

    @Test
    public void everyKindOfValueComesBackEqual() throws Exception
    {
        // 70000 characters of é take two UTF-8 bytes each, 140000 bytes in all, past the 65535
        // bytes a two-byte string length allows, so the writer must use its long-string form.
        char[] longText = new char[70000];
        Arrays.fill(longText, '\u00e9');
        ASObject plain = new ASObject();
        plain.put("Name", "ann");
        ASObject typed = new ASObject("Person");
        typed.put("age", new Double(31));
        Map map = new HashMap();
        map.put("k", Boolean.TRUE);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("note"));

        ActionMessage m = new ActionMessage();
        m.addHeader(new MessageHeader("h1", true, "one"));
        m.addHeader(new MessageHeader("h2", false, plain));
        m.addBody(new MessageBody("svc.a", "/1", Arrays.asList(new Object[] {
            null, new Double(1.5), new Integer(7), Boolean.FALSE, "text \u20ac", new String(longText), new Date(86400000L) })));
        m.addBody(new MessageBody("svc.b", "/2", Arrays.asList(new Object[] {
            plain, typed, map, new Object[] { "x", new Double(2) }, new ASXMLString("<a>b</a>"), doc, recordSet() })));

        ActionMessage back = roundTrip(m);

        assertEquals(2, back.getHeaders().size());
        MessageHeader h1 = (MessageHeader) back.getHeaders().get(0);
        assertEquals("h1", h1.getName());
        assertTrue(h1.getMustUnderstand());
        assertEquals("one", h1.getData());
        assertEquals(plain, ((MessageHeader) back.getHeaders().get(1)).getData());

        assertEquals("svc.a", back.getBody(0).getTargetURI());
        assertEquals("/1", back.getBody(0).getResponseURI());
        // The Integer 7 comes back as the Double 7, since AMF numbers are doubles; the other
        // values come back equal.
        assertEquals(Arrays.asList(new Object[] {
            null, new Double(1.5), new Double(7), Boolean.FALSE, "text \u20ac", new String(longText), new Date(86400000L) }),
            back.getBody(0).getData());

        List b = (List) back.getBody(1).getData();
        assertEquals(plain, b.get(0));
        assertEquals(typed, b.get(1));
        assertEquals("Person", ((ASObject) b.get(1)).getType());
        // An ASObject whose type names a Java class instantiates that class.
        assertTrue(new ASObject("java.util.HashMap").instantiate() instanceof HashMap);
        assertEquals(map, b.get(2));
        // An Object array comes back as a list.
        assertEquals(Arrays.asList(new Object[] { "x", new Double(2) }), b.get(3));
        // The ASXMLString comes back as a parsed Document whose root holds the text b.
        assertEquals("b", ((Document) b.get(4)).getDocumentElement().getTextContent());
        assertEquals("note", ((Document) b.get(5)).getDocumentElement().getTagName());

        ASObject rs = (ASObject) b.get(6);
        assertEquals("RecordSet", rs.getType());
        Map info = (Map) rs.get("serverInfo");
        // The CachedRowSet was written as a RecordSet holding both rows in initialData, with no id
        // and the pageable service's name.
        assertEquals(new Double(2), info.get("totalCount"));
        assertEquals(Arrays.asList(new Object[] { "NAME" }), info.get("columnNames"));
        assertEquals(Arrays.asList(new Object[] { Arrays.asList(new Object[] { "ann" }), Arrays.asList(new Object[] { "bob" }) }),
            info.get("initialData"));
        assertEquals(GatewayConstants.PAGEABLE_RESULTSET_SERVICE_NAME, info.get("serviceName"));
        assertNull(info.get("id"));
    }

    static CachedRowSet recordSet() throws Exception
    {
        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        md.setColumnCount(1);
        md.setColumnName(1, "NAME");
        md.setColumnType(1, Types.VARCHAR);
        CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
        rs.setMetaData(md);
        for (String name : new String[] { "ann", "bob" })
        {
            // Each insert is made after the last row, so the rows keep the order ann, bob;
            // moveToCurrentRow leaves insert mode before the next row.
            rs.afterLast();
            rs.moveToInsertRow();
            rs.updateString(1, name);
            rs.insertRow();
            rs.moveToCurrentRow();
        }
        // The cursor is put back before the first row so that the writer reads from the start.
        rs.beforeFirst();
        return rs;
    }

    /** The layout written out by hand: one header, one body. */
    static byte[] handMade() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Version 0, then a header count of 1.
        out.writeShort(0);
        out.writeShort(1);
        out.writeUTF("Credentials");
        // mustUnderstand false, then a data length of 18. That is marker 3 (1), userid (2 + 6),
        // marker 2 (1), ann (2 + 3), the empty key (2) and end marker 9 (1): 1 + 8 + 1 + 5 + 2 + 1
        // = 18.
        out.writeByte(0);
        out.writeInt(18);
        out.writeByte(3);
        out.writeUTF("userid");
        out.writeByte(2);
        out.writeUTF("ann");
        out.writeShort(0);
        out.writeByte(9);
        // A body count of 1, then the target URI and the response URI.
        out.writeShort(1);
        out.writeUTF("a.b.fn");
        out.writeUTF("/1");
        // A body length of 27. That is the strict array marker 10 and count (1 + 4), the number
        // 2.5 (1 + 8), boolean true (1 + 1), and the date marker, milliseconds and two-byte time
        // zone (1 + 8 + 2).
        out.writeInt(27);
        out.writeByte(10);
        out.writeInt(3);
        out.writeByte(0);
        out.writeDouble(2.5);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(11);
        out.writeDouble(1000);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    @Test
    public void handMadeBytesReadRightAndWriteTheSame() throws Exception
    {
        MessageDeserializer deserializer = new MessageDeserializer();
        deserializer.setInputStream(new ByteArrayInputStream(handMade()));
        ActionMessage m = deserializer.readMessage();

        MessageHeader h = (MessageHeader) m.getHeaders().get(0);
        assertEquals("Credentials", h.getName());
        // The header's map gives ann for USERID as well, so the map the reader builds matches keys
        // regardless of case.
        assertEquals("ann", ((Map) h.getData()).get("USERID"));
        assertEquals("a.b.fn", m.getBody(0).getTargetURI());
        assertEquals(Arrays.asList(new Object[] { new Double(2.5), Boolean.TRUE, new Date(1000) }), m.getBody(0).getData());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageSerializer serializer = new MessageSerializer();
        serializer.setOutputStream(out);
        serializer.writeMessage(m);
        // Writing the message back gives the same bytes, so the writer uses the same markers and
        // the same lengths, 18 and 27.
        assertArrayEquals(handMade(), out.toByteArray());
    }

    @Test
    public void readerFollowsReferencesAndEcmaArrays() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(10);          // [ {Key: 1}, reference to that object ]
        out.writeInt(2);
        out.writeByte(8);
        // An ECMA array (marker 8) with a count of 1, the key Key and the number 1, then the empty
        // key and end marker 9.
        out.writeInt(1);
        out.writeUTF("Key");
        out.writeByte(0);
        out.writeDouble(1);
        out.writeShort(0);
        out.writeByte(9);
        // Marker 7 with index 1 refers to the second complex value read, the ECMA array, because
        // the outer array took index 0.
        out.writeByte(7);
        out.writeShort(1);
        DataInput in = new DataInput();
        in.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        List l = (List) in.readObject();
        // The ECMA array comes back as a map whose key matches regardless of case.
        assertEquals(new Double(1), ((Map) l.get(0)).get("key"));
        // The reference gives back the very same object, not a copy.
        assertSame(l.get(0), l.get(1));
    }

    @Test
    public void truncatedMessageIsNotAMF() throws Exception
    {
        byte[] whole = handMade();
        // Dropping the last 5 bytes cuts the message inside the final date value.
        final ByteArrayInputStream in = new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 5));
        final ServletInputStream body = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletRequest.class },
            (proxy, method, args) -> method.getName().equals("getInputStream") ? body : null);
        ActionContext context = new ActionContext();
        context.setHttpRequest(request);

        context = new Gateway().invoke(context);

        // Running out of input partway through the message ends in NotAMFException and the not-AMF
        // status.
        assertTrue(context.getError() instanceof NotAMFException);
        assertEquals(GatewayConstants.STATUS_NOTAMF, context.getStatus());
    }
}
