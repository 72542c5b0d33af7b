package bririria.adapter.coldfusion;

import coldfusion.flash.FlashContext;
import coldfusion.flash.FlashProxy;
import coldfusion.runtime.TemplateProxy;

import bririria.action.ActionContext;
import bririria.action.ArgumentMetadata;
import bririria.action.FunctionMetadata;
import bririria.action.ServiceMetadata;
import bririria.action.message.MessageHeader;
import bririria.debug.DebugContext;
import bririria.util.RB;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An adapter for invoking methods on ColdFusion components (CFCs).
 */
public class CFCAdapter extends ColdFusionAdapter {
    
    /** Constructor. */
    public CFCAdapter()
    {
        super();
        name = "CFC Adapter";
    }

    /**
     * Invokes a method on the service providing the specified arguments. The
     * <code>address</code> and <code>method</code> specify the CFC and the 
     * function within it.
     *
     * @see bririria.adapter.ServiceAdapter#invokeFunction(bririria.action.ActionContext, java.lang.String, java.lang.String, java.util.List)
     */
    public Object invokeFunction(ActionContext context, String address, String method, List args) throws Throwable {
        DebugContext debugContext = context.getDebugContext();
        
        gateway.getLogger().logDebug(RB.getString(this, "CFCAdapter.invoke", address));

        // create a flash proxy to mediate.
        FlashContext flashContext = getFlashContext(context, address, method);
        if(flashContext != null)
        {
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

            // pass any arguments.
            if(args != null)
            {
                flashContext.mappedArgs = processArguments(args);
                flashContext.args = args.toArray();
            }
            
            // mark the invocation as an include in the servlet request.
            String calledPage = FlashProxy.convertComponentAddress(flashContext);
            flashContext.request.setAttribute(INC_CONTEXT_PATH, flashContext.contextPath);
            flashContext.request.setAttribute(INC_SERVLET_PATH, calledPage);
            flashContext.request.setAttribute(INC_REQUEST_URI, flashContext.contextPath + calledPage);
            
            // invoke the component.
            try 
            {
                FlashProxy fp = new FlashProxy();
                fp.invokeComponent(flashContext);
            }
            catch(RuntimeException ex)
            {
                if(ex instanceof TemplateProxy.InvalidMethodNameException)
                    throw new Exception(RB.getString(this, "CFAdapter.noSuchMethod", address, method));
                throw ex;
            }
            finally
            {
                processDebugEvents(debugContext, flashContext);
            }

            if(flashContext.returnValue != null)
                gateway.getLogger().logDebug(RB.getString(this, "CFCAdapter.return", flashContext.returnValue.toString(), flashContext.returnValue.getClass().getName()));

            else
                gateway.getLogger().logDebug(RB.getString(this, "CFCAdapter.returnNull"));

            // handle result formatting.
            testPageable(flashContext);
            checkURLReWrite(flashContext, context);

            return flashContext.returnValue;
        }
        else
            return null;
    }

    /**
     * Test for the precense of the specified service.
     *
     * @param context the context in which the action is being processed
     * @param serviceAddress the address of the service to test
     * @param functionName a function to test
     * @param parameters the parameters for the service
     * @return true if the service is supported
     * @throws Exception if the call fails
     */
    public boolean supportsService(ActionContext context, String serviceAddress, String functionName, List parameters) throws Exception {
        boolean supports = false;
        Iterator iter = serviceCache.iterator();
        while(iter.hasNext()){
            Object cachedServiceKey = iter.next();
            if(cachedServiceKey.equals(createInvocationKey(serviceAddress, functionName, parameters))){
                supports = true;
                break;
            }
        }
        if(!supports) {
            try {
                if(isLegalService(serviceAddress)) {
                    FlashContext fc = getFlashContext(context, serviceAddress, functionName);
                    if(FlashProxy.checkComponentExists(fc))
                        supports = true;
                }
            } catch (Throwable t) {
                // any failure means the service is not supported.
            }
            if(supports) {
                cacheService(serviceAddress, functionName, parameters);
            }
        }
        return supports;
    }

    /**
     * Loads metadata for a ColdFusion component.
     *
     * @see bririria.adapter.ServiceAdapter#describeService(bririria.action.ActionContext, java.lang.String)
     */
    public ServiceMetadata describeService(ActionContext actionContext, String serviceAddress) {
        ServiceMetadata sm = null;

        try {
            FlashContext fc = getFlashContext(actionContext, serviceAddress, null);
            Object o = FlashProxy.getComponentMetdata(fc);
            sm = processMetadata(serviceAddress, o);
         } catch (Throwable t) {
            // eat the Exception and return null.
        }
        return sm; 
    }
    
    /**
     * Converts the component metadata returned from ColdFusion into a
     * ServiceMetadata holding the remote functions and their arguments.
     */
    private ServiceMetadata processMetadata(String serviceAddress, Object metadata) {
        ServiceMetadata sm = new ServiceMetadata(serviceAddress);
        
        if(metadata == null || ! (metadata instanceof Map))
            return sm;
        
        // From the server we expect a Map holding an array of functions
        // under the key "FUNCTIONS".
        Map md = (Map)metadata;
        if(md.get("FUNCTIONS") == null || ! md.get("FUNCTIONS").getClass().isArray())
            return sm;

        // an array of functions. For each function, get the function name and the 
        // remote access right.
        Object[] fncts = (Object[])md.get("FUNCTIONS");
        for(int i = 0; i < fncts.length; i++) {
            Object f = fncts[i];
            if(f != null && f instanceof Map) {
                Map func = (Map)f;
                String access = (String)func.get("ACCESS");
                if(access == null || ! access.equalsIgnoreCase("REMOTE"))
                    continue;
                
                // determine the function name. returnType defaults to "Object".
                Object fname = func.get("NAME");
                if(fname != null) {
                    FunctionMetadata fm = new FunctionMetadata(fname.toString());
                    fm.setDescription(func.get("DESCRIPTION"));
                    fm.setReturns(func.get("RETURNTYPE") != null ? func.get("RETURNTYPE") : "Object");

                    // Arguments.
                    if(func.get("PARAMETERS") != null && func.get("PARAMETERS").getClass().isArray()) {

                        // get the array of parameters from the array.
                        Object[] params = (Object[])func.get("PARAMETERS");
                        for(int j = 0; j < params.length; j++) {
                            Object p = params[j];
                            if(p != null && p instanceof Map) {
                                // get each key from the map that represents the Argument.
                                Map param = (Map)p;
                                Object pname = param.get("NAME");
                                if(pname != null) {
                                    ArgumentMetadata am = new ArgumentMetadata(pname.toString());
                                    am.setDescription(param.get("DESCRIPTION"));
                                    am.setType(param.get("TYPE") != null ? param.get("TYPE") : "Object");
                                    am.setRequired(param.get("REQUIRED"));
                                    fm.addArgument(am);
                                }
                            }
                        } // for all parameters.
                    }
                    sm.addFunction(fm);
                }
            }
        } // for all functions.
        
        return sm;
    }
}
