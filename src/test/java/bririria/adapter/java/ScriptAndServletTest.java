/*
 * Checks script services from the tests' web files and the script browser pages. It covers calls
 * to scripts.math functions, how script values are translated, the status for a missing function,
 * a named servlet called as a service, and the browser's list, source view and calls. A second
 * server without the tests' files shows the browser refused.
 */
package bririria.adapter.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bririria.GatewayServer;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

public class ScriptAndServletTest
{
    @ClassRule
    public static GatewayServer server = new GatewayServer(true, null);

    @Test
    public void scriptFunctionReturnsItsResult() throws Exception
    {
        // The arguments a and b give ab, so add joins strings here.
        assertEquals("ab", server.result("/onResult", GatewayServer.message("scripts.math.add", "a", "b")));
    }

    @Test
    public void scriptFunctionWithNoReturnAnswersNoValue() throws Exception
    {
        // A function with no return value answers on onResult with null data.
        assertNull(server.result("/onResult", GatewayServer.message("scripts.math.nothing")));
    }

    @Test
    public void scriptObjectComesBackTranslated() throws Exception
    {
        Map summary = (Map) server.result("/onResult", GatewayServer.message("scripts.math.summary"));
        // Script values come back in AMF form: the array as a list whose number is a Double, and
        // the date as a Date.
        assertEquals(Arrays.asList(new Object[] { new Double(1), "two" }), summary.get("list"));
        assertEquals(new Date(0), summary.get("when"));
    }

    @Test
    public void unknownScriptFunctionAnswersOnStatus() throws Exception
    {
        Map status = (Map) server.result("/onStatus", GatewayServer.message("scripts.math.missing"));
        assertEquals("No function missing in /scripts/math.asr.", status.get("description"));
    }

    @Test
    public void namedServletIsAService() throws Exception
    {
        // app.echo reaches the servlet registered as echo, and its arguments print as [1.0, x]
        // because AMF numbers are doubles.
        assertEquals("echo [1.0, x]", server.result("/onResult", GatewayServer.message("app.echo", new Double(1), "x")));
    }

    @Test
    public void scriptBrowserListsShowsAndCalls() throws Exception
    {
        assertTrue(GatewayServer.read(server.open("/flashservices/ssas")).contains("?script=scripts.math\">/scripts/math.asr</a>"));

        String functions = GatewayServer.read(server.open("/flashservices/ssas?script=scripts.math"));
        assertTrue(functions.contains("<td>add</td>"));
        assertTrue(functions.contains("<td>summary</td>"));

        String source = GatewayServer.read(server.open("/flashservices/ssas?script=scripts.math&view=true"));
        assertTrue(source.contains("function add(a, b)"));
        // The source view is HTML-escaped, so the quotes and angle brackets in the script's
        // comment appear as entities.
        assertTrue(source.contains("// add(&quot;&lt;b&gt;&quot;, 2) is &quot;&lt;b&gt;2&quot;"));

        // args is URL-encoded: %22a%22,2 decodes to "a",2 and gives a2. In the next call %3Cb%3E
        // decodes to <b>, and the result is escaped in the page.
        String call = GatewayServer.read(server.open("/flashservices/ssas?script=scripts.math&function=add&args=%22a%22,2"));
        assertTrue(call.contains("a2"));
        assertTrue(GatewayServer.read(server.open("/flashservices/ssas?script=scripts.math&function=add&args=%22%3Cb%3E%22,2")).contains("\n&lt;b&gt;2\n"));
    }

    @Test
    public void scriptBrowserIsForbiddenWithoutSsasDebug() throws Exception
    {
        // A server of the main web app only answers the browser with 403. It is stopped in
        // finally, so its port and threads are released even if the assertion fails.
        GatewayServer plain = new GatewayServer(false, null);
        plain.start();
        try {
            HttpURLConnection c = plain.open("/flashservices/ssas");
            assertEquals(403, c.getResponseCode());
        }
        finally {
            plain.stop();
        }
    }
}
