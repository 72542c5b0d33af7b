package bririria.action.message;

import bririria.GatewayConstants;

import java.io.Serializable;

/**
 * The body of a request or response.<br>
 * <dl>
 *   <dt>Request</dt>
 *   <dd>A request specifies the method to be called by giving the target 
 *       identifer, provides any method parameters as its data
 *       and specifies an identifier that should be used to reply.</dd>
 *
 *   <dt>Response</dt>
 *   <dd>A response specifies the target (client) and wraps any
 *       response data from the target method as its data.</dd>
 * </dl>
 */
public class MessageBody implements Serializable, GatewayConstants
{
    /**
     * Identifies the method that is the target of the request (or in the case
     * of a response, the client-side target).
     */
    private String targetURI;

    /**
     * Identifies the target that should handle the response on the client.
     */
    private String responseURI;

    /**
     * For a request, the parameters that should be passed to the action. For
     * a response, the response data.
     */
    private Object data;

    /**
     * Default constructor.
     */
    public MessageBody()
    {
    }

    /**
     * Constructor specifying the target of the request, the identifier that
     * should be used in the return value and the data.
     *
     * @param targetURI the target of the request
     * @param responseURI the identifier with which to respond
     * @param data the method parameters
     */
    public MessageBody(String targetURI, String responseURI, Object data)
    {
        this.targetURI = targetURI;
        this.responseURI = responseURI;
        this.data = data;
    }

    /**
     * Returns the target identifier.
     *
     * @return the target identifier
     */
    public String getTargetURI()
    {
        return targetURI;
    }

    /**
     * Sets the target identifier.
     *
     * @param targetURI the target identifier
     */
    public void setTargetURI(String targetURI)
    {
        this.targetURI = targetURI;
    }

    /**
     * This sets a method to which the result should be sent. A trailing
     * "/onStatus" or "/onResult" is removed from the targetURI and the
     * method name is appended to it.
     *
     * @param methodName the method name
     */
    public void setReplyMethod(String methodName)
    {
        if(targetURI.endsWith("/onStatus") || targetURI.endsWith("/onResult"))
            targetURI = targetURI.substring(0, targetURI.lastIndexOf("/"));
        targetURI = targetURI + methodName;
    }

    /**
     * Returns the method name that any result should be sent to. This
     * simply returns the characters that follow the last "/" in the targetURI.
     *
     * @return the method name for a reply
     */
    public String getReplyMethod()
    {
        return targetURI.substring(targetURI.lastIndexOf("/") + 1, targetURI.length());
    }

    /**
     * Returns the response identifier.
     *
     * @return the response identifier
     */
    public String getResponseURI()
    {
        return responseURI;
    }

    /**
     * Sets the response identifier.
     *
     * @param responseURI the response identifier
     */
    public void setResponseURI(String responseURI)
    {
        this.responseURI = responseURI;
    }

    /**
     * Returns the data for the message.
     *
     * @return the data
     */
    public Object getData()
    {
        return data;
    }

    /**
     * Sets the data for the message.
     *
     * @param data the data
     */
    public void setData(Object data)
    {
        this.data = data;
    }

    /**
     * Creates a string representation of this object.
     *
     * @return a string representation
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("[FmfBody: {targetURI=");
        sb.append(targetURI);
        sb.append(", responseURI=");
        sb.append(responseURI);
        sb.append(", data=");
        sb.append(data);
        sb.append("}]");

        return sb.toString();
    }
}
