/*
 * Holds a start and end timestamp for one stay, ordered by end time and printed as a short
 * localized range of times.
 */
package gallaro.georg.locationhistoryviewer.timeline.model;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeSpan implements Comparable {
    
    public long start; // start time (timestamp)
    public long end; // end time (timestamp)
    
    public TimeSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }

    private String formatTime(long timestamp) {
        return DateFormat
                .getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                .format(new Date(timestamp));
    }
    
    /**
     * Ordering ignores start, so spans ending at the same moment compare as 0 even when equals
     * says they differ.
     */
    public int compareByEnd(TimeSpan span2) {
        return Long.compare(end, span2.end);
    }

    public String startText() {
        return formatTime(start);
    }

    public String endText() {
        return formatTime(end);
    }

    @Override
    public int compareTo(Object o) {
        // Because Comparable is used raw, passing anything other than a TimeSpan throws
        // ClassCastException.
        TimeSpan other = (TimeSpan) o;
        return compareByEnd(other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        TimeSpan timeSpan = (TimeSpan) o;

        if (start != timeSpan.start) return false;

        return end == timeSpan.end;

    }

    @Override
    public int hashCode() {
        // Each 64-bit value is folded to 32 bits by XOR of its halves, as Long.hashCode does, and
        // the two are combined with 31.
        int result = (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Only times of day are shown, so spans on different days can print identically.
        return startText() + " - " + endText();
    }
}
