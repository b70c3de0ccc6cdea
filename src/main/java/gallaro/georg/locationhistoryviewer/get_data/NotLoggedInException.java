/*
 * Checked exception raised when a request ends on the Google sign-in page.
 */
package gallaro.georg.locationhistoryviewer.get_data;

public class NotLoggedInException extends Exception
{
    public NotLoggedInException()
    {
        super("User not logged in.");
    }
}
