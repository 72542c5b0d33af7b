/* Stand-in for the installer program's class com.zerog.ia.api.pub.InstallerProxy, which can't be had here:
   it holds the install's variables, and its main runs one action the way the installer would. */
package com.zerog.ia.api.pub;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy {
    private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");

    private Map variables = new HashMap();

    public String substitute(String s) {
        Matcher m = VARIABLE.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = variables.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public String getValue(String key) {
        Object value = variables.get(key);
        return value == null ? null : value.toString();
    }

    public DataOutput getLogOutput() {
        return new DataOutputStream(System.out);
    }

    public static void main(String[] args) throws Exception {
        InstallerProxy proxy = new InstallerProxy();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0)
                proxy.setVariable(args[i], "");
            else
                proxy.setVariable(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        CustomCodeAction action = (CustomCodeAction) Class.forName(args[0]).newInstance();
        action.install(proxy);
        System.out.flush();

        Iterator iter = new TreeMap(proxy.variables).entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            System.out.println(e.getKey() + "=" + e.getValue());
        }
    }
}
