package bririria.adapter.coldfusion;

import coldfusion.flash.FlashContext;
import coldfusion.flash.FlashProxy;
import coldfusion.util.RuntimeWrapper;

import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;
import bririria.action.message.MessageHeader;
import bririria.adapter.ServiceAdapter;
import bririria.debug.DebugContext;
import bririria.debug.DebugEvent;
import bririria.io.ASObject;
import bririria.sql.PageableResultSet;
import bririria.sql.PagedResultSet;
import bririria.util.RB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * Adapter that handles invocation of .cfm templates.
 */
public class ColdFusionAdapter extends ServiceAdapter
{
    /** The request attribute used in a ColdFusion request include. */
    public static final String INC_CONTEXT_PATH = "javax.servlet.include.context_path";

    /** The request attribute used in a ColdFusion request include. */
    public static final String INC_SERVLET_PATH = "javax.servlet.include.servlet_path";

    /** The request attribute used in a ColdFusion request include. */
    public static final String INC_REQUEST_URI = "javax.servlet.include.request_uri";
    
    /** Constructor.*/
    public ColdFusionAdapter()
    {
        super();
        name = "ColdFusion Adapter";
    }

    /**
     * Invokes a ColdFusion template.
     *
     * @see bririria.adapter.ServiceAdapter#invokeFunction(bririria.action.ActionContext, java.lang.String, java.lang.String, java.util.List)
     */
    public Object invokeFunction(ActionContext context, String serviceAddress, String functionName, List arguments) throws Throwable {
        gateway.getLogger().logDebug(RB.getString(this, "CFAdapter.invoke", serviceAddress + ":" + functionName));

        // create a flash proxy to mediate.
        FlashContext flashContext = getFlashContext(context, serviceAddress, functionName);
        if(flashContext != null)
        {
            // mark the invocation as an include in the servlet request.
            String calledPage = FlashProxy.convertTemplateAddress(flashContext);
            flashContext.request.setAttribute(INC_CONTEXT_PATH, flashContext.contextPath);
            flashContext.request.setAttribute(INC_SERVLET_PATH, calledPage);
            flashContext.request.setAttribute(INC_REQUEST_URI, flashContext.contextPath + calledPage);
    
            Iterator iter = context.getRequestMessage().getHeaders().iterator();
            while(iter.hasNext()) {
                MessageHeader header = (MessageHeader)iter.next();
                if (header.getName().equals("Credentials")) {
                    Map loginInfo = (Map) header.getData();
                    if (loginInfo != null) {
                        Object u = loginInfo.get("userid");
                        Object p = loginInfo.get("password");
                        if (u != null)
                            flashContext.username = u.toString();
                        if (p != null)
                            flashContext.password = p.toString();
                    }
                }
            }

            // pass any arguments.
            if(arguments != null)
            {
                flashContext.mappedArgs = processArguments(arguments);
                flashContext.args = arguments.toArray();
            }
            
            try 
            {
                FlashProxy fp = new FlashProxy();
                fp.invokeTemplate(flashContext);
            } 
            catch(RuntimeException ex)
            {
                // a missing template is reported as a missing method.
                if(ex instanceof RuntimeWrapper)
                {
                    RuntimeWrapper rw = (RuntimeWrapper)ex;
                    Throwable t = rw.getRootCause();
                    if(t instanceof FileNotFoundException)
                        throw new Exception(RB.getString(this, "CFAdapter.noSuchMethod", serviceAddress, functionName));
                    
                    throw t;
                }
                throw ex;
            }
            finally
            {
                processDebugEvents(context.getDebugContext(), flashContext);
            }
            
            if(flashContext.returnValue != null)
                gateway.getLogger().logDebug(RB.getString(this, "CFAdapter.return", flashContext.returnValue.toString(), flashContext.returnValue.getClass().getName()));
            else
                gateway.getLogger().logDebug(RB.getString(this, "CFCAdapter.returnNull"));

            // handle result formatting.
            testPageable(flashContext);
            checkURLReWrite(flashContext, context);
    
            return flashContext.returnValue;
        }
        else
            return null;        
    }

