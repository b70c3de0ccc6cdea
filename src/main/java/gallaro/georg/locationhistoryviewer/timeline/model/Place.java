/*
 * Holds a place id with a title and subtitle that stay null unless details were returned.
 */
package gallaro.georg.locationhistoryviewer.timeline.model;

public class Place {
    public String placeId; // the placeId
    public String title;
    public String subtitle;

    public Place(String placeId) {
        this.placeId = placeId;
    }
}
