package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.io.ASObject;
import bririria.io.NotAMFException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
	The error filter catches what the rest of the chain throws for a body and answers
	the body with the error, so that the other bodies still run.
 */
public class ErrorFilter extends GatewayFilter  {

	public ErrorFilter(Gateway gw)
	{
		super(gw);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		try {
			return next.invoke(context);
		}
		catch (Throwable t)
		{
			context.setError(t);
			handleError(context);
			gateway.getLogger().logError(t);
			return context;
		}
	}

	/**
	 * Sets the status for the context's error and, where there is a response body,
	 * makes the error its data, sent to the client's status method.
	 */
	public void handleError(ActionContext context)
	{
		Throwable t = context.getError();
		context.setStatus( (t instanceof NotAMFException) ? STATUS_NOTAMF : STATUS_ERR );

		MessageBody body = context.getResponseBody();
		if ( body != null )
		{
			StringWriter details = new StringWriter();
			t.printStackTrace(new PrintWriter(details));

			ASObject status = new ASObject();
			status.put("code", "SERVER.PROCESSING");
			status.put("level", "error");
			status.put("description", t.getMessage());
			status.put("details", details.toString());
			status.put("type", t.getClass().getName());
			body.setData(status);
			body.setReplyMethod(STATUS_METHOD);
		}
	}
}
