/*
 * Checks the gateway servlet from outside, against one server of the main web app only. A browser
 * GET gets the HTML index page, an AMF post gets an AMF answer even for a service that does not
 * exist, a message the gateway cannot read gets HTTP 500, and running the Gateway class from the
 * command line prints its usage and exits with status 1.
 */
package bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.junit.ClassRule;
import org.junit.Test;

public class GatewayServletTest
{
    @ClassRule
    public static GatewayServer server = new GatewayServer(false, null);

    @Test
    public void browserGetsTheIndexPage() throws Exception
    {
        HttpURLConnection c = server.open("/flashservices/gateway");
        assertEquals(200, c.getResponseCode());
        assertTrue(GatewayServer.read(c).contains("The gateway is installed"));
    }

    @Test
    public void amfPostGetsAnAmfAnswer() throws Exception
    {
        // no script at all here: the call is answered, with an error, in AMF
        assertEquals(1, server.call(GatewayServer.message("nothing.here.fn")).getBodies().size());
    }

    @Test
    public void unreadableMessageGetsHttp500() throws Exception
    {
        HttpURLConnection c = server.open("/flashservices/gateway");
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        // version 0, no headers, one body whose data is a RecordSet (marker 14), which the gateway doesn't read
        out.writeInt(0);
        out.writeShort(1);
        out.writeUTF("a.b");
        out.writeUTF("/1");
        out.writeInt(-1);
        out.writeByte(14);
        // getResponseCode sends the request. The bytes stop right after the marker, so the gateway
        // must refuse the marker without needing any more input.
        assertEquals(500, c.getResponseCode());
        assertTrue(GatewayServer.read(c).contains("RecordSets can not be sent to the gateway."));
    }

    @Test
    public void commandLinePrintsUsageAndExitsOne() throws Exception
    {
        // A new JVM with the test class path runs Gateway's main. Standard error is merged into
        // standard output, so the usage text is caught on either stream.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "bririria.Gateway").redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so the child process cannot block on a
        // full pipe.
        for (int b; (b = in.read()) >= 0; )
            out.write(b);
        assertEquals(1, p.waitFor());
        assertTrue(out.toString(), out.toString().contains("is a servlet component"));
    }
}
