package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;

import java.util.List;

/**
	The batch process filter runs the rest of the chain once for each body of the request,
	in order, each with a response body of its own.
 */
public class BatchProcessFilter extends GatewayFilter  {

	public BatchProcessFilter(Gateway gw)
	{
		super(gw);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		List bodies = context.getRequestMessage().getBodies();
		for (int i = 0; i < bodies.size(); i++)
		{
			MessageBody requestBody = (MessageBody) bodies.get(i);
			MessageBody responseBody = new MessageBody(requestBody.getResponseURI(), "null", null);
			context.getResponseMessage().addBody(responseBody);

			context.setMessageNumber(i);
			context.setRequestBody(requestBody);
			context.setResponseBody(responseBody);
			context.setError(null);
			context = next.invoke(context);
		}
		return context;
	}
}
