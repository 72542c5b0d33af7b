/*
 * Wraps the real response for an included servlet so that both getOutputStream and getWriter give
 * a stream that drops every byte; the gateway's AMF answer stays the only body, while other
 * response calls reach the wrapped response.
 */
package bririria.io;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps what an included servlet writes out of the gateway's AMF answer.
 */
public class FlashResponseWrapper extends HttpServletResponseWrapper
{
    private ServletOutputStream discard = new ServletOutputStream() {
        public void write(int b) { }
        public boolean isReady() { return true; }
        public void setWriteListener(WriteListener listener) { }
    };

    public FlashResponseWrapper(HttpServletResponse response)
    {
        super(response);
    }

    public ServletOutputStream getOutputStream()
    {
        return discard;
    }

    public PrintWriter getWriter()
    {
        // Each call makes a new PrintWriter over the same discarding stream.
        return new PrintWriter((OutputStream)discard);
    }
}
