package bririria.io;

/**
 * Wraps an XML string, as opposed to a parsed document.
 *
 */
public class ASXMLString
{
	String _xmlString;

	public ASXMLString(String val)
	{
		_xmlString = val;
	}

	public void setValue(String val)
	{
		_xmlString = val;
	}

	public String getValue()
	{
		return _xmlString;
	}

}
