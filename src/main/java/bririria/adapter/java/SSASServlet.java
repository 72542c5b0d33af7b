/*
 * Serves HTML debugging pages for the .asr scripts: doGet picks a script listing, a source view, a
 * function list or an invocation from the script, function, args and view query parameters, and
 * answers 403 unless an /ssas.debug resource exists in the chosen context. The function and
 * invocation pages wrap the current request, response and this servlet in an ActionContext and
 * hand it to a new adapter. That adapter's supportsService must accept the script first, because
 * it records the script path that invokeFunction later looks up. Invocation results are rendered
 * by format, and the listing walks the context's resource tree with getScripts.
 */
package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.adapter.coldfusion.CFSSASAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.RowSet;

/**
 * A trivial servlet for viewing server side scripts written in ActionScript
 */
public class SSASServlet extends HttpServlet {

    /**
     * True when running inside ColdFusion
     */
    boolean isCF = false;

    /**
     * Length of ACTION_SCRIPT_EXTENSION
     */
    int extLen = SSASAdapter.ACTION_SCRIPT_EXTENSION.length();

    /**
     * Initialization
     */
    public void init() {
        // Determine if ColdFusion
        try {
            // Loading this class by name is the only environment probe; when it is absent the
            // ClassNotFoundException is swallowed, isCF stays false, and getAdapter builds a plain
            // SSASAdapter.
            Class c = Class.forName("coldfusion.flash.FlashContext");
            if (c != null) {
                isCF = true;
            }
        } catch (Exception ex) {}
    }

    /**
     * Dispatch to a listing, source view or invocation; only allowed when /ssas.debug exists
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletContext context = getServletContext();
        // An optional context init parameter moves the marker check, the script listing and source
        // viewing to another web context; getContext returns null when that context is unknown or
        // cross-context access is refused, and that case is rejected like a missing marker.
        String contextPath = context.getInitParameter("CFSERVLET_CONTEXT");
        if (contextPath != null)
            context = context.getContext(contextPath);
        // Only the presence of /ssas.debug matters; its contents are never read.
        if (context == null || context.getResource("/ssas.debug") == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        response.setContentType("text/html");
        String script = request.getParameter("script");
        String function = request.getParameter("function");
        String args = request.getParameter("args");
        String view = request.getParameter("view");

        // The checks run in this order, so view wins even when function or args are also present,
        // and a function given without args, e.g. ?script=a.b&function=f, falls through to the Bad
        // request page.
        if (script == null) {
            formatScripts(request, response, context);
        } else if (view != null) {
            viewSource(request, response, context, script);
        } else if (function == null) {
            formatFunctions(request, response, context, script);
        } else if (args != null) {
            executeFunction(request, response, context, script, function, args);
        } else {
            PrintWriter out = response.getWriter();
            out.println("Bad request.");
            out.println("<br>script=" + escapeHtml(script));
            out.println("<br>function=" + escapeHtml(function));
            out.println("<br>args=" + escapeHtml(args));
        }
    }

    /**
     * List all ActionScript files
     */
    protected void formatScripts(HttpServletRequest request, HttpServletResponse response,
            ServletContext context) throws ServletException, IOException {
        Set scripts = new TreeSet();
        getScripts(context, scripts, "/");

        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println ("<h1>ActionScript files (" + SSASAdapter.ACTION_SCRIPT_EXTENSION + ") found:</h1><br><br>");
        out.println("<dir>");

        if (scripts.size() != 0) {
            String me = request.getRequestURI();
            out.println("<pre>");
            String name;
            String script;
            for (Iterator i = scripts.iterator(); i.hasNext(); ) {
                name = (String) i.next();
                // Turns a resource path back into the dotted service name the adapter expects,
                // e.g. /foo/bar.asr with extLen 4 becomes foo.bar; substring(1) drops the leading
                // slash.
                script = name.substring(1, name.length() - extLen).replace('/', '.');
                out.println("<a href=\"" + me + "?script=" + script  + "\">" + name + "</a>");
            }
            out.println("</pre>");
            out.println("<p><i>Note: To view a list of the functions within a particular ActionScript file just click on the name");
            out.println("</i>");
        } else {
            out.println("none");
        }

        out.println("</dir>");
    }

