package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageHeader;
import bririria.security.LoginCommand;
import bririria.util.RB;

import java.util.Iterator;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
	The security filter asks which app server we are running on and, based on that, performs
	authentication. On JRun and ColdFusion it uses the JRun login command to authenticate the
	user name and password sent in the "Credentials" header. On other platforms there is no
	login command.
	
	After the request has been handled, the session id that encodeURL adds to the request URL
	is sent back in an "AppendToGatewayUrl" header, except on plain ColdFusion.
 */
public class SecurityFilter extends GatewayFilter  {

	private LoginCommand loginCommand;
	
	
	public SecurityFilter(Gateway gw)
	{
		super(gw);
		initLoginCommand();
	}

	public ActionContext invoke(ActionContext context) throws Throwable 
	{
		String serverPlatform = gateway.getServerPlatform();

		Iterator iter = context.getRequestMessage().getHeaders().iterator();
		while ( iter.hasNext()) 
		{
			MessageHeader header = (MessageHeader) iter.next();			
				
			if ( !header.getName().equals("Credentials") )
				continue;
			
			Map loginInfo = (Map) header.getData();
			String username = loginInfo.get("userid").toString();
			String password = loginInfo.get("password").toString();
			try {
				localAuthentication(username, password, context.getServlet(), context.getHttpRequest(), context.getHttpResponse());
			}
			catch(Exception se)
			{
				// On plain ColdFusion a failing login command is ignored.
				// Elsewhere the failure is reported to the caller.
				if( !serverPlatform.equals("ColdFusion") || serverPlatform.equals("ColdFusion on J2EE") )
				{
					if ( se instanceof InstanceNotFoundException )
						throw new Exception(RB.getString(this,"SecurityFilter.noSecurityManagerFound"));				
					else if ( se instanceof NullPointerException )
						throw new Exception(RB.getString(this,"SecurityFilter.noSecurityOnPlatform"));				
					else
						throw new Exception(RB.getString(this,"SecurityFilter.authFailed", username));				
				}
			}			
			break; // there can be only one credentials msg
		}
		
		context = next.invoke(context);
		
		// Now that we have the session attached in some form, call encodeURL on the response
		// then anything extra is the session id to be appended to the gateway URL.
		if ( serverPlatform.equals("ColdFusion") && !serverPlatform.equals("ColdFusion on J2EE") )
		{
		}
		else
		{
			try {
				HttpServletRequest request = context.getHttpRequest();
				HttpServletResponse response = context.getHttpResponse();
				StringBuffer reqURL = HttpUtils.getRequestURL( request );
				if (reqURL != null) 
				{	
					if ( request.getQueryString() != null )
						reqURL.append("?").append(request.getQueryString());
						
					String oldFullURL = reqURL.toString().trim();
					String encFullURL = response.encodeURL(oldFullURL).trim();
					String sessionSuffix = null;
					int pos = encFullURL.toLowerCase().indexOf(";jsessionid");
					if ( pos > 0 )
					{
						sessionSuffix = encFullURL.substring(pos);
					}
					
					if ( sessionSuffix != null && oldFullURL.indexOf(sessionSuffix) < 0 )
					{
						context.getResponseMessage().addHeader(new MessageHeader("AppendToGatewayUrl", false, sessionSuffix));
					}
				}
			}
			catch(Throwable t) { }
		}
		
		return context;
	}
	
	
	private void localAuthentication(String username, String password, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp)
		throws Exception
	{
			loginCommand.localAuthentication(username, password, servlet, req, resp);
	}
	
	private void initLoginCommand()
	{
		String serverPlatform = gateway.getServerPlatform();
		try {
			if (serverPlatform.equals("JRun") || serverPlatform.equals("ColdFusion") || serverPlatform.equals("ColdFusion on J2EE"))   // jrun will work with cfmx
			{
				Class jr = Class.forName("bririria.security.JRunLoginCommand");
				loginCommand = (LoginCommand)jr.newInstance();
			}
			else
			{
				loginCommand = null;
			}
		} catch (Exception ex) {
			// ignore failures
		}

	}
	
}
