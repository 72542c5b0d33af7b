/*
 * Checks the ColdFusion adapter through a server that also serves the tests' scripts and pages. A
 * query page comes back as a RecordSet, and a page size makes it pageable, with further pages
 * fetched by id from the session. A component function gets credentials and an object argument, an
 * undeclared function answers on onStatus, and the DescribeService header returns metadata. Web
 * service and script targets are called too. Numbers come back as Double because AMF0 numbers are
 * doubles.
 */
package bririria.adapter.coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bririria.GatewayServer;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageHeader;
import bririria.io.ASObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Runs with the ColdFusion stand-in on the class path: the gateway finds ColdFusion.
 */
public class ColdFusionTest
{
    @ClassRule
    public static GatewayServer server = new GatewayServer(true, null);

    /**
     * A row comes back as a list of its column values in column order: name, then age, both as
     * strings.
     */
    static List row(String name, String age)
    {
        return Arrays.asList(new Object[] { name, age });
    }

    /**
     * Builds a map argument or header value with a single key.
     */
    static ASObject object(String key, Object value)
    {
        ASObject o = new ASObject();
        o.put(key, value);
        return o;
    }

    @Test
    public void pageQueryComesBackAsRecordSetWithDebugEvents() throws Exception
    {
        // The amf_server_debug header with coldfusion set asks for debug events, which come back
        // as a second body.
        ActionMessage answer = server.call(GatewayServer.message(
            new MessageHeader("amf_server_debug", false, object("coldfusion", Boolean.TRUE)), "cf.query.people"));

        ASObject recordSet = (ASObject) answer.getBody(0).getData();
        assertEquals("RecordSet", recordSet.getType());
        Map info = (Map) recordSet.get("serverInfo");
        // There are three rows in all, and the count comes back as a Double.
        assertEquals(new Double(3), info.get("totalCount"));
        assertEquals(Arrays.asList(new Object[] { "NAME", "AGE" }), info.get("columnNames"));
        assertEquals(Arrays.asList(new Object[] { row("ann", "31"), row("bob", "42"), row("cy", "23") }), info.get("initialData"));
        // With no page size, all rows come in initialData and no id is given, so there is nothing
        // to page through.
        assertNull(info.get("id"));

        List events = (List) answer.getBody(1).getData();
        // The call cf.query.people was served by the template /cf/query/people.cfm, which the
        // first debug event names.
        assertEquals("/cf/query/people.cfm", ((Map) events.get(0)).get("template"));
    }

    @Test
    public void pageSizeMakesItPageableWithTheNextPageInTheSession() throws Exception
    {
        // PAGESIZE 2 over three rows puts the first two rows in initialData, and the id names the
        // set kept in the session for later pages.
        Map info = (Map) ((Map) server.result("/onResult",
            GatewayServer.message("cf.query.people", object("PAGESIZE", new Double(2))))).get("serverInfo");
        assertEquals(new Double(3), info.get("totalCount"));
        assertEquals(Arrays.asList(new Object[] { row("ann", "31"), row("bob", "42") }), info.get("initialData"));

        // The arguments are the id, the start counted from 1, and the count. Start 3 and count 2
        // over three rows give the one last row, and Cursor repeats the start.
        Map page = (Map) server.result("/onResult",
            GatewayServer.message("PageableResultSet.getRecords", info.get("id"), new Double(3), new Double(2)));
        assertEquals(new Double(3), page.get("Cursor"));
        assertEquals(Collections.singletonList(row("cy", "23")), page.get("Page"));

        // An id the session does not hold answers on onStatus, not with an empty page.
        Map status = (Map) server.result("/onStatus",
            GatewayServer.message("PageableResultSet.getRecords", "no-such-id", new Double(1), new Double(2)));
        assertEquals("The session holds no pageable record set no-such-id.", status.get("description"));
    }

    @Test
    public void componentFunctionGetsCredentialsAndObjectArgument() throws Exception
    {
        ASObject login = object("userid", "ann");
        login.put("password", "pw");
        // The Credentials header carries userid and password. The component sees the user ann, and
        // its object argument arrives as the same map.
        Map result = (Map) server.result("/onResult", GatewayServer.message(
            new MessageHeader("Credentials", false, login), "cf.Account.getBalance", object("id", "A1")));
        assertEquals("getBalance", result.get("function"));
        assertEquals(object("id", "A1"), result.get("arguments"));
        assertEquals("ann", result.get("user"));
    }

    @Test
    public void undeclaredComponentFunctionAnswersOnStatus() throws Exception
    {
        // A function the component does not declare is refused by name on onStatus.
        Map status = (Map) server.result("/onStatus", GatewayServer.message("cf.Account.steal"));
        assertEquals("No such method steal in service cf.Account.", status.get("description"));
    }

    @Test
    public void describeServiceListsRemoteFunctionsOnly() throws Exception
    {
        // A DescribeService header with null data asks for the component's metadata. A single
        // function is listed, so the component's functions that are not remote are left out.
        ASObject metadata = (ASObject) server.result("/onResult", GatewayServer.message(
            new MessageHeader("DescribeService", false, null), "cf.Account.getBalance"));
        assertEquals("ServiceMetadata", metadata.getType());
        List functions = (List) metadata.get("functions");
        assertEquals(1, functions.size());
        Map function = (Map) functions.get(0);
        assertEquals("getBalance", function.get("name"));
        assertEquals("numeric", function.get("returns"));
        assertEquals("The balance of an account", function.get("description"));
        Map argument = (Map) ((List) function.get("arguments")).get(0);
        assertEquals("id", argument.get("name"));
        assertEquals("string", argument.get("type"));
        assertEquals(Boolean.TRUE, argument.get("required"));
    }

    @Test
    public void webServiceIsCalled() throws Exception
    {
        // In this target the function name getQuote follows the service's address, and the answer
        // shows that getQuote was called with X.
        Map result = (Map) server.result("/onResult", GatewayServer.message("http://localhost/Stock?wsdl.getQuote", "X"));
        assertEquals("getQuote", result.get("function"));
        assertEquals(Arrays.asList("X"), result.get("arguments"));
    }

    @Test
    public void scriptReadsCF() throws Exception
    {
        // The script answers with its own target name.
        assertEquals("scripts.math.target", server.result("/onResult", GatewayServer.message("scripts.math.target")));
    }
}