    /**
     * Show the source of a script
     */
    protected void viewSource(HttpServletRequest request, HttpServletResponse response,
            ServletContext context, String script) throws ServletException, IOException {
        PrintWriter out = response.getWriter();

        // Reverse of the mapping in formatScripts: a.b becomes /a/b.asr, the same path
        // SSASAdapter.supportsService builds, but read only from the given context.
        String name = "/" + script.replace('.', '/') + SSASAdapter.ACTION_SCRIPT_EXTENSION;

        out.println("<html>");
        out.println("<h1>" + escapeHtml(name) + "</h1><br><br>");

        InputStream in = context.getResourceAsStream(name);

        if (in != null) {
            out.println("<pre>");
            // The reader uses the platform default charset; closing the stream in finally releases
            // it even when readLine throws.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.println(escapeHtml(line));
                }
            } finally {
                in.close();
            }
            out.println("</pre>");
        } else {
            out.println("Source not found");
        }

    }

    /**
     * Return the adapter matching the environment
     */
    protected SSASAdapter getAdapter() {
        // A new adapter is built for each request, so its pathMap and cached script context start
        // empty every time; which class is built depends only on isCF from init.
        SSASAdapter adapter;
        if (isCF)
            adapter = new CFSSASAdapter();
        else
            adapter = new SSASAdapter();
        return adapter;
    }

    /**
     * List the functions of a script with forms to invoke them
     */
    protected void formatFunctions(HttpServletRequest request, HttpServletResponse response,
            ServletContext context, String script) throws ServletException, IOException {

        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<h1>Functions found in " + escapeHtml(script) + "</h1><br><br>");
        out.println("<dir>");

        String me = request.getRequestURI();

        // The adapter takes the request, response and servlet from this context, so its
        // getServletContext and getServletConfig calls resolve through this servlet.
        ActionContext asContext = new ActionContext();
        asContext.setHttpRequest(request);
        asContext.setHttpResponse(response);
        asContext.setServlet(this);

        SSASAdapter adapter = getAdapter();
        boolean supportsService = false;
        try {
            // Null function and parameters only ask whether the script resolves, and any exception
            // counts as unsupported; this call is also where the adapter stores the script path
            // that invokeFunction reads.
            supportsService = adapter.supportsService(asContext, script, null, null);
        } catch (Exception ignorable) {}

        if (supportsService == false) {
            out.println("none");
        } else {
            try {
                // A null function name makes SSASAdapter.invokeFunction evaluate the script and
                // return the names bound to functions in its page scope as a TreeSet, so the rows
                // come out sorted.
                Set set = (Set) adapter.invokeFunction(asContext, script, null, null);
                if (set != null && set.size() != 0) {
                    out.println("<pre>");
                    out.println("<table>");
                    out.println("<tr><th>Function name</th><th>Enter arguments</th><th>Press to invoke</th></tr>");

                    for (Iterator i = set.iterator(); i.hasNext(); ) {
                        String name = (String) i.next();
                        out.println("<tr>");
                        out.println("<td>" + name + "</td>");
                        out.println("<td>");
                        out.println("<form method=GET action=\"" + me + "\">");
                        out.println("<input type=hidden name=script value=\"" + escapeHtml(script) + "\">");
                        out.println("<input type=hidden name=function value=\"" + name + "\">");
                        out.println("<input type=text name=args size=30>");
                        out.println("</td><td valign=center><center>");
                        out.println("<input type=submit value='Invoke'></form></center>");
                        out.println("</td></tr>");
                    }
                    out.println("</table>");
                    out.println("</pre>");
                } else {
                    out.println("none");
                }
            } catch (Throwable t) {
                throw new ServletException(t);
            }
        }

        out.println("</dir>");
        out.println("<p><i>Note: Arguments are given as a comma-separated list. String arguments must be enclosed in quotes; all other arguments will be considered an Integer");
        out.println("</i>");
        out.println("<br><br>");
        out.println("[<a href=\"" + me + "\">Back to scripts</a>]&nbsp;");
        out.println("[<a href=\"" + me + "?script=" + escapeHtml(script) + "&view=true\">View script source</a>]");
    }

    /**
     * Invoke a function from the server and display the results
     */
    protected void executeFunction(HttpServletRequest request, HttpServletResponse response,
            ServletContext context, String script, String function, String argList)
            throws ServletException, IOException {

        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<h1>Result of invoking " + escapeHtml(function) + "(" + escapeHtml(argList) + ") in "
                + escapeHtml(script) + "</h1><br><br>");
        out.println("<dir>");

        String me = request.getRequestURI();

        ActionContext asContext = new ActionContext();
        asContext.setHttpRequest(request);
        asContext.setHttpResponse(response);
        asContext.setServlet(this);

        SSASAdapter adapter = getAdapter();
        boolean supportsService = false;
        try {
            supportsService = adapter.supportsService(asContext, script, null, null);
        } catch (Exception ignorable) {}

        if (supportsService) {
            try {
                List args = new ArrayList();
                // Splitting is on every comma with no quote handling and no trimming: "x" yields
                // the String x, 5 yields Integer 5, but " 5" fails to parse, and "a,b" splits into
                // two tokens that are each neither quoted nor numeric.
                StringTokenizer st = new StringTokenizer(argList, ",");
                String s;
                Object o;
                while (st.hasMoreElements()) {
                    s = (String) st.nextElement();
                    o = null;
                    if (s.startsWith("\"") && s.endsWith("\"")) {
                        o = s.substring(1, s.length()-1);
                    } else {
                        try {
                            o = new Integer(s);
                        } catch (Exception ex) {
                            out.println("NOTE: Argument " + escapeHtml(s) + " is not an Integer<br>");
                        }
                    }
                    // A token that is neither quoted nor an integer still adds null, so later
                    // arguments keep their positions.
                    args.add(o);
                }
                // The adapter translates script values before returning them: dates become
                // java.util.Date, plain objects HashMap, arrays Object[], and wrapped Java objects
                // are unwrapped when non-null.
                o = adapter.invokeFunction(asContext, script, function, args);
                this.format(out, o);
                if (o != null) {
                    out.println("<br><br><i>Object is of type " + o.getClass().getName() + "</i>");
                }
            } catch (Throwable t) {
                throw new ServletException(t);
            }
        } else {
            out.println("none");
        }
        out.println("</dir>");
        out.println("<br><br>");

        out.println("[<a href=\"" + me + "\">Back to scripts</a>]&nbsp;" +
                "[<a href=\"" + me + "?script=" + escapeHtml(script) + "\">Back to functions</a>]");
    }

    /**
     * Format an object
     */
    protected void format(PrintWriter out, Object o) {
        // A RowSet is drawn as a table using columns 1 to getColumnCount and read forward from its
        // current cursor, so rows already consumed are not shown; any other value, null included,
        // is printed through String.valueOf, so null shows as the text null.
        if (o instanceof RowSet) {
            RowSet rowset = (RowSet) o;
            try {
                ResultSetMetaData md = rowset.getMetaData();
                int cols = md.getColumnCount();

                out.println("<table border=\"1\">");
                StringBuffer sb = new StringBuffer();
                sb.append("<tr>");
                for (int i = 1; i <= cols; i++) {
                    sb.append("<th><b>");
                    sb.append(md.getColumnName(i));
                    sb.append("</b></th>");
                }
                sb.append("</tr>");
                out.println(sb.toString());

                int rowCount = 0;
                while(rowset.next()) {
                    rowCount++;
                    sb = new StringBuffer();
                    sb.append("<tr>");
                    for (int i = 1; i <= cols; i++) {
                        sb.append("<th>");
                        // getString returns null for SQL NULL; escapeHtml passes null through and
                        // StringBuffer.append writes it as the text null.
                        sb.append(escapeHtml(rowset.getString(i)));
                        sb.append("</th>");
                    }
                    sb.append("</tr>");
                    out.println(sb.toString());
                }
                out.println("</table>");
                out.println("<br><br>" + rowCount + " row(s), " + cols + " column(s)");
            } catch (SQLException ex) {
                out.println("<br><br>Exception: " + ex.getMessage());
            }
        } else {
            // Handle standard types
            out.println(escapeHtml(String.valueOf(o)));
        }
    }

    /**
     * Return a list of all ActionScript files under a given path
     */
    public void getScripts(ServletContext context, Set scripts, String path) {
        // getResourcePaths lists one directory level, with directories ending in a slash, and
        // returns null when nothing is there. Matching files are collected first, then each
        // subdirectory is searched recursively; the Set drops duplicates and the TreeSet from
        // formatScripts keeps them sorted.
        Set paths = context.getResourcePaths(path);
        if (paths != null) {
            Iterator i;
            String s;
            for (i = paths.iterator(); i.hasNext(); ) {
                s = (String) i.next();
                if (s.endsWith(SSASAdapter.ACTION_SCRIPT_EXTENSION))
                    scripts.add(s);
            }
            for (i = paths.iterator(); i.hasNext(); ) {
                s = (String) i.next();
                // Skipping the path itself stops endless recursion should a container list a
                // directory among its own children.
                if (s.endsWith("/") && path.equals(s) == false)
                    getScripts(context, scripts, s);
            }
        }
    }

    /**
     * Escape text for inclusion in HTML
     */
    private static String escapeHtml(String s) {
        // Null stays null, so callers that concatenate the result print the text null, as the Bad
        // request page does for missing parameters.
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
