package bririria;

import bririria.log.DefaultLogger;
import bririria.log.Logger;
import bririria.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * This class performs the logging of the gateway.
 */
public class GatewayLogger implements GatewayConstants, Serializable {
/**
 * The gateway associated with this logger.
 */
    private Gateway gateway;
/**
 * Prefix prepended to every log message.
 */
    private String logPrefix;
/**
 * The concrete logger implementation.
 */
    private Logger logger;

/**
 * Standard constructor - saves reference to gateway object
 * that references the logger and creates a logger.
 */
    public GatewayLogger(Gateway g, String logLevel) {
        this.gateway =  g;
        this.logPrefix = RB.getString(this, "GatewayLogger.logPrefix");
        this.logger = getLogger(logLevel);
    }

/**
 * Instantiates a logger based on the server platform.
 */
    private Logger getLogger(String logLevel) {
        String server = gateway.getServerPlatform();
        try {
            if (server.equals(SERVER_JRUN)) {
                Class jr = Class.forName("bririria.log.JRunLogger");
                return (Logger)jr.newInstance();
            }
            if ((server.equals(SERVER_CF)) || (server.equals(SERVER_CF_J2EE))) {
                Class cf = Class.forName("bririria.log.ColdFusionLogger");
                return (Logger)cf.newInstance();
            }
        }
        catch (Exception ignore) {
        }
        return new DefaultLogger(logLevel);
    }

/**
 * Logs an informational message to the logger.
 */
    public void logInfo(String msg) {
        msg=formatMessage(msg);
        try {
            logger.logInfo(msg);
        }
        catch (Throwable t) {
            System.out.println(msg);
        }
    }

/**
 * Logs an debug message to the logger.
 */
    public void logDebug(String msg) {
        msg=formatMessage(msg);
        try {
            logger.logDebug(msg);
        }
        catch (Throwable t) {
            System.out.println(msg);
        }
    }

/**
 * Logs an warning to the logger.
 */
    public void logWarning(String msg) {
        msg=formatMessage(msg);
        try {
            logger.logWarning(msg);
        }
        catch (Throwable t) {
            System.out.println(msg);
        }
    }

/**
 * Logs an Exception to the logger.
 */
    public void logError(Throwable err) {
        logError(null, err);
    }

/**
 * Logs an Exception to the logger associated with an additional message.
 * If the logger fails, the message and error details are printed to standard output.
 */
    public void logError(String msg, Throwable err){
        if (msg != null)
            msg=formatMessage(msg + ": " + err.getMessage());
        else
            msg=formatMessage(err.getMessage());
        try {
            logger.logError(msg, err);
        }
        catch (Throwable t) {
            System.out.println(msg);
            System.out.println(getErrorDetail(err));
        }
    }

/**
 * Prepends the log prefix to the given message.
 */
    private String formatMessage(String msg) {
        StringBuffer sb = new StringBuffer(logPrefix);
        sb.append(msg);
        return sb.toString();
    }

/**
 * Returns the stack trace of the given error, followed by its root cause
 * if it is a GatewayException that has one.
 */
    private String getErrorDetail(Throwable err) {
        StringBuffer sb = new StringBuffer();
        sb.append(getTrace(err));
        if (err instanceof GatewayException) {
            GatewayException ge = (GatewayException)err;
            if (ge.getRootCause() != null) {
                sb.append(GatewayException.class.getName());
                sb.append(": ");
                sb.append(ge.getRootCause().toString());
            }
        }
        return sb.toString();
    }


/**
 * Returns the stack trace of the provided Exception.
 */
    private String getTrace(Throwable t){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter pr = new PrintWriter(out);
        t.printStackTrace(pr);
        pr.flush();
        return t.toString() + ":" + out.toString();
    }
}
