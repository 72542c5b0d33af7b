/*
 * Carries one request's state through the gateway. GatewayServlet creates it with the HTTP
 * request, response and servlet, hands it to the gateway's filters, then reads back its status,
 * binary response and error. The filters reuse this single context for every body:
 * BatchProcessFilter overwrites the message number, request body, response body and error before
 * each one. The messages, status and debug context span the whole request.
 */
package bririria.action;

import bririria.GatewayConstants;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.debug.DebugContext;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The state of one request as it passes the filters and the adapters.
 */
public class ActionContext implements GatewayConstants
{
    /**
     * Read by LicenseFilter for the remote address and by AdapterFilter.getRecords for the
     * session.
     */
    private HttpServletRequest httpRequest;
    private HttpServletResponse httpResponse;
    private HttpServlet servlet;
    private ActionMessage requestMessage;
    /**
     * Must already be set when BatchProcessFilter runs, since it adds one response body per
     * request body here; DebugFilter then adds its debug body after them.
     */
    private ActionMessage responseMessage;
    /** The index of the body in hand. */
    private int messageNumber;
    /**
     * Null until BatchProcessFilter sets it, so filters that read the body must run inside that
     * filter.
     */
    private MessageBody requestBody;
    /**
     * ErrorFilter writes the error status into this body only when it is not null.
     */
    private MessageBody responseBody;
    /**
     * Cleared before each body; GatewayServlet uses its message when no binary response was made.
     */
    private Throwable error;
    /**
     * Starts as STATUS_OK and is never reset between bodies, so one failing body leaves the whole
     * request marked STATUS_ERR or STATUS_NOTAMF.
     */
    private int status = STATUS_OK;
    /**
     * When this is null, GatewayServlet answers with HTTP 500.
     */
    private ByteArrayOutputStream binaryResponse;
    private DebugContext debugContext;

    public HttpServletRequest getHttpRequest() { return httpRequest; }
    public void setHttpRequest(HttpServletRequest httpRequest) { this.httpRequest = httpRequest; }

    public HttpServletResponse getHttpResponse() { return httpResponse; }
    public void setHttpResponse(HttpServletResponse httpResponse) { this.httpResponse = httpResponse; }

    public HttpServlet getServlet() { return servlet; }
    public void setServlet(HttpServlet servlet) { this.servlet = servlet; }

    public ActionMessage getRequestMessage() { return requestMessage; }
    public void setRequestMessage(ActionMessage requestMessage) { this.requestMessage = requestMessage; }

    public ActionMessage getResponseMessage() { return responseMessage; }
    public void setResponseMessage(ActionMessage responseMessage) { this.responseMessage = responseMessage; }

    public int getMessageNumber() { return messageNumber; }
    public void setMessageNumber(int messageNumber) { this.messageNumber = messageNumber; }

    public MessageBody getRequestBody() { return requestBody; }
    public void setRequestBody(MessageBody requestBody) { this.requestBody = requestBody; }

    public MessageBody getResponseBody() { return responseBody; }
    public void setResponseBody(MessageBody responseBody) { this.responseBody = responseBody; }

    public Throwable getError() { return error; }
    public void setError(Throwable error) { this.error = error; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public ByteArrayOutputStream getBinaryResponse() { return binaryResponse; }
    public void setBinaryResponse(ByteArrayOutputStream binaryResponse) { this.binaryResponse = binaryResponse; }

    public DebugContext getDebugContext() { return debugContext; }
    public void setDebugContext(DebugContext debugContext) { this.debugContext = debugContext; }
}
