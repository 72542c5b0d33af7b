package bririria.adapter.coldfusion;

import coldfusion.flash.FlashContext;
import coldfusion.flash.FlashProxy;

import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;
import bririria.action.message.MessageHeader;
import bririria.io.ASObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An adapter for invoking WSDL based web services.
 */
public class CFWSAdapter extends ColdFusionAdapter
{
    /**
     * Constructor.
     */
    public CFWSAdapter()
    {
        super();
        name = "ColdFusion WebService Adapter";
    }
    
    /**
     * @see bririria.adapter.ServiceAdapter#invokeFunction(bririria.action.ActionContext, java.lang.String, java.lang.String, java.util.List)
     */
    public Object invokeFunction(ActionContext context, String serviceAddress, String functionName, List arguments) throws Throwable {
        // create a flash proxy to mediate.
        FlashContext flashContext = getFlashContext(context, serviceAddress, functionName);
        Iterator iter = context.getRequestMessage().getHeaders().iterator();
        while(iter.hasNext()) {
            MessageHeader header = (MessageHeader)iter.next();
            if (header.getName().equals("Credentials")) {
                Map loginInfo = (Map) header.getData();
                if (loginInfo != null) {
                    Object u = loginInfo.get("userid");
                    Object p = loginInfo.get("password");
                    if (u != null)
                        flashContext.username = u.toString();
                    if (p != null)
                        flashContext.password = p.toString();
                }
            }
        }

        // if we have arguments, do the conversion and set up the stuff.
        if (arguments != null) {
            flashContext.args = arguments.toArray();
            flashContext.mappedArgs = processArguments(arguments);
        } else {
            flashContext.args = new Object[0];
            flashContext.mappedArgs = new HashMap();
        }
        
        // invoke the WSDL service.
        FlashProxy fp = new FlashProxy();
        fp.invokeWebService(flashContext);
        return flashContext.returnValue;
    }
    
    /**
     * Processes the method arguments if that is necessary. If the only argument
     * is an ASObject, it is expected that the argument actually represents
     * a key/value set; otherwise an empty map is returned.
     */
    protected Map processArguments(List arguments) {
        Map map = null;
        
        if(arguments.size() == 1 && arguments.get(0) instanceof ASObject)
            map = (Map)arguments.get(0);
        else
            map = new HashMap();
        
        return map;
    }

    /**
     * This would be an optional implementation.
     *
     * @see bririria.adapter.ServiceAdapter#describeService(bririria.action.ActionContext, java.lang.String)
     */
    public ServiceMetadata describeService(ActionContext context, String serviceAddress) {
        return null;
    }
    
    /**
     * @see bririria.adapter.ServiceAdapter#supportsService(bririria.action.ActionContext, java.lang.String, java.lang.String, java.util.List)
     */
    public boolean supportsService(ActionContext context, String serviceAddress, String functionName, List arguments) throws Exception {
        boolean supports = false;
        Iterator iter = serviceCache.iterator();
        while(iter.hasNext()){
            Object cachedServiceKey = iter.next();
            if(cachedServiceKey.equals(createInvocationKey(serviceAddress, functionName, arguments))){
                supports = true;
                break;
            }
        }
        if(!supports) {
            
            FlashContext flashContext = new FlashContext();
            flashContext.address = serviceAddress;
            flashContext.functionName = functionName;
            if(arguments != null) {
                flashContext.args = arguments.toArray();
                flashContext.mappedArgs = processArguments(arguments);
            } 
            try {
                supports = FlashProxy.checkWebServiceExists(flashContext);
            } catch (Exception ex) {
                supports = false;
            } 
            if(supports) {
                cacheService(serviceAddress, functionName, arguments);
            }
        }
        return supports;
    }

}
