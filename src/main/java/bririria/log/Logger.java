package bririria.log;

/**
 * A destination of the gateway's log.
 */
public interface Logger
{
    public void logInfo(String msg);

    public void logDebug(String msg);

    public void logWarning(String msg);

    public void logError(String msg, Throwable t);
}
