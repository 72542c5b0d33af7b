/*
 * Runs the serial check action through the main method of InstallerProxy, with the installer
 * variables given as NAME=value arguments, and captures standard output to read the action's log.
 * The quoted serial must be reported with the invalid message and the validity variable set to
 * false.
 */
package bririria.installer;

import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs the action through the installer stand-in, as the installer would.
 */
public class VerifySerialTest
{
    @Test
    public void quotedSerialIsFoundInvalid() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is swapped for a buffer and restored in finally, so later output prints
        // normally even if the action throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            InstallerProxy.main(new String[] { VerifySerialCustomAction.class.getName(),
                "SERIAL_NUMBER=\"frd100-12345-67890-12345-67890\"", "PRODUCT_NAME=bririria",
                "SERIAL_KEY_VALID=The serial number is valid.", "SERIAL_KEY_INVALID=The serial number is not valid." });
        }
        finally {
            System.setOut(stdout);
        }
        String log = out.toString("UTF-8");
        assertTrue(log, log.contains("\"The serial number is not valid.\""));
        assertTrue(log, log.contains("SERIAL_NUMBER_IS_VALID=false"));
    }
}
