package bririria.adapter.coldfusion;

import bririria.action.ActionContext;

/**
 * The object that server-side scripts see as "CF": it holds the context of
 * the request.
 */
public class CFSSASContext
{
    private ActionContext context;

    public CFSSASContext(ActionContext context)
    {
        this.context = context;
    }

    public ActionContext getContext()
    {
        return context;
    }
}
