package bririria.filter;

import bririria.Gateway;
import bririria.GatewayComponent;
import bririria.action.ActionContext;

/**
 * A link of the gateway's filter chain. Each filter does its part and hands
 * the context on to the next.
 */
public abstract class GatewayFilter extends GatewayComponent
{
    protected GatewayFilter next;

    public GatewayFilter(Gateway gw)
    {
        super(gw);
    }

    public void setNext(GatewayFilter next)
    {
        this.next = next;
    }

    public abstract ActionContext invoke(ActionContext context) throws Throwable;
}
