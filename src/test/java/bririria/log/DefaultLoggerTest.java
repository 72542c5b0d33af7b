/*
 * Captures standard output while a DefaultLogger logs one message per level, then checks which of
 * those letters were printed for each level setting.
 */
package bririria.log;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DefaultLoggerTest
{
    static String logged(String level) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            DefaultLogger logger = new DefaultLogger(level);
            logger.logDebug("d");
            logger.logInfo("i");
            logger.logWarning("w");
            logger.logError("e", null);
        }
        finally {
            System.setOut(stdout);
        }
        // Removing line separators joins the messages, so output "we" means only warning and error
        // printed.
        return out.toString("UTF-8").replace(System.lineSeparator(), "");
    }

    @Test
    public void printsWhatIsAtOrAboveItsLevel() throws Exception
    {
        // Null acts as info; the other levels match in any letter case.
        assertEquals("iwe", logged(null));
        assertEquals("we", logged("WARNING"));
        assertEquals("e", logged("error"));
        assertEquals("diwe", logged("Debug"));
    }
}
