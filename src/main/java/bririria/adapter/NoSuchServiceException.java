package bririria.adapter;

/**
 * Signals that a requested service is not available.
 */
public class NoSuchServiceException extends RuntimeException
{
    /** Default constructor. */
    public NoSuchServiceException()
    {
    }
    
    /**
     * Creates an exception with the specified message.
     *
     * @param message an exception message
     */
    public NoSuchServiceException(String message)
    {
        super(message);
    }
    
}
