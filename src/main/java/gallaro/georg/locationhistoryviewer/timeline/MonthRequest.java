/*
 * Fetches visits for one calendar month by building a range from its first day to its last.
 */
package gallaro.georg.locationhistoryviewer.timeline;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Map;

import org.threeten.bp.LocalDate;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

public class MonthRequest extends TimelineRequest {

    public String buildMonthUrl(int year, int month) {
        LocalDate date = LocalDate.of(year, month, 1);
        // The last day comes from the month's length with leap years taken into account, so
        // February gives 29 in a leap year and 28 otherwise.
        int daysInMonth = date.withDayOfMonth(date.getMonth().length(date.isLeapYear())).getDayOfMonth();
        return buildUrl(CalendarDay.from(year, month, 1), CalendarDay.from(year, month, daysInMonth));
    }

    public Map<String, Visit> fetchMonth(TimelineFetcher fetcher, int year, int month) {
        return parseVisits(fetcher, buildMonthUrl(year, month));
    }
}
