package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.debug.DebugContext;

import java.util.Map;

/**
	The debug filter turns debugging on when the request has an "amf_server_debug" header
	holding the client's debug flags. On the way back, the debug events collected for the
	request are sent in one more response body.
 */
public class DebugFilter extends GatewayFilter  {

	public DebugFilter(Gateway gw)
	{
		super(gw);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		MessageHeader header = context.getRequestMessage().getHeader("amf_server_debug");
		Map flags = ( header != null && header.getData() instanceof Map ) ? (Map) header.getData() : null;
		DebugContext debugContext = new DebugContext(flags);
		context.setDebugContext(debugContext);

		context = next.invoke(context);

		if ( debugContext.getShowDebug() )
			context.getResponseMessage().addBody(new MessageBody("/onDebugEvents", "null", debugContext.getEvents()));
		return context;
	}
}
