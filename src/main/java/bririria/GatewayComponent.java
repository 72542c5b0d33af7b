package bririria;

/**
 * The base of the gateway's filters and service adapters.
 */
public class GatewayComponent implements GatewayConstants
{
/**
 * The gateway this component works for.
 */
    protected Gateway gateway;
/**
 * The name of the component.
 */
    protected String name;

    public GatewayComponent() {
    }

    public GatewayComponent(Gateway gateway) {
        this.gateway = gateway;
    }

    public void setGateway(Gateway gateway) {
        this.gateway = gateway;
    }
}
