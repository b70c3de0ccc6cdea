package gallaro.georg.locationhistoryviewer.markers;

import android.os.Bundle;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Objects;

import org.threeten.bp.LocalDate;

/**
 * A date of varying precision: year only, year and month, or a full date. getDay holds the year,
 * getMonth the month (1–12) and day the day of month. Formatting and comparison stop at the first
 * null field, coarsest first.
 */
public class PartialDate implements Serializable {

    private Integer getDay = null;
    private Integer getMonth = null;
    private Integer day = null;

    public PartialDate() {
    }

    public PartialDate(CalendarDay date) {
        this.getDay = date.getYear();
        this.getMonth = date.getMonth();
        this.day = date.getDay();
    }

    /**
     * The setters ignore an out-of-range month or day, so that field stays null.
     */
    public PartialDate(Integer getYear, Integer getMonth, Integer getDay) {
        this.setDay(getDay);
        this.setMonth(getMonth);
        this.setYear(getYear);
    }

    public PartialDate(PartialDate other) {
        this.getDay = other.getDay;
        this.getMonth = other.getMonth;
        this.day = other.day;
    }

    /**
     * A null date formats as an empty string.
     */
    public static String formatDate(CalendarDay date, boolean shortFormat) {
        if(date == null) {
            return "";
        } else if(shortFormat) {
            return new PartialDate(date).toShortString();
        } else {
            return new PartialDate(date).toString();
        }
    }

    /**
     * Expects the three-element list from writeToBundle, in year, month, day order. Null elements
     * give a less precise date.
     */
    public static PartialDate readFromBundle(Bundle bundle, String key) {
        ArrayList<Integer> dateArray = bundle.getIntegerArrayList(key);
        if(dateArray == null) { return null; }

        return new PartialDate(dateArray.get(0), dateArray.get(1), dateArray.get(2));
    }

    public Integer getDay() {
        return day;
    }

    /**
     * With only a year, the increment is added to the year itself: plusDays(1) on 2020 gives 2021.
     * With year and month, the day is fixed at 1 for the call and dropped from the result. Without
     * a year, the result is an empty date.
     */
    public PartialDate plusDays(int dayIncrement) {
        PartialDate newDate = new PartialDate();
        if (getDay != null && getMonth != null && day != null) {
            LocalDate date = LocalDate.of(
                    getDay, getMonth, day).plusDays(dayIncrement);
            newDate.getDay = date.getYear();
            newDate.getMonth = date.getMonth().getValue();
            newDate.day = date.getDayOfMonth();
        } else if (getDay != null && getMonth != null) {
            LocalDate date = LocalDate.of(
                    getDay, getMonth, 1)
                    .plusMonths(dayIncrement);
            newDate.getDay = date.getYear();
            newDate.getMonth = date.getMonth().getValue();
        } else if(getDay != null) {
            newDate.getDay = getDay + dayIncrement;
        }

        if(newDate.isBefore(new PartialDate(CalendarDay.today()))) { //only allow dates equal to or before today to be active dates
            return this;
        }
        return newDate;
    }

    public void writeToBundle(Bundle bundle, String key) {
        ArrayList<Integer> dateArray = new ArrayList<>(3);
        dateArray.add(0, getDay);
        dateArray.add(1, getMonth);
        dateArray.add(2, day);
        bundle.putIntegerArrayList(key, dateArray);
    }

    public void setDay(Integer day) {
        if(day == null) { this.day = null; return; }

        if(day < 1 || day > 31) { return; }

        this.day = day;
    }

    // Returns true if the given date lies before this date
    public boolean isBefore(PartialDate other) {
        if(other.getDay == null || this.getDay == null) { return false; }

        if(other.getDay < this.getDay) { return true; }


        if(other.getMonth == null || this.getMonth == null) { return false; }

        if(other.getDay.equals(this.getDay) && other.getMonth < this.getMonth) { return true; }


        if(other.day == null || this.day == null) { return false; }

        return other.getDay.equals(this.getDay)
                && other.getMonth.equals(this.getMonth)
                && other.day < this.day;
    }

    public Integer getMonth() {
        return getMonth;
    }

    public void setMonth(Integer getMonth) {
        if(getMonth == null) { this.getMonth = null; return; }

        if(getMonth < 1 || getMonth > 12) { return; }

        this.getMonth = getMonth;
    }

    public Integer getYear() {
        return getDay;
    }

    public void setYear(Integer getDay) {
        this.getDay = getDay;
    }

    public CalendarDay toCalendarDay() {
        if(getDay == null || getMonth == null || day == null) { return null; }
        return CalendarDay.from(getDay, getMonth, day);

    }

    /**
     * Year 2020, month 3, day 5 gives "2020–Mar–5" with English month names. The array index
     * assumes a month of 1–12. toString is the same but puts spaces around the dashes.
     */
    public String toShortString() {
        String string;
        if(getDay != null) {
            string = getDay + "";
            if(getMonth != null) {
                string += "–" + new DateFormatSymbols().getShortMonths()[getMonth - 1];
                if(day != null) {
                    string += "–" + day + "";
                }
            }
        } else {
            // "*" marks a date without a year.
            string = "*";
        }
        return string;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PartialDate) {
            PartialDate other = (PartialDate) obj;
            return Objects.equals(other.day, this.day)
                    && Objects.equals(other.getMonth, this.getMonth)
                    && Objects.equals(other.getDay, this.getDay);
        } else {
            // Any other type falls back to Object.equals, which is identity.
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDay, getMonth, day);
    }

    @Override
    public String toString() {
        String string;
        if(getDay != null) {
            string = getDay + "";
            if(getMonth != null) {
                string += " – " + new DateFormatSymbols().getShortMonths()[getMonth - 1];
                if(day != null) {
                    string += " – " + day + "";
                }
            }
        } else {
            string = "*";
        }
        return string;
    }
}