    /**
     * Compares the URL held by the flash context with the current request URL
     * and, if they differ, adds a "ReplaceGatewayUrl" header to the response.
     *
     * @param flashContext the proxy being used
     * @param context the context of the current request
     */
    protected void checkURLReWrite(FlashContext flashContext, ActionContext context) {
        if (flashContext.url != null) {
            
            // check if the URL rewrote to is the gateway itself or if it is
            // something completely new.
            HttpServletRequest request = context.getHttpRequest();
            request.getSession(false);
            
            StringBuffer reqURL = HttpUtils.getRequestURL(request);
            if (request.getQueryString() != null)
               reqURL.append("?").append(request.getQueryString());

            if (!reqURL.toString().trim().equalsIgnoreCase(flashContext.url.trim()))
                context.getResponseMessage().addHeader(new MessageHeader("ReplaceGatewayUrl", false, flashContext.url));
        }
    }

    /**
     * Finds the servlet context of ColdFusion. On "ColdFusion on J2EE" this is
     * the given servlet context; otherwise the context named by the
     * CFSERVLET_CONTEXT init parameter, or by the default path, is used.
     *
     * @param servletContext the servlet context of the application server
     * @param defaultContextPath the context path to check if a specified CF
     * context path was not set
     * @return the servlet context of ColdFusion
     */
    protected ServletContext findColdFusion(ServletContext servletContext, String defaultContextPath) throws ServletException
    {
        ServletContext cfmServletContext = servletContext;
        if(!gateway.getServerPlatform().equals("ColdFusion on J2EE"))
        {
            String contextPath = servletContext.getInitParameter("CFSERVLET_CONTEXT");
            if (contextPath == null)
                contextPath = defaultContextPath;
    
            // Query the servlet context for the ColdFusion servlet context.
            if (contextPath != null)
                cfmServletContext = servletContext.getContext(contextPath);
        }
        return cfmServletContext;
    }
    
    /**
     * Checks to see if the result returned from the target is a result set, and
     * if so, converts it to a paged result set where requested and caches
     * pageable result sets in the session.
     *
     * @param context the context into which the result has already been 
     * placed as the return value
     */
    protected void testPageable(FlashContext context) {
        Object result = context.returnValue;
        if(result != null && (result instanceof ResultSet) && (context.makePageable) && (context.pageSize > 0)) {
            try {
                result = new PagedResultSet((ResultSet)result, context.pageSize);
            } catch (SQLException ex) {
                return;
            }
        }
        if (result instanceof PageableResultSet) {
            HttpSession session = context.request.getSession(true);
            cachePageableResultSet(session, (PageableResultSet)result);
        }
        context.returnValue = result;
    }

    /**
     * Processes the method arguments if that is necessary. If the only argument
     * is an ASObject, it is expected that the argument actually represents
     * a key/value set; otherwise null is returned.
     */
    protected Map processArguments(List arguments) {
        Map map = null;
        if(arguments.size() == 1 && arguments.get(0) instanceof ASObject)
            map = (Map)arguments.get(0);
        return map;
    }

    /**
     * This would be an optional implementation.
     *
     * @see bririria.adapter.ServiceAdapter#describeService(bririria.action.ActionContext, java.lang.String)
     */
    public ServiceMetadata describeService(ActionContext context, String serviceAddress) {
        return null;
    }
    
    /**
     * Produces a <code>FlashContext</code> object that can be used to invoke
     * the service.
     *
     * @param actionContext the context in which the action is being processed
     * @param serviceAddress the address of the service to be invoked
     * @param functionName the method to invoke; this is null for templates
     * @return the flash context, or null if ColdFusion could not be found
     */
    protected FlashContext getFlashContext(ActionContext actionContext, String serviceAddress, String functionName) {
        // extract the servlet context from the servlet context being used in the
        // message service.
        ServletContext gatewayServletContext = actionContext.getServlet().getServletContext();

        // extract the servlet context for ColdFusion.
        ServletContext cfmServletContext;
        try
        {
            cfmServletContext = findColdFusion(gatewayServletContext, "");
         }
         catch (Throwable ex)
         {
            return null;
        }

        FlashContext flashContext = new FlashContext();
        flashContext.functionName = functionName;
        flashContext.address = serviceAddress;
        flashContext.contextPath = "";
        flashContext.servletContext = cfmServletContext;
        flashContext.request = actionContext.getHttpRequest();
        flashContext.response = actionContext.getHttpResponse();

        // set the original requested URL in case we need to send it back to the 
        // client.
        flashContext.url = HttpUtils.getRequestURL(flashContext.request).toString();
        if (flashContext.request.getQueryString() != null)
            flashContext.url = flashContext.url + "?" + flashContext.request.getQueryString();

        return flashContext;
    }
    
