package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.license.FR1Decoder;
import bririria.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
	The license filter reads the serial number from the license file on the class path.
	Without a valid serial the gateway answers only calls from this machine.
 */
public class LicenseFilter extends GatewayFilter  {

	private boolean licensed = false;

	public LicenseFilter(Gateway gw)
	{
		super(gw);
		Properties config = new Properties();
		InputStream in = LicenseFilter.class.getClassLoader().getResourceAsStream(LICENSE_FILE);
		if ( in != null )
		{
			try {
				config.load(in);
				in.close();
			}
			catch (IOException ignore) { }
		}
		String serial = config.getProperty(LICENSE_KEY);
		if ( serial != null )
			licensed = new FR1Decoder().decode(serial.trim()).isValid();
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		if ( !licensed && !InetAddress.getByName(context.getHttpRequest().getRemoteAddr()).isLoopbackAddress() )
			throw new Exception(RB.getString(this, "LicenseFilter.unlicensed"));
		return next.invoke(context);
	}
}
