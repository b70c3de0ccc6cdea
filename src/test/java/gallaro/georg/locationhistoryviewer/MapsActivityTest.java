/*
 * Checks that launching MapsActivity with the package's launch intent, as a launcher tap would,
 * shows today's full date in the floating date bar.
 */
package gallaro.georg.locationhistoryviewer;

import android.content.Intent;
import android.widget.Button;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gallaro.georg.locationhistoryviewer.markers.PartialDate;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void startShowsTodayInTheDateBar() {
        // The launch intent comes from the package manager, so the test depends on the manifest
        // naming MapsActivity as the launcher activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, launch).setup().get();
        Button dateBar = activity.findViewById(R.id.floating_bar_date_text);
        // The expected text is built with PartialDate's own formatting, so the test pins the
        // precision (a full day) rather than the exact format.
        assertEquals(new PartialDate(CalendarDay.today()).toString(), dateBar.getText().toString());
    }
}
