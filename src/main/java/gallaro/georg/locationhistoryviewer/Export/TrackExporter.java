package gallaro.georg.locationhistoryviewer.Export;

import android.app.ProgressDialog;
import android.util.Log;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CancellationException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.threeten.bp.LocalDate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.DayRequest;
import gallaro.georg.locationhistoryviewer.timeline.PlaceRequest;
import gallaro.georg.locationhistoryviewer.timeline.RangeRequest;
import gallaro.georg.locationhistoryviewer.timeline.model.Place;
import gallaro.georg.locationhistoryviewer.timeline.model.TimeSpan;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;
import gallaro.georg.locationhistoryviewer.timeline.model.LocationPoint;
import gallaro.georg.locationhistoryviewer.markers.MapUtils;

/**
 * Exports the timeline data to other filetypes
 */
public class TrackExporter {
    private TimelineFetcher source; //source for the timeline data.

    //internal cache of place details
    private Map<String, Place> placeCache = new HashMap<>();

    /**
     * Create a track exporter from a timeline source.
     * @param src The timeline source to get the data from.
     */
    public TrackExporter(TimelineFetcher src){
        this.source = src;
    }

    /**
     * Class to collect the data that needs to be exported.
     */
    private class TrackData{
        final List<LocationPoint> points;
        final List<Visit> waypoints;

        TrackData(){
            this(null, null);
        }

        TrackData(List<LocationPoint> points, List<Visit> waypoints){
            // Null lists are replaced with empty mutable ones because collectTrack appends to them
            // and the builders iterate them without null checks.
            this.points = points == null ? new ArrayList<>() : points;
            this.waypoints = waypoints == null ? new ArrayList<>() : waypoints;
        }
    }

    /**
     * Implemented export formats.
     */
    enum ExportFormat {
        KML,
        GPX
    }

    /** convert the track data to a KML XML document */
    private String buildKml(TrackData data, String title) throws ParserConfigurationException, TransformerException{
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element kml = doc.createElement("kml");
        // The builder is not namespace-aware, so namespaces are declared as plain attributes.
        // Element names like "gx:Track" rely on the xmlns:gx declaration here.
        kml.setAttribute("xmlns", "http://www.opengis.net/kml/2.2");
        kml.setAttribute("xmlns:gx", "http://www.google.com/kml/ext/2.2");
        doc.appendChild(kml);

        Element document = doc.createElement("Document");
        kml.appendChild(document);

        Element name = doc.createElement("name");
        name.appendChild( doc.createTextNode(title) );
        document.appendChild(name);

        //Add waypoint symbol
        Element waypoint = doc.createElement("Style");
        waypoint.setAttribute("id", "waypoint");

        Element iconStyle = doc.createElement("IconStyle");

        Element icon = doc.createElement("Icon");
        Element href = doc.createElement("href");
        href.appendChild(doc.createTextNode("http://maps.google.com/mapfiles/kml/pal4/icon61.png"));
        icon.appendChild(href);

        iconStyle.appendChild(icon);
        waypoint.appendChild(iconStyle);

        document.appendChild(waypoint);

        // and track style
        Element multiTrack = doc.createElement("Style");
        multiTrack.setAttribute("id", "multiTrack");

        Element iconStyle2 = doc.createElement("IconStyle");
        Element icon2 = doc.createElement("Icon");
        Element href2 = doc.createElement("href");
        href2.appendChild(doc.createTextNode("http://earth.google.com/images/kml-icons/track-directional/track-0.png"));
        icon2.appendChild(href2);
        iconStyle2.appendChild(icon2);
        Element line = doc.createElement("LineStyle");
        Element color = doc.createElement("color");
        // KML colors are aabbggrr hex, so the first byte (99) is the alpha.
        color.appendChild(doc.createTextNode("99ffac59"));
        Element width = doc.createElement("width");
        width.appendChild(doc.createTextNode("6"));
        line.appendChild(color);
        line.appendChild(width);

        multiTrack.appendChild(iconStyle2);
        multiTrack.appendChild(line);

        document.appendChild(multiTrack);

        // new folder for all the waypoints
        Element pointfolder = doc.createElement("Folder");
        Element foldername = doc.createElement("name");
        foldername.appendChild(doc.createTextNode("Places"));
        pointfolder.appendChild(foldername);
        Element pointvisibility = doc.createElement("visibility");
        pointvisibility.appendChild(doc.createTextNode("0"));
        pointfolder.appendChild(pointvisibility);
        // The folder is attached before it is filled; the placemarks appended later in the loop
        // still end up inside it in the output.
        document.appendChild(pointfolder);


        // The track placemark follows the Places folder in the output, whatever order the loop
        // below adds placemarks in.
        document.appendChild( buildTrackPlacemark(data.points, doc) );

        //place keys already added for each time span
        Map<TimeSpan, List<String>> placeTracks = new HashMap<>();
        //add each waypoint visit
        for(Visit v : data.waypoints){
            for(TimeSpan when : v.getSpans()){
                //skip a place that was already added for this span
                if(placeTracks.containsKey(when)) {
                    List<String> curPlaces = placeTracks.get(when);
                    // A place is added once per time span, however many visits carry that span.
                    // The same place in a different span still gets its own placemark. Matching
                    // depends on how TimeSpan defines equality.
                    if (curPlaces.contains(v.placeKey)) continue;
                    curPlaces.add(v.placeKey);
                } else {
                    placeTracks.put(when, new ArrayList<>(Collections.singletonList(v.placeKey)));
                }

                // add the placemark for the location
                pointfolder.appendChild( buildPlacemark(v, when, doc) );
            }
        }

        // A default Transformer copies the DOM as is, without indentation.
        Transformer transf = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(doc);
        StringWriter sw = new StringWriter();
        StreamResult res = new StreamResult(sw);
        transf.transform(source, res);
        return sw.toString();
    }

