package bririria.io;

import bririria.GatewayException;

/**
 * Signals a request that holds no AMF message.
 */
public class NotAMFException extends GatewayException
{
    public NotAMFException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
