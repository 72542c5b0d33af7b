/*
 * Lets server-side scripts reach the request's action context through a global variable named
 * "CF", added before the inherited global-scope setup runs. Page-scope setup is passed through
 * unchanged to the parent adapter.
 */
package bririria.adapter.coldfusion;

import bririria.action.ActionContext;
import bririria.adapter.java.SSASAdapter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class CFSSASAdapter extends SSASAdapter 
{

    private CFSSASContext cfContext;
    
    public CFSSASAdapter()
    {
        name = "CF ActionScript Adapter";
    }
    
    protected ScriptableObject initPageScope(ActionContext context, Context cx, ScriptableObject global) 
    {
        return super.initPageScope(context, cx, global);
    }

    /* (non-Javadoc)
     * @see bririria.adapter.java.SSASAdapter#initGlobalScope(bririria.action.ActionContext, org.mozilla.javascript.Context, org.mozilla.javascript.ScriptableObject)
     */
    protected void initGlobalScope(ActionContext context, Context cx, ScriptableObject global) 
    {
        // create the CF scope from the action context.
        Scriptable s = Context.toObject(new CFSSASContext(context), global);
        // Each call wraps its own request's action context, so every global scope gets a "CF"
        // object for that request.
        global.put("CF", global, s);
        super.initGlobalScope(context, cx, global);
    }
}