    /** Build the placemark containing the track */
    private Element buildTrackPlacemark(List<LocationPoint> locations, Document doc){
        Element Track = doc.createElement("Placemark");

        Element rootTrackname = doc.createElement("name");
        rootTrackname.appendChild(doc.createTextNode("Track"));
        Track.appendChild(rootTrackname);

        Element GTrack = doc.createElement("gx:Track");

        Element style = doc.createElement("styleUrl");
        style.appendChild(doc.createTextNode("#multiTrack"));
        Track.appendChild(style);
        Element altitude = doc.createElement("altitudeMode");
        altitude.appendChild(doc.createTextNode("clampToGround"));
        GTrack.appendChild(altitude);

        for(LocationPoint point : locations){
            Element when = doc.createElement("when");
            // gx:Track expects when and gx:coord in matching order. Each when is added right
            // before its coordinate so the two stay paired.
            when.appendChild(doc.createTextNode( MapUtils.formatUtcTimestamp(point.timestamp)));
            GTrack.appendChild(when);
            Element coord = doc.createElement("gx:coord");
            // gx:coord is "longitude latitude" separated by a space, while Point coordinates below
            // use "longitude,latitude".
            coord.appendChild(doc.createTextNode(point.location.longitude+" "+point.location.latitude));
            GTrack.appendChild(coord);
        }

        Track.appendChild(GTrack);

        return Track;
    }

