/*
 * Keeps one encoded timestamp in a fixed file whose path depends on the operating system, and
 * converts millisecond times to and from that encoding. storeCode writes a string to the file and
 * loadCode reads back its first line, trimmed; every I/O error is swallowed, so loadCode returns
 * null when the file is missing, empty or unreadable. encodeDate swaps the two 32-bit halves of a
 * time and XORs the result with MAGIC. decodeDate removes the XOR and swaps the halves back, so
 * decodeDate(encodeDate(t)) gives a Date for t.
 */
package bririria.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

public class InstallHelper
{	
    final static long MAGIC = 0xcafecafe;

    public static String loadCode ()
    {
        String code = null;
        try {
            File _hiddenFile = getHiddenFile ();
            BufferedReader br = new BufferedReader (new FileReader (_hiddenFile));
            // Only the first line counts; a blank first line leaves code null, the same as a
            // missing file.
            String line = br.readLine ();
            if (line != null && line.length () > 0)
                code = line.trim ();
        }
        catch (Throwable t) { }
        return code;
    }
    
    static void storeCode (String code)
    {
        try {
            if (code != null)
            {
                File _hiddenFile = getHiddenFile ();
                // createNewFile runs only when the file does not exist yet; an existing file is
                // overwritten by the writer below.
                if (_hiddenFile != null && !_hiddenFile.exists ())
                    _hiddenFile.createNewFile ();
                    
                BufferedWriter bw = new BufferedWriter (new FileWriter (_hiddenFile));
                bw.write (code);
                bw.close ();
            }
        }
        catch (Throwable t) { }
    }

    private static File getHiddenFile ()
    {
        File _hiddenFile = null;
        String os = System.getProperty ("os.name");
        // Any os.name starting with "Windows", in any letter case, picks the first path; every
        // other name picks the second.
        boolean isWindows = os.trim ().toUpperCase ().startsWith ("WINDOWS");
        if (isWindows)
            _hiddenFile = new File ("c:\\Program Files\\prmf4546.bin");
        else
            _hiddenFile = new File ("/etc/.prmf4546.bin");
            
        return _hiddenFile;
    }
    
    final static Date decodeDate (long code)
    {
        Date d = null;
        // A code of 0 yields null instead of a Date.
        if (code != 0)
        {
            code = code ^ MAGIC;
            // The XOR has already been removed on the line above, so swapping the halves here
            // undoes the swap done in encodeDate.
            long time = (code << 32) | (code >>> 32);
            d = new Date (time);
        }
        return d;
    }
    
    static long encodeDate (long time)
    {
        return ((time >>> 32) | (time << 32)) ^ MAGIC;
    }
}
