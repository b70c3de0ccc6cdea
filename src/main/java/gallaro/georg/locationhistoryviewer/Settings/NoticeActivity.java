/*
 * Shows a screen whose text view displays the notice string resource parsed as HTML, so markup in
 * that string appears as styled text.
 */
package gallaro.georg.locationhistoryviewer.Settings;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import gallaro.georg.locationhistoryviewer.R;

public class NoticeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        final Spanned html;
        // On API 24 and up the flag-taking parse is used; FROM_HTML_MODE_LEGACY makes it behave
        // like the older single-argument call used below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            html = Html.fromHtml(getString(R.string.html_notice), Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            html = Html.fromHtml(getString(R.string.html_notice));
        }
        ((TextView) findViewById(R.id.notice_text)).setText(html);
    }
}
