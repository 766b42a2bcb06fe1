/**
 * This exception carries a status code.
 *
 */

public final class StatusException extends Exception
{
    /**
     * Status value given at construction; the exception carries no message.
     */
    public int code;

    public StatusException( int status )
    {
        code = status;
    }

} /* end of class StatusException */
