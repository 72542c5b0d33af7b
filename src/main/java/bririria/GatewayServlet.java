package bririria;

import bririria.action.ActionContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet that starts the gateway and passes each request through it.
 */
public class GatewayServlet extends HttpServlet implements GatewayConstants
{
    private Gateway gateway;

    public void init() {
        gateway = new Gateway(getServletConfig());
    }

/**
 * Answers an AMF request with the binary AMF response; a request holding no
 * AMF, as a browser's, gets the index page; one that can't be read, HTTP 500.
 */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ActionContext context = new ActionContext();
        context.setHttpRequest(request);
        context.setHttpResponse(response);
        context.setServlet(this);
        context = gateway.invoke(context);

        if (context.getStatus() == STATUS_NOTAMF) {
            request.getRequestDispatcher(INDEX_PAGE_NAME).forward(request, response);
            return;
        }
        ByteArrayOutputStream out = context.getBinaryResponse();
        if (out == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, context.getError().getMessage());
            return;
        }
        response.setContentType(CONTENT_TYPE);
        response.setContentLength(out.size());
        out.writeTo(response.getOutputStream());
    }
}
