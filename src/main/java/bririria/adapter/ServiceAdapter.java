package bririria.adapter;

import bririria.GatewayComponent;
import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service adapter is used to invoke a function on the target service.
 */
public abstract class ServiceAdapter extends GatewayComponent {

    /**
     * A list to keep track of service keys that have been previously
     * determined to be supported by this adapter.
     */
    protected List serviceCache = new CopyOnWriteArrayList();

    /**
     * Invoke a function
     *
     * @param context the context for the request being processed
     * @param serviceAddress the address of the service to invoke
     * @param functionName the name of the function that should be invoked
     * @param parameters the parameters that should be passed to the function
     * @return the function invocation result
     * @throws Throwable an exception, either thrown from the target or
     * an internal exception from the adapter itself
     */
    public abstract Object invokeFunction(ActionContext context, String serviceAddress, String functionName, List parameters) throws Throwable;
    
    /**
     * Returns metadata describing a service.
     *
     * @param actionContext the context for the request in which the service
     * was introspected
     * @param serviceAddress the address of the service
     * @return the service metadata, or null if the information is not
     *  available
     */
    public abstract ServiceMetadata describeService(ActionContext actionContext, String serviceAddress);

    /**
     * Determines if the adapter supports a service.
     *
     * @param context the context for the request being processed
     * @param serviceAddress the address of the service
     * @param functionName a function to test
     * @param parameters the parameters for the service
     * @return true if the service is supported
     * @throws Exception if the call fails
     */
    public boolean supportsService(ActionContext context, String serviceAddress, String functionName, List parameters) throws Exception {
        boolean supports = false;
        Iterator iter = serviceCache.iterator();
        while(iter.hasNext()) {
            Object cachedServiceKey = iter.next();
            Object currentKey = createInvocationKey(serviceAddress, functionName, parameters);
            if(currentKey != null && cachedServiceKey.equals(currentKey)){
                supports = true;
                break;
            }
        }
        return supports;
    }

    /**
     * Remembers the invocation key of a service that this adapter supports.
     *
     * @param serviceAddress the service name
     * @param functionName the function name
     * @param parameters the parameters
     */
    protected void cacheService(String serviceAddress, String functionName, List parameters) {
        String key = createInvocationKey(serviceAddress, functionName, parameters);
        if(key != null)
            serviceCache.add(key);
    }
    
    /**
     * Creates a cache key value that will be used to identify a service.
     * The key is formed as follows:
     * <ol>
     *   <li>If the supplied service address is null, return null.</li>
     *   <li>Otherwise append the service address and function name to a 
     *       <code>StringBuffer</code>, which will be the key.</li>
     *   <li>Append the class name of each parameter, or "null" for a null
     *       parameter, to the key.</li>
     * </ol>
     *
     * @param serviceAddress the address of the service
     * @param functionName the name of the function
     * @param parameters the parameter values that will be passed to the service
     * @return the key, or null if the service address is null
     */
    public static String createInvocationKey(String serviceAddress, String functionName, List parameters) {
        if(serviceAddress == null)
            return null;
        
        // String key = address + functionName + Classes of Args
        StringBuffer s = new StringBuffer();
        s.append(serviceAddress);
        if(functionName != null)
            s.append(functionName);
        
        if (parameters != null ) {
            Iterator iter = parameters.iterator();
            while(iter.hasNext()) {
                Object o = iter.next();
                if(o != null)
                    s.append(o.getClass().getName());
                else
                    s.append("null");
            }                        
        }
        return s.toString();
    }
}
