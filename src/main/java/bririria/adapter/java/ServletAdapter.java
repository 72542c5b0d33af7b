/*
 * Runs a servlet registered by name in another web context as a service: the service address, with
 * dots turned into slashes and a leading slash added, selects the context, and the function name
 * selects a named dispatcher there. supportsService only checks that both lookups succeed.
 * invokeFunction copies login data from any Credentials message header and the parameter list into
 * request attributes, includes the servlet, and returns whatever it left in the FLASH.RESULT
 * request attribute.
 */
package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;
import bririria.action.message.MessageHeader;
import bririria.adapter.ServiceAdapter;
import bririria.io.FlashResponseWrapper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Invokes named servlets as services
 */
public class ServletAdapter extends ServiceAdapter {

    /**
     * Set only by the constructor; it decides whether the included servlet gets the response
     * wrapped in FlashResponseWrapper or the raw response.
     */
    private boolean isServlet2_3 = false;

    public ServletAdapter() {
        try {
            // Check for servlet 2.3+
            Class.forName("javax.servlet.http.HttpServletResponseWrapper");
            isServlet2_3=true;
        } catch (Exception ex) {}

    }

    /**
     * Invoke a servlet
     */
    public Object invokeFunction(ActionContext context, String serviceAddress, String functionName,
            List parameters) throws Throwable {
        HttpServletRequest req = context.getHttpRequest();
        HttpServletResponse resp = context.getHttpResponse();

        ServletContext sc = context.getServlet().getServletContext();
        sc = sc.getContext(this.processServiceAddress(serviceAddress));

        // Get credentials from custom header
        for (Iterator iter = context.getRequestMessage().getHeaders().iterator(); iter.hasNext(); ) {
          MessageHeader header = (MessageHeader) iter.next();
          // Every header named Credentials is applied in order, so with duplicates the last
          // non-null userid and password win; header data must be a Map or the cast throws
          // ClassCastException.
          if (header.getName().equals("Credentials")) {
            Map loginInfo = (Map) header.getData();
            if (loginInfo != null) {
              Object u = loginInfo.get("userid");
              Object p = loginInfo.get("password");
              if (u != null)
                  req.setAttribute("FLASH.USERNAME", u.toString());
              if (p != null)
                  req.setAttribute("FLASH.PASSWORD", p.toString());
            }
          }
      }
        // The service arguments reach the servlet as a request attribute, not as request
        // parameters.
        req.setAttribute("FLASH.PARAMS", parameters);

      // The lookup is by registered servlet name, not by URL; supportsService returns true only
      // when this same lookup gives a non-null dispatcher.
      RequestDispatcher rd = sc.getNamedDispatcher(functionName);
      if (isServlet2_3)
        rd.include(req, new FlashResponseWrapper(resp));
      else
        rd.include(req, resp);

      // Read back from the shared request after the include, so null means the servlet set no
      // result.
      return req.getAttribute("FLASH.RESULT");

    }

    /**
     *  Check whether gateway can invoke servlet.
     */
    public boolean supportsService(ActionContext context, String serviceAddress,
            String functionName, List parameters) throws Exception {
        boolean supports = false;
        try {
            ServletContext sc = context.getServlet().getServletContext();
            sc = sc.getContext(this.processServiceAddress(serviceAddress));
            if (sc != null) {
                RequestDispatcher rd = sc.getNamedDispatcher(functionName);
                if (rd != null) {
                    supports = true;
                }
            }
        } catch (Exception ex) {
          // Can ignore exception here, assume this adapter does not support
          // service address
        }
        return supports;
    }

  /**
   * Perform any modification needed on serviceAddress.
   */
  private String processServiceAddress(String serviceAddress)
  {
    // Example: " app.sub " becomes /app/sub; an empty or blank address stays empty, and a null
    // address throws NullPointerException, which supportsService catches and reports as
    // unsupported.
    serviceAddress = serviceAddress.trim();
    serviceAddress = serviceAddress.replace('.', '/');
    if(!serviceAddress.equals("") && (serviceAddress.charAt(0) != '/'))
        serviceAddress = "/" + serviceAddress;
    return serviceAddress;
  }

    /**
     * @see bririria.adapter.ServiceAdapter#describeService(bririria.action.ActionContext, java.lang.String)
     */
    public ServiceMetadata describeService(ActionContext context,
            String serviceAddress) {
        return null;
    }

}
