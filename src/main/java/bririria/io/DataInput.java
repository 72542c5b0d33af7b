/*
 * Turns AMF-encoded data from a stream into Java values: Double, Boolean, String, case-insensitive
 * maps, ASObject, ArrayList, Date and parsed XML. setInputStream must be called first; it wraps
 * the stream and empties the reference table. readObject reads a type byte and hands it to
 * readObjectValue, which recurses for nested objects and arrays. Each object, ECMA array and
 * strict array is added to the reference table as soon as it is created, before its contents are
 * read, so a reference marker inside a container can point back to that container. A reference
 * type is resolved by its index into that table.
 */
package bririria.io;

import bririria.util.CaseInsensitiveMap;
import bririria.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UTFDataFormatException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class deserializes AMF data back into objects and returns
 * them to the caller.
 *
 */
public class DataInput implements DataConstants
{
	/**
	 * Stays null until setInputStream, so reading before that throws NullPointerException.
	 */
	private DataInputStream in = null;
	
	private static final int INITIAL_OBJECT_COUNT = 256;

	/**
	 * Holds containers in creation order; only the first _deserializedObjectCount slots are live.
	 */
	private Object [] _deserializedObjects = null;
	private int _deserializedObjectCount = 0;
	
	public DataInput()
	{
	}
	
	public void setInputStream(InputStream in)
	{
		this.in = new DataInputStream(in);
		resetReferences();
	}
	
	public void resetReferences()
	{
		// Only the used slots are cleared, so an array that has already grown is reused for the
		// next stream; the first call allocates 256 slots.
		if ( _deserializedObjects != null )
		{
			for(int i=0;i<_deserializedObjectCount;i++)
			{
				_deserializedObjects[i] = null;
			}
		}
		else
		{
			_deserializedObjects = new Object[INITIAL_OBJECT_COUNT];
		}
		_deserializedObjectCount = 0;
	}
	
	private Date readDateValue() throws IOException
	{
		// The time is milliseconds sent as a double and the cast drops any fraction; the two-byte
		// offset after it is read only so that the stream stays aligned.
		long time = (long)in.readDouble();
		in.readShort(); // time zone offset, not used
		return new Date(time);
	}
	
	private ArrayList readArrayValue() throws IOException, UnknownTypeException
	{
		int size = in.readInt();
		ArrayList l = new ArrayList();
		// Remembered before its elements are read, so the list gets a lower index than anything it
		// contains.
		rememberObject(l);
		
		for(int i = 0; i < size; i++) 
		{
			int type = in.readByte();
			l.add(readObjectValue(type));
		}
		return l;
	}

	private Map readECMAArrayValue() throws IOException, UnknownTypeException
	{
		int size = in.readInt();	
		CaseInsensitiveMap h = new CaseInsensitiveMap();
		
		rememberObject(h);
		
		// 999 is just a value other than OBJECT_END_TYPE, which forces the first pass; the loop is
		// ended by the end marker, not by the size read above.
		int type = 999;
		while(type != OBJECT_END_TYPE) 
		{
			String name = in.readUTF();
			type = in.readByte();
			if(type != OBJECT_END_TYPE) 
			{
				Object value = readObjectValue(type);
				h.put(name, value);
			}
		}
		return h;
	}
	
	private ASObject readObjectValue() throws IOException, UnknownTypeException
	{
		ASObject m = new ASObject();
		rememberObject(m);

		// Each property is a UTF name followed by a type byte; the name read just before the end
		// marker is discarded.
		String name = in.readUTF();
		int type = in.readByte();
		while(type != OBJECT_END_TYPE) 
		{
			Object value = readObjectValue(type);
			m.put(name, value);
			
			name = in.readUTF();
			type = in.readByte();
		}
		return m;
	}
	
	public Object readObject() throws IOException, UnknownTypeException
	{
		int type = in.readByte();
		return readObjectValue(type);
	}
	
	private Object readObjectValue(int type) throws IOException, UnknownTypeException
	{
		Object value = null;
		switch(type) 
		{
			case NUMBER_TYPE:
			{
				value = new Double(in.readDouble());
				break;	
			}
			case BOOLEAN_TYPE:
			{
				value = new Boolean(in.readBoolean());
				break;			
			}
			case STRING_TYPE:
			{
				value = in.readUTF();
				break;			
			}
			case OBJECT_TYPE:
			{
				value = readObjectValue();
				break;			
			}
			case NULL_TYPE:
			{
				break;			
			}
			case UNDEFINED_TYPE:
				break;
				
			case REFERENCE_TYPE:
			{
				int refNum = in.readUnsignedShort();
				// The index is unsigned, 0 to 65535; an index inside the array but at or past the
				// live count gives null, and one past the array length throws
				// ArrayIndexOutOfBoundsException.
				value = _deserializedObjects[refNum];
				break;
			}
			case ECMA_ARRAY_TYPE:
			{
				value = readECMAArrayValue();
				break;			
			}
			case OBJECT_END_TYPE:
			{
				// An end marker where a value should start is a format error.
				throw new UnknownTypeException( RB.getString(getClass(),"DataInput.unexpected") );
			}
			case STRICT_ARRAY_TYPE:
			{
				value = readArrayValue();
				break;			
			}
			case DATE_TYPE:
			{
				value = readDateValue();
				break;			
			}		
			case LONG_STRING_TYPE:
			{
				value = readLongUTF();
				break;			
			}
			case UNSUPPORTED_TYPE:
			{
				throw new UnknownTypeException(RB.getString(getClass(),"DataInput.unsupported") );
			}
			case RECORDSET_TYPE:
			{
				throw new UnknownTypeException(RB.getString(getClass(),"DataInput.recordsets") );
			}
			case XML_TYPE:
			{
				value = readDocumentValue();
				break;			
			}
			case TYPED_OBJECT_TYPE:
			{
				// For typed objects the type name comes before the property list, which is then
				// read like a plain object.
				String typevalue = in.readUTF();
				ASObject mapValue;
				value = mapValue = readObjectValue();
				mapValue.setType(typevalue);
				break;			
			}
			default: 
			{
				throw new UnknownTypeException(RB.getString(getClass(),"DataInput.unknownType", "("+type+")" ) );
			}
		}
		return value;
	}
	
