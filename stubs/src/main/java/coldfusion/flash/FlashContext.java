/* Stand-in for the ColdFusion server class coldfusion.flash.FlashContext, which can't be had here:
   the call data the gateway hands to FlashProxy and gets its results back in. */
package coldfusion.flash;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FlashContext {
    public String address, functionName;
    public Object[] args;
    public Map mappedArgs;
    public String username, password, contextPath;
    public ServletContext servletContext;
    public HttpServletRequest request;
    public HttpServletResponse response;
    public String url;
    public Object returnValue;
    public Object debugData;
    public boolean makePageable;
    public int pageSize;
}
