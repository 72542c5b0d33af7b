package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;
import bririria.adapter.ServiceAdapter;
import bririria.util.RB;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeDate;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This Java adapter invokes functions in scripts on the server side with syntax
 * similar to ActionScript. The implementation assumes:
 *   1. Scripts physically exist as JavaScript, but with the extension .asr
 *   2. Scripts can be found through the servlet contexts
 *   3. The JavaScript platform is Rhino
 */
public class SSASAdapter extends ServiceAdapter {
    /**
     * The default web context path for locating the scripts
     */
    public static final String DEFAULT_CONTEXT = "/";

    /**
     * The file extension of scripts
     */
    public static final String ACTION_SCRIPT_EXTENSION = ".asr";

    /**
     * ServletContext for retrieving scripts
     */
    protected ServletContext scriptServletContext = null;

    /**
     * Empty array
     */
    protected Object[] emptyArray = new Object[0];

    /**
     * A hash map of pre-parsed service addresses. They are stored in the form of
     * absolute paths to the ".asr" script to be loaded.
     */
    protected HashMap pathMap = new HashMap();

    public SSASAdapter() {
        super();
        super.name = "ActionScript Adapter";
    }

    /**
     * Returns true if the service address resolves to an ".asr" script
     */
    public boolean supportsService(ActionContext asContext, String serviceAddress,
        String functionName, List parameters) throws Exception {

        boolean supports = false;

        if (serviceAddress != null) {
            supports = super.supportsService(asContext, serviceAddress, functionName, parameters);
            if (!supports) {
                try {
                    if (isLegalService(serviceAddress)) {
                        String path = "/" + serviceAddress.replace('.', '/') + ACTION_SCRIPT_EXTENSION;
                        URL url = getResource(asContext, path);
                        if (url != null) {
                            pathMap.put(serviceAddress, path);
                            supports = true;
                        }
                    }
                } catch (Exception ex) {}

                if (supports)
                    cacheService(serviceAddress, functionName, parameters);
            }
        }

        return supports;
    }

    /**
     * Disallow META-INF and WEB-INF
     */
    protected boolean isLegalService(String serviceAddress) {
        boolean isLegal = false;

        if (serviceAddress != null) {
            String upcaseService = serviceAddress.toUpperCase();
            if (upcaseService.indexOf("WEB-INF") == -1 &&
                upcaseService.indexOf("META-INF") == -1) {
                isLegal = true;
            }
        }

        return isLegal;
    }

    /**
     * Get a URL to the requested resource
     */
    public URL getResource(ActionContext asContext, String path) {
        URL url = null;

        // Get scripts from the root context
        ServletContext sc = getScriptServletContext(asContext);
        if (sc != null) {
            try {
                url = sc.getResource(path);
            } catch (MalformedURLException ex) {}
        }

        // If not found, look in the container's own context
        if (url == null) {
            try {
                url = asContext.getServlet().getServletContext().getResource(path);
            } catch (MalformedURLException ex) {}
        }

        // If we can't find it try looking at other contexts. The first path segment indicates the context,
        // the rest indicates the path in that context.
        if (url == null) {
            int pos = path.indexOf('/', 1);
            if (pos > 0) {
                String contextName = path.substring(0, pos);
                sc = asContext.getServlet().getServletContext().getContext(contextName);
                if (sc != null) {
                    try {
                        String subpath = path.substring(pos);
                        url = sc.getResource(subpath);
                    } catch (MalformedURLException ex) {}
                }
            }
        }

        return url;
    }

    /**
     * @see bririria.adapter.ServiceAdapter#describeService(bririria.action.ActionContext, java.lang.String)
     */
    public ServiceMetadata describeService(ActionContext context,
            String serviceAddress) {
        return null;
    }


    /**
     * Returns the ServletContext to which scripts get resolved. "scripts" of this adapter
     * will be locatable from this context path (or any subcontexts)
     */
    public ServletContext getScriptServletContext(ActionContext asContext) {
        if (scriptServletContext == null)
            scriptServletContext = asContext.getServlet().getServletContext().getContext(getContextPath(null));
        return scriptServletContext;
    }

    /**
     * Invoke the given "ActionScript" in a Rhino JavaScript engine
     */
    public Object invokeFunction(ActionContext asContext, String serviceAddress,
        String functionName, List parameters) throws Throwable {

        String asfile = (String) pathMap.get(serviceAddress);
        URL url = getResource(asContext, asfile);
        if (url == null)
            throw new Exception(RB.getString(this, "SSASAdapter.noScript", asfile));

        InputStream in = url.openStream();

        if (in == null)
            throw new Exception(RB.getString(this, "SSASAdapter.noScript", asfile));

        Object ret = null;

        Context cx = Context.enter();

        ScriptableObject global = new NativeObject();
        cx.initStandardObjects(global);
        initGlobalScope(asContext, cx, global);

        ScriptableObject scope = initPageScope(asContext, cx, global);

        try {

            evaluateScript(cx, scope, asfile, in);

            if (functionName == null) {
                ret = getFunctions(cx, scope);
            } else {
                Function function = getFunction(cx, scope, functionName);
                if (function == null)
                    throw new Exception(RB.getString(this, "JavaAdapter.noSuchMethod", asfile, functionName));

                ret = invokeFunction(cx, scope, function, parameters.toArray());

                ret = translate(cx, scope, function, ret);
            }
        } finally {
            Context.exit();
        }

        return ret;
    }