    /** Build the placemark for a visit with all information and timespan */
    private Element buildPlacemark(Visit place, TimeSpan when, Document doc){
        Place p = resolvePlace(place.placeKey);
        Element point = doc.createElement("Placemark");
        Element ui_stylemark = doc.createElement("styleUrl");
        ui_stylemark.appendChild(doc.createTextNode("#waypoint"));
        point.appendChild(ui_stylemark);

        //point
        Element pointElement = doc.createElement("Point");
        Element coords = doc.createElement("coordinates");
        coords.appendChild( doc.createTextNode(place.location.longitude+","+place.location.latitude));
        pointElement.appendChild(coords);
        point.appendChild(pointElement);

        Element timespan = doc.createElement("TimeSpan");
        Element begin = doc.createElement("begin");
        begin.appendChild(doc.createTextNode( MapUtils.formatUtcTimestamp(when.start)));
        Element end = doc.createElement("end");
        end.appendChild(doc.createTextNode( MapUtils.formatUtcTimestamp(when.end)));

        timespan.appendChild(begin);
        timespan.appendChild(end);

        point.appendChild(timespan);

        String name = "", description="";
        // Without a title the name is just the visit date and the description starts with the
        // subtitle or time.
        if( p.title != null){
            name +=  p.title + " ";
            description += p.title +"\n";
        }

        name += MapUtils.formatDisplayDate(place.day);
        Element n = doc.createElement("name");
        n.appendChild( doc.createTextNode(name) );
        point.appendChild(n);

        if( p.subtitle != null){
            description += p.subtitle +"\n";
        }

        //                              more than 24 hours in milliseconds
        if( (when.end - when.start) > 86400000L ){
            description += MapUtils.formatLongDate(when.start) + " " + when.startText() + " - " +
                    MapUtils.formatLongDate(when.end) + " " + when.endText() + "\n";
        } else {
            description += MapUtils.formatDisplayDate(place.day) + " " + when + "\n";
        }

        description += MapUtils.formatCoordinates(place.location);
        Element d = doc.createElement("description");
        d.appendChild(doc.createTextNode(description));
        point.appendChild(d);

        return point;
    }

    /** Collect the trackdata from a Timeline source */
    private TrackData collectTrack(CalendarDay begin, CalendarDay end, boolean useLocations, boolean useRaw, ProgressDialog pd){
        // Starts with empty lists so an empty range still exports a valid document with no points.
        TrackData data = new TrackData();

        //read the visits and points day by day
        if( useLocations ) {
            LocalDate day = begin.getDate();
            LocalDate lastDay = end.getDate();


            DayRequest dayRequest = new DayRequest();
            // This counts days inclusively: the same start and end day gives 1, and a range whose
            // end is two days after its start gives 3.
            int total = (int) ((MapUtils.localDateToMillis(lastDay) - MapUtils.localDateToMillis(day)) / 86400000L) +1;
            //UI setup
            if(pd != null) {
                pd.setProgressNumberFormat("Day %1d/%2d");
                pd.setMax( total );
            }

            //get a day at a time
            do{
                Collection<LocationPoint> p;

                //get the points for the day
                if( !useRaw ){
                    //get places for the timeline
                    Map<String, Visit> found = dayRequest.fetchDay(source, day.getYear(), day.getMonth().getValue(), day.getDayOfMonth());
                    // Visits are collected per day, so a place seen on several days appears
                    // several times. GPX removes these by place key and KML by span.
                    if (found != null) data.waypoints.addAll(found.values());

                    //get points for drawing the track
                    SortedMap<Long, LocationPoint> pts = dayRequest.fetchPoints(source, day.getYear(), day.getMonth().getValue(), day.getDayOfMonth());
                    if(pts!=null) data.points.addAll(pts.values());
                    p = null;
                } else {
                    p = dayRequest.fetchPointList(source, day.getYear(), day.getMonth().getValue(), day.getDayOfMonth());
                }

                //if found add to data
                if(p != null) data.points.addAll(p);

                if(pd != null) {
                    //cancel if needed
                    if(!pd.isShowing()) throw new CancellationException();

                    //update UI
                    pd.incrementProgressBy(1);
                }

                //next day
                day = day.plusDays(1);
            } while(lastDay.compareTo(day) >= 0);

        } else {
            //all we need are the waypoints, not the track
            Map<String, Visit> found = new RangeRequest().fetchRange(source, begin, end);

            //if found add to data
            if(found != null) data.waypoints.addAll(found.values());
        }

        return data;
    }

