/*
 * Runs as an installer action that first records a first-install timestamp, then checks the serial
 * number the user entered and publishes the result as installer variables. generateCode writes the
 * encoded current time only when InstallHelper.loadCode returns null, so a stored code is kept
 * across later runs. The serial is trimmed, stripped of quotes and upper-cased before it is
 * decoded. A valid serial sets the validity flag, the cleaned serial, the CPU count and an edition
 * statement. A validity message is then written to the installer log.
 */
package bririria.installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import bririria.license.FR1Decoder;
import bririria.license.ProductInfo;
import bririria.util.RB;

import java.io.DataOutput;

public class VerifySerialCustomAction extends CustomCodeAction
{

	public VerifySerialCustomAction()
	{
	}
	

	public void install(InstallerProxy ip) throws InstallException 
	{
		boolean isValid = false;

		// Add timestamp
		generateCode ();
		
		// Now check license
		String sn = (ip.substitute("$SERIAL_NUMBER$"));
		// A null substitution becomes an empty string, so cleanUpSerial never gets null.
		String serialNumber = ( sn == null ) ? "" : sn.trim();
		serialNumber = cleanUpSerial(serialNumber);
		
		FR1Decoder decoder = new FR1Decoder();
		try {
			// If decoding throws, the empty catch below is reached with isValid still false and
			// SERIAL_NUMBER_IS_VALID unset.
			ProductInfo pinfo = decoder.decode(serialNumber.trim());
			
			if ( pinfo.isValid() )
			{
				isValid = true;
				ip.setVariable("SERIAL_NUMBER_IS_VALID", Boolean.TRUE );
				ip.setVariable("SERIAL_NUMBER", serialNumber );
				Integer cpus = new Integer(pinfo.getCPUs());
				ip.setVariable("SERIAL_NUMBER_CPUS", cpus );
				
				// The checks run in order and the first match wins, so a key that is both NFR and
				// educational gets the NFR text; each message gets the product name twice and the
				// CPU count.
				if ( pinfo.isNFR() )
				{
					String prod = ip.getVariable("PRODUCT_NAME").toString();
					String msg = RB.getString(this, "LICENSE_NFR_STRING", prod, prod, cpus);
					ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg );
				}
				else if ( pinfo.isExtension() )
				{
					String prod = ip.getVariable("PRODUCT_NAME").toString();
					String msg = RB.getString(this, "LICENSE_EXTRIAL_STRING", prod, prod, cpus);
					ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg );
				}
				else if ( pinfo.isEducational() )
				{
					String prod = ip.getVariable("PRODUCT_NAME").toString();
					String msg = RB.getString(this, "LICENSE_EDU_STRING", prod, prod, cpus);
					ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg );
				}
				else
				{
					String prod = ip.getVariable("PRODUCT_NAME").toString();
					String msg = RB.getString(this, "LICENSE_COMM_STRING", prod, prod, cpus);
					ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg );
				}
			}
			else
			{
				ip.setVariable("SERIAL_NUMBER_IS_VALID", Boolean.FALSE );
			}
		}
		catch(Exception ex)
		{
		}

		// The log message follows isValid; a missing installer value is written as an empty quoted
		// string.
		DataOutput myDataOutput = ip.getLogOutput();

		if (isValid)
		{
			try{
				String wasValidMessage = ip.getValue("SERIAL_KEY_VALID");
				myDataOutput.writeUTF("\n\n\"" + ((wasValidMessage==null)?"":wasValidMessage) + "\"");
			} catch (Exception ex){ };
		}
		else {
			try{
				String wasValidMessage = ip.getValue("SERIAL_KEY_INVALID");
				myDataOutput.writeUTF("\n\n\"" + ((wasValidMessage==null)?"":wasValidMessage) + "\"");
			} catch (Exception ex){ };
		}
	}
	
	private void generateCode () {
		String code = InstallHelper.loadCode ();
		if (code == null)
		{
			long now = System.currentTimeMillis ();
			code = Long.toString (InstallHelper.encodeDate (now));
			InstallHelper.storeCode (code);
		}
	}
	
	/**
	 * For a quote, 24 characters and a quote, closeQuote is 25, the first cut leaves the 24
	 * characters plus the closing quote, and substring(0, 24) drops that quote.
	 */
	private String cleanUpSerial(String strKey)
	{
		strKey = strKey.trim();
		
		int openQuote = strKey.indexOf("\"");
		int closeQuote = strKey.lastIndexOf("\"");
		if ( openQuote != -1 )
			strKey = strKey.substring(openQuote+1);
			
		// A closing quote at index 23 or lower is not cut off.
		if ( closeQuote > 23 )
			strKey = strKey.substring(0,closeQuote-1);
	

		return strKey.trim().toUpperCase();
	}


	public void uninstall(UninstallerProxy up) throws InstallException{
	}

	public java.lang.String getInstallStatusMessage() {
		return "";
	}

	public java.lang.String getUninstallStatusMessage() {
		return "";
	}
	
}
