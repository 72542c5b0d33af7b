package bririria.log;

/**
 * Prints the messages at or above its level to standard output. The levels,
 * named case-insensitively, are Error, Warning, Info (when none is given)
 * and Debug.
 */
public class DefaultLogger implements Logger
{
    private static final String[] LEVELS = { "error", "warning", "info", "debug" };

    private int level = 2;

    public DefaultLogger(String logLevel)
    {
        for (int i = 0; i < LEVELS.length; i++)
            if (LEVELS[i].equalsIgnoreCase(logLevel))
                level = i;
    }

    public void logInfo(String msg)
    {
        log(2, msg);
    }

    public void logDebug(String msg)
    {
        log(3, msg);
    }

    public void logWarning(String msg)
    {
        log(1, msg);
    }

    public void logError(String msg, Throwable t)
    {
        if (log(0, msg) && t != null)
            t.printStackTrace(System.out);
    }

    private boolean log(int msgLevel, String msg)
    {
        if (msgLevel > level)
            return false;
        System.out.println(msg);
        return true;
    }
}