	private Object readDocumentValue() throws IOException
	{
		try
		{
			// XML text uses the four-byte length form, so it is not limited to 65535 bytes.
			String rawXML = readLongUTF();
			StringReader strReader = new StringReader(rawXML);
			InputSource inputSource = new InputSource(strReader);

			DocumentBuilderFactory bdFac = DocumentBuilderFactory.newInstance();
			bdFac.setNamespaceAware(false);
			bdFac.setValidating(false);
			// Don't resolve external entities or DTDs from client data
			try {
				// A parser that does not know one of these features throws
				// ParserConfigurationException, which is swallowed so parsing still runs with its
				// defaults.
				bdFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				bdFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				bdFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch(ParserConfigurationException ignored) { }

			DocumentBuilder bd = bdFac.newDocumentBuilder();
			Object value = bd.parse ( inputSource );
			// If the conversion throws, value stays the parsed Document.
			try { value = cfDoc2XmlNodeList( (org.w3c.dom.Document)value ); } catch(Exception ex) { }
			
			return value;
		}
		catch(ParserConfigurationException pe)
		{
			throw new IOException(pe.getMessage());
		}
		catch(SAXException se)
		{
			throw new IOException(se.getMessage());
		}
	}
	
	/*
	** Try to call coldfusion.xml.XmlNodeList(Document, boolean).  If it
	** fails for any reason, just return the original document.
    */
	private Object cfDoc2XmlNodeList( Document obj )
	{
		Object nl = null;

		try {
			// The class is looked up by name, so it is only needed at run time; any failure to
			// load or construct it returns the document unchanged.
			Class c = Class.forName ("coldfusion.xml.XmlNodeList");
			Constructor con = c.getConstructor (new Class[] { Document.class, (boolean.class) } );
			nl = con.newInstance (new Object[] { obj, Boolean.TRUE });
		}
		catch (Exception ex)
		{
			return obj;
		}

		if (nl == null)
			nl = obj;

		return nl;
	}
	
	
	private void rememberObject(Object obj)
	{
		// The table doubles when full, for example from 256 to 512 slots when the 257th container
		// arrives, keeping every earlier index valid.
		if(_deserializedObjectCount >= _deserializedObjects.length)
		{
			// Grow the table and copy into it.
			Object[] temp = new Object [2 * _deserializedObjects.length];
			System.arraycopy(_deserializedObjects, 0, temp, 0, _deserializedObjects.length);
			_deserializedObjects = temp;
		}

		_deserializedObjects[_deserializedObjectCount++] = obj;
	}
	
	private String readLongUTF() throws IOException 
	{
    	// This length is a four-byte int, unlike the two-byte prefix that readUTF uses.
    	int utflen = in.readInt();
		StringBuffer str = new StringBuffer();
    	byte[] bytearr = readBytes(utflen);
    	int c, char2, char3;
    	int count = 0;

    	while (count < utflen) 
		{
    		c = (int) bytearr[count] & 0xff;
    		// The high nibble picks the sequence length: 0-7 is one byte, 12-13 two, 14 three;
    		// 8-11 and 15 are rejected. For example, C3 A9 gives ((0x03 << 6) | 0x29) = 0xE9,
    		// which is é.
    		switch (c >> 4) 
			{
    		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
    	    	count++;
    	    	str.append((char)c);
    			break;
    		case 12: case 13:
    			count += 2;
    			// The length is checked before indexing, so a sequence cut off at the end of the
    			// buffer throws UTFDataFormatException and not an array index error.
    			if (count > utflen) 
					throw new UTFDataFormatException();
    			
    			char2 = (int) bytearr[count-1];
    			if ((char2 & 0xC0) != 0x80)
    			    throw new UTFDataFormatException();
    				
    		    str.append((char)(((c & 0x1F) << 6) | (char2 & 0x3F)));
    		    break;
    		case 14:
    		    count += 3;
    		    if (count > utflen)
    			 	throw new UTFDataFormatException();
    			 	
    			char2 = (int) bytearr[count-2];
    			char3 = (int) bytearr[count-1];
    		    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
    				throw new UTFDataFormatException();
    				
    		    str.append((char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
    		    break;
    		default:
    	    		throw new UTFDataFormatException();
    		}
	    }
    
		return new String(str);
    }

	private byte[] readBytes(int len) throws IOException
	{
		// A negative length is rejected before any buffer is allocated.
		if (len < 0)
			throw new UTFDataFormatException();
		// Reading in chunks of at most 8192 bytes keeps a large declared length from being
		// allocated before the bytes arrive, and looping covers reads that return fewer bytes; an
		// early end of stream throws EOFException.
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		while (remaining > 0)
		{
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

}