    /**
     * Converts CF debug entries into debug events of the debug context, or
     * informs the debug context that ColdFusion debugging is disabled.
     */
    protected void processDebugEvents(DebugContext debugContext, FlashContext flashContext)
    {
        if(debugContext.getShowDebug() && debugContext.getShowDebugFlag("coldfusion"))
        {
            Object o = flashContext.debugData;
            if(o != null && o instanceof List)
            {
                List events = (List)o;
                gateway.getLogger().logDebug(RB.getString(this, "CFAdapter.debugEvents", String.valueOf(events.size())));

                for(int i = 0; i < events.size(); i++)
                {
                    if(events.get(i) instanceof Map)
                        debugContext.addEventRaw(new DebugEvent((Map)events.get(i)));
                }
            }
            else
                debugContext.informColdFusionDebugDisabled();
        }
    }

    /**
     * Test for the precense of the specified service.
     *
     * @param context the context in which the action is being processed
     * @param serviceAddress the address of the service to test
     * @param functionName a function to test
     * @param parameters the parameters for the service
     * @return true if the service is supported
     * @throws Exception if the call fails
     */
    public boolean supportsService(ActionContext context, String serviceAddress, String functionName, List parameters) throws Exception {

        boolean supports = super.supportsService(context, serviceAddress, functionName, parameters);
        
        if(!supports) {
            // extract the servlet context from the servlet context being used in the
            // message service.
            ServletContext gatewayServletContext = context.getServlet().getServletContext();

            try
            {
                if(isLegalService(serviceAddress)) {
                    findColdFusion(gatewayServletContext, "");
                    File f = FlashProxy.resolveTemplatePath(getFlashContext(context, serviceAddress, null));
                    // the service is supported if its path resolves to a directory.
                    if(f.isDirectory())
                        supports = true;
                    if(supports) {
                        cacheService(serviceAddress, functionName, parameters);
                    }
                }
             }
             catch (Throwable ex)
             {
                supports = false;
            }
            return supports;
        }
        
        return supports;
    }
    
    /**
     * Checks to see if the specified service is a legal service, that is, if
     * the serviceAddress has no occurances of <code>WEB-INF</code> or 
     * <code>META-INF</code> (ignoring case) and no parent directory
     * reference (<code>..</code>).
     *
     * @param serviceAddress the address of the service
     * @return boolean true if the service is a legal service, false if we think otherwise
     */
    protected boolean isLegalService(String serviceAddress) {
        boolean isLegal = false;
        if(serviceAddress != null) {
            String upcaseService = serviceAddress.toUpperCase();
            if(upcaseService.indexOf("WEB-INF") == -1 && upcaseService.indexOf("META-INF") == -1
                    && serviceAddress.indexOf("..") == -1)
                isLegal = true;
        }
        return isLegal;
    }

    /**
     * Caches a pageable result set in the session.
     *
     * @param session the session that will hold information about a record set
     * @param prs the result set to cache
     */
    protected void cachePageableResultSet(HttpSession session, PageableResultSet prs) throws IllegalStateException
    {
        if(session != null)
        {
            try
            {
                session.setAttribute(prs.getID(), prs);
            }
            catch(IllegalStateException ex)
            {
                throw ex;
            }
        }
    }

    /**
     * Accepts only .cfm files.
     */
    class OnlyCfm implements FilenameFilter
    {
        public boolean accept(File dir, String file)
        {
            if(file.endsWith(".cfm"))
                return true;

            return false;
        }
    }
}
