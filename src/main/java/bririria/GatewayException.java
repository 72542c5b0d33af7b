package bririria;

/**
 * The GatewayException class is used to wrap Exceptions such that the root exception is remembered but
 * the GatewayException can be thrown as a checked Exception.
 */
public class GatewayException extends Exception {
/**
 * The root exception.
 */
    private Throwable rootCause;

/**
 * Constructor.
 */
    public GatewayException(String msg) {
        super(msg);
    }


/**
 * Constructor.
 */
    public GatewayException(String msg, Throwable cause) {
        this(msg);
        setRootCause(cause);
    }


/**
 * Accessor for the root exception associated with this exception.
 */
    public Throwable getRootCause() {
        return rootCause;
    }

/**
 * Mutator for the root exception associated with this exception.
 */
    public void setRootCause(Throwable t) {
        rootCause = t;
    }

}
