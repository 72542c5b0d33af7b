/* Stand-in for the ColdFusion server class coldfusion.flash.FlashProxy, which can't be had here:
   it cannot run CFML, so a page (.cfm) is read as a query in CSV, a component (.cfc) is only
   scanned for its cffunction/cfargument tags, and a call returns what it was called with. */
package coldfusion.flash;

import coldfusion.runtime.TemplateProxy;
import coldfusion.util.RuntimeWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

public class FlashProxy {
    private static final Pattern FUNCTION_TAG = Pattern.compile("<cffunction\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern FUNCTION_BLOCK = Pattern.compile("<cffunction\\b([^>]*)>(.*?)</cffunction\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ARGUMENT_TAG = Pattern.compile("<cfargument\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

    public FlashProxy() {
    }

    public static String convertTemplateAddress(FlashContext fc) {
        return "/" + fc.address.replace('.', '/') + "/" + fc.functionName + ".cfm";
    }

    public static String convertComponentAddress(FlashContext fc) {
        return "/" + fc.address.replace('.', '/') + ".cfc";
    }

    public static File resolveTemplatePath(FlashContext fc) {
        return new File(fc.servletContext.getRealPath("/" + fc.address.replace('.', '/')));
    }

    public static boolean checkComponentExists(FlashContext fc) {
        String real = fc.servletContext.getRealPath(convertComponentAddress(fc));
        return real != null && new File(real).isFile();
    }

    public void invokeTemplate(FlashContext fc) throws Exception {
        String path = convertTemplateAddress(fc);
        String real = fc.servletContext.getRealPath(path);
        if (real == null || !new File(real).isFile())
            throw new RuntimeWrapper(new FileNotFoundException(path));

        List lines = readLines(real);
        String[] columns = lines.isEmpty() ? new String[0] : ((String) lines.get(0)).split(",", -1);

        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        md.setColumnCount(columns.length);
        for (int i = 0; i < columns.length; i++) {
            md.setColumnName(i + 1, columns[i]);
            md.setColumnLabel(i + 1, columns[i]);
            md.setColumnType(i + 1, Types.VARCHAR);
            md.setNullable(i + 1, ResultSetMetaData.columnNullable);
        }
        CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
        rs.setMetaData(md);
        for (int r = 1; r < lines.size(); r++) {
            String[] values = ((String) lines.get(r)).split(",", -1);
            rs.afterLast();
            rs.moveToInsertRow();
            for (int i = 0; i < columns.length; i++) {
                if (i < values.length)
                    rs.updateString(i + 1, values[i]);
                else
                    rs.updateNull(i + 1);
            }
            rs.insertRow();
            rs.moveToCurrentRow();
        }
        rs.beforeFirst();
        fc.returnValue = rs;

        if (fc.mappedArgs != null) {
            Object size = fc.mappedArgs.get("PAGESIZE");
            if (size != null) {
                fc.makePageable = true;
                if (size instanceof Number) {
                    fc.pageSize = ((Number) size).intValue();
                } else {
                    String text = size.toString().trim();
                    int dot = text.indexOf('.');
                    fc.pageSize = Integer.parseInt(dot < 0 ? text : text.substring(0, dot));
                }
            }
        }

        Map entry = new HashMap();
        entry.put("template", path);
        List debug = new ArrayList();
        debug.add(entry);
        fc.debugData = debug;
    }

    public void invokeComponent(FlashContext fc) throws Exception {
        String source = readComponent(fc);
        boolean declared = false;
        Matcher m = FUNCTION_TAG.matcher(source);
        while (!declared && m.find()) {
            String name = attribute(m.group(1), "name");
            declared = name != null && name.equalsIgnoreCase(fc.functionName);
        }
        if (!declared)
            throw new TemplateProxy.InvalidMethodNameException();
        fc.returnValue = callResult(fc);
    }

    /**
     * This stub reaches no web service: it returns the function name, arguments and user name it
     * was given, where ColdFusion calls the remote service at the address and returns that
     * service's result.
     */
    public void invokeWebService(FlashContext fc) throws Exception {
        fc.returnValue = callResult(fc);
    }

    public static Object getComponentMetdata(FlashContext fc) throws Exception {
        String source = readComponent(fc);
        List functions = new ArrayList();
        Matcher fm = FUNCTION_BLOCK.matcher(source);
        while (fm.find()) {
            String attrs = fm.group(1);
            Map function = new HashMap();
            putAttribute(function, "NAME", attrs, "name");
            putAttribute(function, "ACCESS", attrs, "access");
            putAttribute(function, "RETURNTYPE", attrs, "returntype");
            putAttribute(function, "DESCRIPTION", attrs, "hint");

            List parameters = new ArrayList();
            Matcher am = ARGUMENT_TAG.matcher(fm.group(2));
            while (am.find()) {
                String argAttrs = am.group(1);
                Map parameter = new HashMap();
                putAttribute(parameter, "NAME", argAttrs, "name");
                putAttribute(parameter, "TYPE", argAttrs, "type");
                String required = attribute(argAttrs, "required");
                if (required != null)
                    parameter.put("REQUIRED", Boolean.valueOf(required));
                parameters.add(parameter);
            }
            function.put("PARAMETERS", parameters.toArray());
            functions.add(function);
        }
        Map metadata = new HashMap();
        metadata.put("FUNCTIONS", functions.toArray());
        return metadata;
    }

    public static boolean checkWebServiceExists(FlashContext fc) {
        if (fc.address == null)
            return false;
        String address = fc.address.toLowerCase();
        return address.startsWith("http://") || address.startsWith("https://");
    }

    private static Map callResult(FlashContext fc) {
        Map result = new HashMap();
        result.put("function", fc.functionName);
        if (fc.mappedArgs != null && !fc.mappedArgs.isEmpty())
            result.put("arguments", fc.mappedArgs);
        else if (fc.args != null)
            result.put("arguments", Arrays.asList(fc.args));
        else
            result.put("arguments", new ArrayList());
        result.put("user", fc.username);
        return result;
    }

    private static String readComponent(FlashContext fc) throws Exception {
        String path = convertComponentAddress(fc);
        String real = fc.servletContext.getRealPath(path);
        if (real == null)
            throw new FileNotFoundException(path);
        StringBuffer sb = new StringBuffer();
        List lines = readLines(real);
        for (int i = 0; i < lines.size(); i++)
            sb.append(lines.get(i)).append('\n');
        return sb.toString();
    }

    private static List readLines(String file) throws Exception {
        List lines = new ArrayList();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null)
                lines.add(line);
        } finally {
            in.close();
        }
        return lines;
    }

    private static String attribute(String attrs, String name) {
        Pattern p = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(attrs);
        if (!m.find())
            return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static void putAttribute(Map map, String key, String attrs, String name) {
        String value = attribute(attrs, name);
        if (value != null)
            map.put(key, value);
    }
}
