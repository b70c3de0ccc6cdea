/*
 * Wraps WebView cookie handling so callers need not branch on the platform level: from API 21
 * (LOLLIPOP) CookieManager alone clears and persists cookies, while older levels also go through
 * CookieSyncManager. On those older levels enableCookies must run before clearCookies,
 * startCookieSync or stopCookieSync, because CookieSyncManager.getInstance throws
 * IllegalStateException until createInstance has been called.
 */
package gallaro.georg.locationhistoryviewer.markers;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

// These methods abstract the usage of the deprecated CookieSyncManager, which is only used below API 21.
// From API 21 on, the cookies are handled through the CookieManager alone.
public class CookieHelper {

    @SuppressWarnings("deprecation")
    public static void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("ClearCookies", "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP);
            // Removal runs asynchronously and the null callback gives no completion signal; flush
            // then writes the cookie store to persistent storage.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("ClearCookies", "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            // Below API 21 the removals only reach storage once sync runs.
            cookieSyncMngr.sync();
        }
    }

    @SuppressWarnings("deprecation")
    public static void enableCookies(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager.getInstance().setAcceptCookie(true);
    }

    public static void stopCookieSync() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    public static void startCookieSync() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
    }
}
