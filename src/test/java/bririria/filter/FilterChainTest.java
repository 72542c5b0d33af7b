/*
 * Checks how the gateway handles a whole message. Every body of a batch is answered in order even
 * after one fails, and the debug header adds a body of debug events. A caller from another machine
 * is refused as not licensed, credentials are refused on a platform with no security, and
 * disabling the Java adapters leaves scripts unfound. description checks the status code these
 * refusals share.
 */
package bririria.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bririria.GatewayServer;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.io.ASObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

public class FilterChainTest
{
    @ClassRule
    public static GatewayServer server = new GatewayServer(true, null);

    /**
     * Every status checked here has the code SERVER.PROCESSING; the helper asserts that before
     * returning the description the tests match.
     */
    static String description(Object status)
    {
        assertEquals("SERVER.PROCESSING", ((Map) status).get("code"));
        return (String) ((Map) status).get("description");
    }

    @Test
    public void batchAnswersEachBodyInOrderPastAFailure() throws Exception
    {
        ActionMessage request = new ActionMessage();
        request.addBody(new MessageBody("nothing.here.fn", "/1", Arrays.asList(new Object[0])));
        // The response URIs /1 and /2 tie each answer to its body.
        request.addBody(new MessageBody("scripts.math.add", "/2", Arrays.asList(new Object[] { new Double(2), new Double(3) })));

        ActionMessage answer = server.call(request);

        assertEquals(2, answer.getBodies().size());
        assertEquals("/1/onStatus", answer.getBody(0).getTargetURI());
        assertEquals("No service adapter supports the service nothing.here.fn.", description(answer.getBody(0).getData()));
        // The status names the exception class behind the failure.
        assertEquals("bririria.adapter.NoSuchServiceException", ((Map) answer.getBody(0).getData()).get("type"));
        assertEquals("/2/onResult", answer.getBody(1).getTargetURI());
        // 2 plus 3, sent as doubles, comes back as the Double 5.
        assertEquals(new Double(5), answer.getBody(1).getData());
    }

    @Test
    public void debugHeaderAddsTheDebugEventsBody() throws Exception
    {
        ASObject flags = new ASObject();
        flags.put("coldfusion", Boolean.TRUE);
        ActionMessage answer = server.call(GatewayServer.message(new MessageHeader("amf_server_debug", false, flags),
            "scripts.math.add", new Double(1), new Double(1)));

        assertEquals(2, answer.getBodies().size());
        assertEquals("/1/onResult", answer.getBody(0).getTargetURI());
        // The debug body comes after the call's answer and goes to /onDebugEvents, with no
        // response URI in front.
        assertEquals("/onDebugEvents", answer.getBody(1).getTargetURI());
        assertTrue(answer.getBody(1).getData() instanceof List);
    }

    @Test
    public void unlicensedGatewayRefusesAnotherMachine() throws Exception
    {
        // Through Jetty's forwarded-request customizer, the X-Forwarded-For header makes the call
        // seem to come from another machine.
        Object status = server.result("/onStatus", GatewayServer.message("scripts.math.add", new Double(1), new Double(1)),
            "X-Forwarded-For", "192.0.2.7");
        assertTrue(description(status).contains("not licensed"));
    }

    @Test
    public void credentialsAreRefusedWithoutSecurityOnJ2EE() throws Exception
    {
        ASObject login = new ASObject();
        login.put("userid", "ann");
        login.put("password", "pw");
        Object status = server.result("/onStatus", GatewayServer.message(new MessageHeader("Credentials", false, login),
            "scripts.math.add", new Double(1), new Double(1)));
        // The Credentials header alone is refused here, before the script runs.
        assertTrue(description(status).contains("no security on this platform"));
    }

    @Test
    public void disabledJavaAdaptersLeaveScriptsUnfound() throws Exception
    {
        // With DISABLE_JAVA_ADAPTERS set to true, no adapter takes scripts.math.add. This server
        // is separate from the class rule's and is stopped in finally.
        GatewayServer disabled = new GatewayServer(true, "true");
        disabled.start();
        try {
            Object status = disabled.result("/onStatus", GatewayServer.message("scripts.math.add", new Double(1), new Double(1)));
            assertTrue(description(status).contains("No service adapter supports the service scripts.math.add"));
        }
        finally {
            disabled.stop();
        }
    }
}
