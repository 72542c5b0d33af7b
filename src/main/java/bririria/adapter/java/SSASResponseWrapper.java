package bririria.adapter.java;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Maintainer for the "response" JavaScript object
 */
public class SSASResponseWrapper extends HttpServletResponseWrapper {

    public SSASResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    /**
     * The wrapped response is not exposed; null is returned in its place.
     */
    public ServletResponse getResponse() {
        return null;
    }


}
