package bririria;

import bririria.action.ActionContext;
import bririria.filter.AdapterFilter;
import bririria.filter.BatchProcessFilter;
import bririria.filter.DebugFilter;
import bririria.filter.ErrorFilter;
import bririria.filter.GatewayFilter;
import bririria.filter.LicenseFilter;
import bririria.filter.LogFilter;
import bririria.filter.SecurityFilter;
import bririria.filter.SerializationFilter;
import bririria.util.RB;

import javax.servlet.ServletConfig;

/**
 * The Gateway class is the core processing class that handles
 * AMF requests from the Flash Player by passing them through a chain of filters.
 */
public class Gateway implements GatewayConstants
{
/**
 * Definition of the target platform, as specified by the SERVER_ constants in
 * GatewayConstants.
 */
    private String serverPlatform;
/**
 * The first filter of the chain, handling serialization and deserialization
 */
    private GatewayFilter serialFilter;
/**
 * Error handling filter
 */
    private GatewayFilter errorFilter;
/**
 * The logger associated with the gateway instance
 */
    private GatewayLogger gatewayLogger;

/**
 * Prints a usage message to standard output and exits
 */
    public static void main(String[] args) {
        new Gateway();
        System.out.println(RB.getString(Gateway.class, "Gateway.usageMessage"));
        System.exit(1);
    }

/**
 * Basic constructor for a Flash Remoting gateway. Discovers which platform
 * we're running under, creates the logger and builds the filter chain.
 */
    public Gateway() {
        findPlatform();
        gatewayLogger = new GatewayLogger(this, null);
        createFilters(null);
    }

/**
 * Constructor for use within servlets.
 * @param cfg The ServletConfig object provided by the servlet container.
 */
    public Gateway(ServletConfig cfg) {
        findPlatform();
        String logLevel = cfg.getInitParameter(GatewayConstants.LOG_LEVEL_INIT_PARAM);
        if (logLevel == null)
            logLevel = cfg.getServletContext().getInitParameter(GatewayConstants.LOG_LEVEL_INIT_PARAM);
        gatewayLogger = new GatewayLogger(this, logLevel);
        createFilters(cfg);
    }

/**
 * Looks for classes that indicate the current platform.
 */
    private void findPlatform() {
        serverPlatform = SERVER_J2EE;
        try {
            Class.forName("com.ibm.servlet.engine.webapp.WebApp");
            serverPlatform = SERVER_WEBSPHERE;
        }
        catch (Exception ignore){}
        try {
            Class.forName("weblogic.Server");
            serverPlatform = SERVER_WEBLOGIC;
        }
        catch (Exception ignore){}
        try {
            Class.forName("com.iplanet.server.http.servlet.NSServletRequest");
            serverPlatform = SERVER_IPLANET;
        }
        catch (Exception ignore){}
        try {
            Class.forName("jrunx.kernel.JRun");
            serverPlatform = SERVER_JRUN;
        }
        catch (Exception ignore){}
        try {
            Class.forName("coldfusion.flash.FlashProxy");
            serverPlatform = SERVER_CF;
        }
        catch (Exception ignore){}
        try {
            Class.forName("coldfusion.server.j2ee.CFServiceImpl");
            serverPlatform = SERVER_CF_J2EE;
        }
        catch (Exception ignore){}
    }

/**
 * Create the filters used to process the message
 */
    private void createFilters(ServletConfig cfg) {
        serialFilter = new SerializationFilter(this);
        GatewayFilter df = new DebugFilter(this);
        GatewayFilter bp = new BatchProcessFilter(this);
        GatewayFilter lf = new LogFilter(this);
        errorFilter = new ErrorFilter(this);
        GatewayFilter guard = new LicenseFilter(this);
        GatewayFilter sf = new SecurityFilter(this);
        GatewayFilter af = new AdapterFilter(this, cfg);
        serialFilter.setNext(df);
        df.setNext(bp);
        bp.setNext(lf);
        lf.setNext(errorFilter);
        errorFilter.setNext(guard);
        guard.setNext(sf);
        sf.setNext(af);
    }

/**
 * Returns the String name of the server platform.
 */
    public String getServerPlatform() {
        return serverPlatform;
    }

/**
 * Returns the instance of the gateway logger.
 */
    public GatewayLogger getLogger() {
        return gatewayLogger;
    }

/**
 * Passes the context through the filter chain and returns the result.
 * An error not yet recorded in the context is stored, handled and logged.
 */
    public ActionContext invoke(ActionContext context) {
        try {
            context = serialFilter.invoke(context);
        }
        catch (Throwable t) {
            if (context.getError() == null)
            {
                context.setError(t);
                ((ErrorFilter)errorFilter).handleError(context);
                gatewayLogger.logError(t);
            }
        }
        return context;
    }
}
