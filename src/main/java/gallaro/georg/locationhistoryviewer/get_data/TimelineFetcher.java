/*
 * Fetches Google pages with the current user's stored cookies and saves back each cookie the
 * server sets. A request that ends on the accounts site counts as an expired login. fetchPage does
 * the work. fetchContent wraps it for callers that want text and shows a not-logged-in dialog on
 * redirect. fetchTimelineAsync runs it on a new thread and discards the body. Network errors raise
 * at most one dialog at a time, controlled by the static networkErrorShown flag.
 */
package gallaro.georg.locationhistoryviewer.get_data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.markers.UserManager;

public class TimelineFetcher {

    private Activity activity;
    /**
     * Static, so every fetcher shares it. It is set when the error dialog appears and cleared once
     * a connection returns a response, so repeated failures show one dialog until a request gets
     * through.
     */
    public static boolean networkErrorShown = false;

    public TimelineFetcher( Activity currentActivity )
    {
        activity = currentActivity;
    }

    //Fetches and saves user cookies as well as returning page contents
    private String  fetchPage( String address ) throws IOException, NotLoggedInException
    {
        HttpURLConnection httpURLConnection = (HttpURLConnection)
                URI.create( address )
                        .toURL()
                        .openConnection();
        try
        {
            // Request properties must be set before getInputStream, which sends the request;
            // setting them after connecting throws IllegalStateException.
            httpURLConnection.setRequestProperty( "Cookie",
                    UserManager.getCurrentUserCookies( activity ) );
            httpURLConnection.setRequestMethod( "GET" );
            httpURLConnection.setRequestProperty( "Accept", "*/*" );

            InputStream in = new BufferedInputStream(
                    httpURLConnection.getInputStream() );

            networkErrorShown = false;

            // HttpURLConnection follows redirects by default, so getURL is the final address.
            // Ending on accounts.google.com means the stored cookies no longer sign in.
            if (httpURLConnection.getURL().toString().contains( "accounts.google.com" ))
                throw new NotLoggedInException();

            StringBuilder responseString = new StringBuilder();
            String myEncoding =
                    httpURLConnection.getContentEncoding() != null ?
                    httpURLConnection.getContentEncoding() : "UTF-8";
            try(BufferedReader r = new BufferedReader(
                    new InputStreamReader(
                            in, Charset.forName( myEncoding ) ) )) {
                for (int c; (c = r.read()) != -1;)
                {
                    responseString.append( (char) c );
                }
            }

            // Reached only for a real page, never for a login redirect. Each Set-Cookie header
            // carries one cookie, and getHeaderField would give only the last.
            for ( Map.Entry<String, List<String>> header : httpURLConnection.getHeaderFields().entrySet() )
                if ( "Set-Cookie".equalsIgnoreCase( header.getKey() ) )
                    for ( String cookie : header.getValue() )
                        UserManager.setUserCookies( activity, UserManager.getCurrentUserId(activity), cookie );

            return responseString.toString();
        }
        catch ( UnknownHostException e )
        {
            e.printStackTrace();
            showNetworkError();
        }
        finally
        {
            httpURLConnection.disconnect();
        }

        // Reached only after an UnknownHostException, so a missing network gives null, while other
        // IOExceptions propagate to the caller.
        return null;
    }

    /**
     * Returns the page body, or "" on any exception. When the host cannot be resolved it returns
     * null, passed through from fetchPage.
     */
    public String fetchContent( String url )
    {
        try
        {
            return fetchPage( url );
        }
        catch ( NotLoggedInException e )
        {
            e.printStackTrace();
            UserManager.showNotLoggedInDialog( activity );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Runs off the main thread, where Android refuses network calls. The body is dropped, so the
     * call only refreshes saved cookies and brings up login or network problems.
     */
    public void fetchTimelineAsync() {
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    fetchPage( "https://www.google.com/maps/timeline?pb=!1m2!2m1!1s2017-02" );
                } catch ( NotLoggedInException e ) {
                    e.printStackTrace();
                    UserManager.showNotLoggedInDialog( activity );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        } ).start();
    }

    public Activity getActivity() { return activity; }

    /**
     * May be called from a background thread, so the dialog is built here but shown through
     * runOnUiThread. Later calls do nothing until a successful fetch clears the flag.
     */
    public void showNetworkError()
    {
        if ( networkErrorShown )
            return;

        networkErrorShown = true;
        final AlertDialog.Builder builder =
                new AlertDialog.Builder( activity ).setTitle(
                        R.string.inet_error_dialog_title )
                        .setMessage(
                                R.string.inet_error_dialog_message )
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void
                                    onClick( DialogInterface
                                                     dialog,
                                             int which )
                                    {
                                        dialog.dismiss();
                                    }
                                } );

        activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                builder.show();
            }
        } );
    }
}
