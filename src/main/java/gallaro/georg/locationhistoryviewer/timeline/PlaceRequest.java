/*
 * Looks up a single place by its key. buildPlaceUrl encodes the key into a query for a separate
 * place endpoint, and fetchPlace reads the id from the reply, plus the title and subtitle when a
 * detail array is present. The reply goes through the same single-entry cache as the visit
 * queries.
 */
package gallaro.georg.locationhistoryviewer.timeline;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.Place;

public class PlaceRequest extends TimelineRequest {

    public String buildPlaceUrl(String placeKey, boolean includeDetails) {
        // The key is URI-encoded so reserved characters cannot break the query, and includeDetails
        // sets the trailing flag to 1 or 0.
        String placeRequest = "!1m1!2s" + Uri.encode(placeKey) + "!2b0!3m0!4b" + (includeDetails ? "1" : "0");
        // The language parameter comes from the device's default locale, for example en.
        return "https://www.google.com/maps/timeline/_rpc/pl?pb=" + placeRequest + "&hl=" + Locale.getDefault().getLanguage();
    }

    public Place fetchPlace(TimelineFetcher fetcher, String placeKey) {
        // A null key returns null without any request being made.
        if(placeKey == null)
            return null;
        String url = buildPlaceUrl(placeKey, false);
        try {
            JSONArray root = getArray(fetcher, url);
            if(root == null)
                return null;
            // The id is at [0][0][0][1]. A one-element entry has no detail array, so it returns a
            // Place with only the id set.
            JSONArray element = root.getJSONArray(0).getJSONArray(0);
            Place place = new Place(element.getJSONArray(0).getString(1));
            if(element.length() == 1)
                return place;
            JSONArray details = element.getJSONArray(1);
            if(details == null)
                return null;
            place.title = details.getString(2);
            place.subtitle = details.getString(3);
            return place;
        } catch (JSONException e) {
            e.printStackTrace();
            handleError(fetcher.getActivity(), e);
            return null;
        }
    }
}
