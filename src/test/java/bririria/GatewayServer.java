/*
 * Runs the web app in embedded Jetty, bound to loopback on a port the system picks, and gives
 * tests a client for it. As a JUnit rule it starts the server before the tests that hold it and
 * stops it after them; a test may also call start and stop itself for a server with other
 * settings. call serializes an AMF message, posts it to the gateway path and deserializes the AMF
 * answer, and result also checks which reply method the first answer body went to. The port is
 * known only once start has run, so open must come after start.
 */
package bririria;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.io.MessageDeserializer;
import bririria.io.MessageSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;

/**
 * The web app as web.xml joins it, in embedded Jetty on a free loopback port, with
 * a named servlet of the tests' own and, where asked, the tests' scripts and pages;
 * and a client that posts AMF messages to its gateway.
 */
public class GatewayServer extends ExternalResource
{
    static {
        // A cookie manager for the whole JVM carries the session cookie from one connection to the
        // next, so a later call reaches the session an earlier call filled, such as a further page
        // of a record set.
        CookieHandler.setDefault(new CookieManager());
    }

    private Server server = new Server();

    private int port;

    private boolean testFiles;

    private String disableJavaAdapters;

    public GatewayServer(boolean testFiles, String disableJavaAdapters)
    {
        this.testFiles = testFiles;
        this.disableJavaAdapters = disableJavaAdapters;
    }

    public void start() throws Exception
    {
        HttpConfiguration config = new HttpConfiguration();
        // the tests play a caller from another machine by X-Forwarded-For
        config.addCustomizer(new ForwardedRequestCustomizer());
        // No port is set on the connector, so Jetty takes a free one when it starts.
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(config));
        connector.setHost("127.0.0.1");
        server.addConnector(connector);

        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/");
        // With testFiles, the tests' webapp directory is joined to the main one, so its scripts
        // and pages are served beside the app's own.
        webapp.setBaseResource(testFiles
            ? new ResourceCollection(new String[] { "src/main/webapp", "src/test/webapp" })
            : Resource.newResource("src/main/webapp"));
        // Parent-first loading makes the web app take classes from the test class path, so the app
        // and the tests use the same classes.
        webapp.setParentLoaderPriority(true);
        // When null, the init parameter is not set at all, and the app keeps its own default for
        // it.
        if (disableJavaAdapters != null)
            webapp.setInitParameter("DISABLE_JAVA_ADAPTERS", disableJavaAdapters);
        // The servlet is registered under the name echo, and the tests call it as a service by
        // that name (app.echo).
        webapp.addServlet(new ServletHolder("echo", EchoServlet.class), "/echo");
        server.setHandler(webapp);
        server.start();
        // The port is read only after the server has started; open builds its URL from it.
        port = connector.getLocalPort();
    }

    public void stop() throws Exception
    {
        server.stop();
    }

    protected void before() throws Exception
    {
        start();
    }

    protected void after()
    {
        try {
            stop();
        }
        catch (Exception e) {
            // after cannot throw checked exceptions, so a failure to stop is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public HttpURLConnection open(String path) throws IOException
    {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    public static String read(HttpURLConnection c) throws IOException
    {
        // Answers of 400 and above carry their body on the error stream, because getInputStream
        // throws for them.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /** A message of one call to target with the given arguments. */
    public static ActionMessage message(String target, Object... args)
    {
        ActionMessage m = new ActionMessage();
        // The response URI /1 makes the answer body target /1/onResult or /1/onStatus, which
        // result checks.
        m.addBody(new MessageBody(target, "/1", Arrays.asList(args)));
        return m;
    }

    public static ActionMessage message(MessageHeader header, String target, Object... args)
    {
        ActionMessage m = message(target, args);
        m.addHeader(header);
        return m;
    }

    public ActionMessage call(ActionMessage request, String... httpHeader) throws Exception
    {
        HttpURLConnection c = open("/flashservices/gateway");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-amf");
        // Only a single name and value pair is sent; any other count of strings is ignored.
        if (httpHeader.length == 2)
            c.setRequestProperty(httpHeader[0], httpHeader[1]);
        MessageSerializer serializer = new MessageSerializer();
        serializer.setOutputStream(c.getOutputStream());
        // The whole message must be written first, because reading the content type sends the
        // request and waits for the answer.
        serializer.writeMessage(request);
        if (!"application/x-amf".equals(c.getContentType()))
            throw new AssertionError("not an AMF answer: " + c.getContentType());
        MessageDeserializer deserializer = new MessageDeserializer();
        deserializer.setInputStream(c.getInputStream());
        return deserializer.readMessage();
    }

    /** The data of the answer's first body, asserting the reply method it went to. */
    public Object result(String replyMethod, ActionMessage request, String... httpHeader) throws Exception
    {
        MessageBody body = call(request, httpHeader).getBody(0);
        // The reply target is the response URI with the reply method added, so /1 and /onStatus
        // give /1/onStatus. Any other target fails, and the assertion shows the body data.
        if (!body.getTargetURI().equals("/1" + replyMethod))
            throw new AssertionError(body.getTargetURI() + ": " + body.getData());
        return body.getData();
    }

    /**
     * The tests' named servlet: answers the call's arguments, and writes a page
     * that must stay out of the AMF answer.
     */
    public static class EchoServlet extends HttpServlet
    {
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // The gateway passes the call's arguments in the request attribute FLASH.PARAMS and
            // takes the answer from FLASH.RESULT. The HTML written to the response is there to
            // show that it does not reach the AMF answer.
            List params = (List) req.getAttribute("FLASH.PARAMS");
            resp.getWriter().println("<html>echo</html>");
            // A list of 1.0 and x prints as [1.0, x], which namedServletIsAService expects.
            req.setAttribute("FLASH.RESULT", "echo " + params);
        }
    }
}
