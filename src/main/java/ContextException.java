/**
 * Wraps an exception under a context label and reports it from toString as "context > original".
 */
class ContextException extends Exception 
{
    private String message;

    public ContextException(Exception from, String context)
    {
        message = context + " > " + from.toString();
    }

    public String toString()
    {
        return message;
    }
}
