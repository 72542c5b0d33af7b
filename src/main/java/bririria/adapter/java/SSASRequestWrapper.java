package bririria.adapter.java;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Maintainer for the "request" JavaScript object
 */
public class SSASRequestWrapper extends HttpServletRequestWrapper {

    public SSASRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * The wrapped request is not exposed; null is returned in its place.
     */
    public ServletRequest getRequest() {
        return null;
    }


}
