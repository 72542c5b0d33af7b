package bririria.io;

/**
 * Signals an AMF type marker that can't be read.
 */
public class UnknownTypeException extends Exception
{
    public UnknownTypeException(String msg)
    {
        super(msg);
    }
}
