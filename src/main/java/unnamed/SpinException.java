package unnamed;

/**
 * General exception carrying a message.
 */
public class SpinException extends Exception
{

    /**
     * The message is passed to Exception, so getMessage returns it.
     */
    public SpinException(String message)
    {
        super(message);
    }
}
