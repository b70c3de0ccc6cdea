/*
 * Checks that PlaceRequest.fetchPlace, run through a TimelineFetcher built on a Robolectric
 * activity after AppDriver has started its server and signed in, returns a Place with title and
 * subtitle when the place has details, a Place with only its id when it has none, and null for an
 * unknown or null id.
 */
package gallaro.georg.locationhistoryviewer.timeline;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gallaro.georg.locationhistoryviewer.AppDriver;
import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.Place;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaceRequestTest {

    @Test
    public void placesWithAndWithoutDetails() {
        AppDriver.server();
        AppDriver.signIn("Alice", AppDriver.ALICE);
        TimelineFetcher fetcher = new TimelineFetcher(Robolectric.buildActivity(Activity.class).get());
        PlaceRequest request = new PlaceRequest();

        Place home = request.fetchPlace(fetcher, "0x476d079f8c9e1f3b:0x1");
        assertEquals("0x476d079f8c9e1f3b:0x1", home.placeId);
        assertEquals("Mariahilfer Straße 120", home.title);
        assertEquals("Mariahilfer Straße 120, 1070 Wien", home.subtitle);

        Place walk = request.fetchPlace(fetcher, "0x476d06f2a1b3c5d7:0x3");
        assertEquals("0x476d06f2a1b3c5d7:0x3", walk.placeId);
        // A known place without details still yields a Place, with null rather than empty title
        // and subtitle.
        assertNull(walk.title);
        assertNull(walk.subtitle);

        assertNull(request.fetchPlace(fetcher, "0x1:0xunknown"));
        assertNull(request.fetchPlace(fetcher, null));
    }
}