    /**
     * Translate Rhino object wrapper types to equivalents
     */
    protected Object translate(Context cx, ScriptableObject scope,
            Function function, Object ret) throws Exception {

        Object t = ret;
        if (ret != null) {
            if (ret instanceof NativeDate) {
                try {
                    Object o = ScriptableObject.callMethod((NativeDate) ret, "getTime", this.emptyArray);
                    t = new Date(((Double) o).longValue());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (ret instanceof NativeJavaObject) {
                Object o = ((NativeJavaObject) ret).unwrap();
                if (o != null)
                    t = o;
            } else if (ret instanceof NativeObject) {
                HashMap map = new HashMap();
                Object[] props = ((NativeObject) ret).getIds();
                Object id;
                Object value;
                String name;

                if (props != null) {
                    for (int i = 0; i < props.length; i++) {
                        id = props[i];
                        if (id instanceof String) {
                            name = (String) id;
                            value = ((NativeObject) ret).get(name, (Scriptable) ret);
                            value = translate(cx, scope, function, value);
                            map.put(name, value);
                        }
                    }
                }

                t = map;

            } else if (ret instanceof NativeArray) {
                int len = (int) ((NativeArray) ret).jsGet_length();
                Object[] array = new Object[len];
                Object[] props = ((NativeArray) ret).getIds();
                Object id;
                Object value;
                int index;

                if (props != null) {
                    for (int i = 0; i < props.length; i++) {
                        id = props[i];
                        if (id instanceof Integer) {
                            index = ((Integer) id).intValue();
                            value = ((NativeArray) ret).get(index, (Scriptable) ret);
                            value = translate(cx, scope, function, value);
                            array[index] = value;
                        }
                    }
                }

                t = array;

            }
        }
        return t;
    }

    /**
     * Evaluate the given script with the scriptable scope in the JavaScript environment
     */
    protected void evaluateScript(Context cx, Scriptable scope,
        String sourceName, InputStream in) throws Exception {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            cx.evaluateReader(scope, reader, sourceName, 1, null);
        } finally {
            reader.close();
        }
    }

    /**
     * Return a function object from the scriptable scope
     */
    protected Function getFunction(Context cx, Scriptable scope,
            String functionName) throws Exception {

        Function function = null;
        Object o = scope.get(functionName, null);
        if (o != null && o instanceof Function) {
            function = (Function) o;
        }
        return function;
    }

    /**
     * Return a set of the names of the functions contained in the scriptable scope
     */
    protected Set getFunctions(Context cx, Scriptable scope) throws Exception {
        Set set = new TreeSet();

        Object[] ids = scope.getIds();
        if (ids != null) {
            Object o;
            Function f;

            for (int i = 0; i < ids.length; i++) {
                o = ids[i];
                if (o instanceof String) {
                    f = getFunction(cx, scope, (String) o);
                    if (f != null)
                        set.add(o);
                }
            }
            return set;
        }
        return set;
    }

    /**
     * Invoke a Rhino function with the given arguments
     */
    protected Object invokeFunction(Context cx, Scriptable scope,
            Function function, Object[] args) throws Exception {

        return function.call(cx, scope.getParentScope(), scope, args);
    }

    /**
     * Return particular web context path for the given service address.  For example,
     * use this method to return a particular web context using account-specific properties.
     */
    protected String getContextPath(String serviceAddress) {
        return DEFAULT_CONTEXT;
    }

    /**
     * Initialize the global JavaScript scope with useful properties
     */
    protected void initGlobalScope(ActionContext asContext, Context cx, ScriptableObject global) {

        Scriptable s = Context.toObject(asContext.getServlet().getServletConfig(), global);
        global.put("config", global, s);

        s = Context.toObject(asContext.getServlet().getServletContext(), global);
        global.put("application", global, s);
    }

    /**
     * Initialize a scriptable scope with useful properties
     */
    protected ScriptableObject initPageScope(ActionContext asContext, Context cx, ScriptableObject global) {

        ScriptableObject scope = new NativeObject();
        scope.setParentScope(global);

        Scriptable s = Context.toObject(new SSASRequestWrapper(asContext.getHttpRequest()), scope);
        scope.put("request", scope, s);

        s = Context.toObject(new SSASResponseWrapper(asContext.getHttpResponse()), scope);
        scope.put("response", scope, s);

        return scope;
    }

}
