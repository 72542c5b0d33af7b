/*
 * Ends the chain for one body at a time. The constructor builds one ordered adapter list, shared
 * by all requests, from the server platform and the disable-Java-adapters init parameter. invoke
 * sends each body either to a pageable result set held in the session or to the first adapter that
 * accepts it. Exceptions, including NoSuchServiceException when nothing matches, go back up to the
 * earlier filters. On success the result becomes the response body's data, sent with the result
 * reply method.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.adapter.NoSuchServiceException;
import bririria.adapter.ServiceAdapter;
import bririria.adapter.coldfusion.CFCAdapter;
import bririria.adapter.coldfusion.CFSSASAdapter;
import bririria.adapter.coldfusion.CFWSAdapter;
import bririria.adapter.coldfusion.ColdFusionAdapter;
import bririria.adapter.java.SSASAdapter;
import bririria.adapter.java.ServletAdapter;
import bririria.sql.PageableResultSet;
import bririria.util.RB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpSession;

/**
	The adapter filter ends the chain. It splits a body's target into service and function
	and hands the call to the first adapter that supports the service; the result becomes
	the data of the response body.
 */
public class AdapterFilter extends GatewayFilter  {

	private List adapters = new ArrayList();

	public AdapterFilter(Gateway gw, ServletConfig cfg)
	{
		super(gw);
		// The servlet's own init parameter wins over the servlet context's, and Boolean.valueOf
		// gives false for null or any text but "true" (any case), so Java adapters stay on unless
		// the parameter is "true".
		String disable = null;
		if ( cfg != null )
		{
			disable = cfg.getInitParameter(DISABLE_JAVA_ADAPTERS_INIT_PARAM);
			if ( disable == null )
				disable = cfg.getServletContext().getInitParameter(DISABLE_JAVA_ADAPTERS_INIT_PARAM);
		}
		boolean javaAdapters = !Boolean.valueOf(disable).booleanValue();

		// Order matters because invokeAdapter takes the first match: on ColdFusion, CFC and
		// ColdFusion adapters are tried before the Java ones, and the web-service adapter is tried
		// last.
		String serverPlatform = gw.getServerPlatform();
		if ( serverPlatform.equals(SERVER_CF) || serverPlatform.equals(SERVER_CF_J2EE) )
		{
			adapters.add(new CFCAdapter());
			adapters.add(new ColdFusionAdapter());
			if ( javaAdapters )
			{
				adapters.add(new CFSSASAdapter());
				adapters.add(new ServletAdapter());
			}
			adapters.add(new CFWSAdapter());
		}
		else if ( javaAdapters )
		{
			adapters.add(new SSASAdapter());
			adapters.add(new ServletAdapter());
		}
		// The adapters are built with no gateway, so each one gets it here.
		for (Iterator iter = adapters.iterator(); iter.hasNext(); )
			((ServiceAdapter) iter.next()).setGateway(gw);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		String target = context.getRequestBody().getTargetURI();
		// For "a.b.fn", dot is 3, the service is "a.b" and the function is "fn". With no dot, dot
		// is -1, Math.max makes the service "" and the function is the whole target.
		int dot = target.lastIndexOf('.');
		String service = target.substring(0, Math.max(dot, 0));
		String function = target.substring(dot + 1);
		List parameters = (List) context.getRequestBody().getData();

		Object result;
		if ( service.equals(PAGEABLE_RESULTSET_SERVICE_NAME) )
			result = getRecords(context, parameters);
		else
			result = invokeAdapter(context, target, service, function, parameters);

		MessageBody responseBody = context.getResponseBody();
		responseBody.setData(result);
		responseBody.setReplyMethod(RESULT_METHOD);
		return context;
	}

	private Object invokeAdapter(ActionContext context, String target, String service, String function, List parameters) throws Throwable
	{
		for (Iterator iter = adapters.iterator(); iter.hasNext(); )
		{
			ServiceAdapter adapter = (ServiceAdapter) iter.next();
			if ( adapter.supportsService(context, service, function, parameters) )
			{
				// When the request has a describe header, every matched body gets a description of
				// its service instead of a call.
				if ( context.getRequestMessage().getHeader(DESCRIBE_HEADER_NAME) != null )
					return adapter.describeService(context, service);
				return adapter.invokeFunction(context, service, function, parameters);
			}
		}
		throw new NoSuchServiceException(RB.getString(this, "AdapterFilter.noSuchService", target));
	}

	/**
	 * Answers getRecords(id, start, count) with a page of the pageable result set
	 * that the session holds under the id.
	 */
	private Object getRecords(ActionContext context, List parameters)
	{
		// The parameters are (id, start, count); getSession(false) creates no session, so a
		// request without one gets NoSuchServiceException.
		String id = String.valueOf(parameters.get(0));
		HttpSession session = context.getHttpRequest().getSession(false);
		PageableResultSet rs = (session == null) ? null : (PageableResultSet) session.getAttribute(id);
		if ( rs == null )
			throw new NoSuchServiceException(RB.getString(this, "AdapterFilter.noRecordSet", id));
		// The start and count must arrive as Numbers, or the cast throws.
		return rs.getRecords(((Number) parameters.get(1)).intValue(), ((Number) parameters.get(2)).intValue());
	}
}
