package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.util.RB;

/**
	The log filter logs, at debug level, the target of each body and how it ended.
 */
public class LogFilter extends GatewayFilter  {

	public LogFilter(Gateway gw)
	{
		super(gw);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		String target = context.getRequestBody().getTargetURI();
		context = next.invoke(context);
		gateway.getLogger().logDebug(RB.getString(this, "LogFilter.body", String.valueOf(context.getMessageNumber()), target, context.getResponseBody().getReplyMethod()));
		return context;
	}
}
