package gallaro.georg.locationhistoryviewer.get_data;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.markers.CookieHelper;
import gallaro.georg.locationhistoryviewer.markers.UserManager;

public class GoogleLoginActivity extends Activity
{
    private WebView         webView;
    private ProgressBar     progressBar;
    private TextView        addressBar;
    private boolean         loginComplete = false;
    private View            webContainer;

    /**
     * Stores the captured cookie string as a user under the default name and closes with
     * RESULT_OK. The flag is set before finish so that page starts arriving during shutdown cannot
     * save a second user.
     */
    private void saveCookieAndFinish( String cookie )
    {
        UserManager.addUser( this,
                                    getString( R.string.login_user_default ),
                                    cookie );
        Toast.makeText( this, R.string.login_user_name_toast,
                Toast.LENGTH_LONG ).show();
        setResult( RESULT_OK );
        loginComplete = true;
        finish();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_google_login );

        // Cookies are enabled before the sign-in page loads so that the session cookies it sets
        // are kept for reading afterwards.
        CookieHelper.enableCookies( this );

        webContainer =          findViewById( R.id.web_container );
        progressBar =           (ProgressBar) findViewById( R.id.progress_bar );
        addressBar =            (TextView) findViewById( R.id.address_bar );
        webView =               (WebView) findViewById( R.id.webview );

        webView.getSettings()
               .setJavaScriptEnabled( true );
        webView.loadUrl( "https://accounts.google.com/" );

        // Progress runs from 0 to 100. At 100 the bar is reset to 0, so it sits empty between
        // loads instead of staying full.
        webView.setWebChromeClient( new WebChromeClient() {
            public void onProgressChanged( WebView view, int progress )
            {
                super.onProgressChanged( view, progress );
                progressBar.setProgress( progress );
                if ( progress == 100 )
                    progressBar.setProgress( 0 );
            }
        } );

        webView.setWebViewClient( new WebViewClient() {
            public void onPageStarted( WebView view, String url,
                                       Bitmap favicon )
            {
                // Leaving the accounts site means the login went through
                if ( !url.startsWith( "https://accounts.google." +
                                "com" ) && !url.equals( "" ) &&
                     !loginComplete )
                {
                    String cookieString =
                            CookieManager.getInstance()
                                    .getCookie(
                                            "https://www.google.com" );

                    saveCookieAndFinish( cookieString );
                    // After saving, the WebView cookie store is cleared and sync stopped, so a
                    // later login starts without the old session.
                    CookieHelper.clearCookies();
                    CookieHelper.stopCookieSync();
                    // An empty URL is excluded by the check above, so this load does not run the
                    // capture again. The container is hidden while the activity closes.
                    view.loadUrl("");
                    webContainer.setVisibility( View.INVISIBLE );
                }
                // Runs for every page start, so the address bar follows each step of the sign-in
                // redirects.
                addressBar.setText( url );
                super.onPageStarted( view, url, favicon );
            }
        } );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cookie sync runs only while the login page is in use. onResume starts it again.
        CookieHelper.stopCookieSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        CookieHelper.startCookieSync();
    }
}