    /** Convert the placekey to a Place, looking in the cache or if that fails ask the source */
    private Place resolvePlace(String placeKey){
        Place p;

        // A reader is created on every call, even when the cache already holds the place.
        PlaceRequest placeRequest = new PlaceRequest();

        // containsKey is used, not a null check, so a null result from fetchPlace is cached and
        // never requested again. The cache lives as long as this exporter, across exports.
        if (!placeCache.containsKey(placeKey)) {
            p = placeRequest.fetchPlace(source, placeKey);
            placeCache.put(placeKey, p);
        } else {
            p = placeCache.get(placeKey);
        }

        return p;
    }

    /** Convert the trackdata to a GPX XML document */
    private String buildGpx(TrackData data, String title) throws ParserConfigurationException, TransformerException{
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element gpx = doc.createElement("gpx");
        gpx.setAttribute("version", "1.0");
        doc.appendChild(gpx);

        Element name = doc.createElement("name");
        // The serializer escapes & and < in text itself.
        name.appendChild(doc.createTextNode(title));
        gpx.appendChild(name);

        //Add a waypoint for every unique location
        Set<String> foundLocations = new HashSet<>();
        for( Visit visit : data.waypoints ){
            //only process unique visits
            if( !foundLocations.add(visit.placeKey) ) continue;

            Place place = resolvePlace(visit.placeKey);

            Element point = doc.createElement("wpt");
            point.setAttribute("lat", Double.toString(visit.location.latitude));
            point.setAttribute("lon", Double.toString(visit.location.longitude));

            if( place.title != null ){
                Element pointname = doc.createElement("name");
                pointname.appendChild(doc.createTextNode(place.title));
                point.appendChild(pointname);
            }
            gpx.appendChild(point);
        }

        Element rootTrack = doc.createElement("trk"); //the root wrapper
        gpx.appendChild(rootTrack);

        Element trackseq = doc.createElement("trkseg"); //the individual line elements
        rootTrack.appendChild(trackseq);
        for( LocationPoint loc : data.points ){
            Element point = doc.createElement("trkpt");
            point.setAttribute("lat", Double.toString(loc.location.latitude));
            point.setAttribute("lon", Double.toString(loc.location.longitude));

            Element time = doc.createElement("time");
            time.appendChild(doc.createTextNode(MapUtils.formatUtcTimestamp(loc.timestamp)));
            point.appendChild(time);
            trackseq.appendChild(point);
        }

        Transformer transf = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(doc);
        StringWriter sw = new StringWriter();
        StreamResult res = new StreamResult(sw);
        transf.transform(source, res);
        return sw.toString();
    }


    /**
     *
     * @param start The date to start the export at
     * @param end The date to end the export at
     * @param useLocations If true the visits and track points are loaded day by day,
     *                     else only the visits of the whole range are loaded
     * @param useRaw If true only the raw location points are loaded for each day
     * @param title The title the exported document should have
     * @param format The format to export the track or visits to
     * @param pd If not null the progress and cancellation of loading the tracks from the database
     *           is reported to this dialog.
     * @return The exported track data in the format requested.
     */
    public String exportTrack(CalendarDay start, CalendarDay end,
                              boolean useLocations, boolean useRaw, String title, ExportFormat format, ProgressDialog pd){

        //get the data from the database
        TrackData data = collectTrack(start, end, useLocations, useRaw, pd);

        // Stays empty only for a format without a builder. A failure while building the document
        // reaches the caller.
        String formatted = "";

        //convert the data to the requested format
        try {
            // A null format throws inside the try and ends up in the catch below as well.
            switch (format) {
                case KML:
                    formatted = buildKml(data, title);
                    break;

                case GPX:
                    formatted = buildGpx(data, title);
                    break;
            }
        } catch( Exception e){
            //dismiss the dialog before the failure reaches the caller
            if(pd != null) pd.cancel();
            throw new IllegalStateException("The export failed.", e);
        }
        Log.d("Export", "Success!");

        //dismiss the dialog if needed.
        if(pd != null) pd.cancel();

        return formatted;
    }
}
