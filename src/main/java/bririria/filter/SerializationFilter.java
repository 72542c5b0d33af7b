package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.ActionMessage;
import bririria.io.MessageDeserializer;
import bririria.io.MessageSerializer;
import bririria.io.NotAMFException;
import bririria.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

/**
	The serialization filter works at the top of the stack.  It reads the AMF request body
	and converts it into an ActionMessage.  This action message is then passed down the
	filter stack.  On the way back, the filter serializes the response ActionMessage
	into the binary response.
 */
public class SerializationFilter extends GatewayFilter  {

	
	public SerializationFilter(Gateway gw)
	{
		super(gw);
	}


	public ActionContext invoke(ActionContext context) throws Throwable 
	{
		MessageDeserializer deserializer = new MessageDeserializer(); 
		deserializer.setInputStream( context.getHttpRequest().getInputStream());
		
		try {
			context.setRequestMessage(deserializer.readMessage());
		}
		catch( EOFException eof)
		{
			throw new NotAMFException(RB.getString(this, "SerializationFilter.notAMF"), eof);
		}
				
		context.setResponseMessage(new ActionMessage());


		try {
			context = next.invoke(context);	
		}
		finally
		{
			// A request that was not AMF gets no AMF response
			if ( context.getStatus() != STATUS_NOTAMF )
			{	
				ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(); 
		
				// Serialize here
				ActionMessage respMesg = context.getResponseMessage();
	
				MessageSerializer serializer = new MessageSerializer();
				serializer.setOutputStream(outBuffer);
				serializer.writeMessage(respMesg);	
				
				context.setBinaryResponse(outBuffer);
			}
		}
				
		return context;
	}

}
