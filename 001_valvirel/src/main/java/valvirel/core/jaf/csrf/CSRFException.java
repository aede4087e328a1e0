/*
 * Checked exception that carries only a message, for failed CSRF checks.
 */
package valvirel.core.jaf.csrf;

/**
 * The CSRF tokens of a request failed verification.
 */
public class CSRFException extends Exception
{
    public CSRFException(String message)
    {
        super(message);
    }
}
