/*
 * Holds a year, month and day, each of which may be null, and supports stepping, comparison,
 * display and storage in an Android Bundle. The three-argument constructor goes through the
 * setters, which silently ignore an out-of-range month or day, while the CalendarDay and copy
 * constructors assign the fields directly. plusDays steps at the finest precision present and uses
 * isBefore to refuse results later than today. writeToBundle and readFromBundle round-trip the
 * fields as a three-element list in year, month, day order, nulls included.
 */
package gallaro.georg.locationhistoryviewer.markers;

import android.os.Bundle;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Objects;

import org.threeten.bp.LocalDate;

/**
 * A date of varying precision: year only, year and month, or a full date. The month runs 1–12.
 * Formatting and comparison stop at the first null field, coarsest first.
 */
public class PartialDate implements Serializable {

    private Integer year = null;
    private Integer month = null;
    private Integer day = null;

    public PartialDate() {
    }

    public PartialDate(CalendarDay date) {
        this.year = date.getYear();
        this.month = date.getMonth();
        this.day = date.getDay();
    }

    public PartialDate(Integer year, Integer month, Integer day) {
        this.setDay(day);
        this.setMonth(month);
        this.setYear(year);
    }

    public PartialDate(PartialDate other) {
        this.year = other.year;
        this.month = other.month;
        this.day = other.day;
    }

    public static String formatDate(CalendarDay date, boolean shortFormat) {
        if(date == null) {
            return "";
        } else if(shortFormat) {
            return new PartialDate(date).toShortString();
        } else {
            return new PartialDate(date).toString();
        }
    }

    public static PartialDate readFromBundle(Bundle bundle, String key) {
        ArrayList<Integer> dateArray = bundle.getIntegerArrayList(key);
        if(dateArray == null) { return null; }

        // Going through the constructor re-validates the month and day read back, and stored nulls
        // pass through unchanged.
        return new PartialDate(dateArray.get(0), dateArray.get(1), dateArray.get(2));
    }

    public Integer getDay() {
        return day;
    }

    public PartialDate plusDays(int dayIncrement) {
        PartialDate newDate = new PartialDate();
        // The increment applies to the finest field present: days for a full date, months for year
        // and month, years for year only. With no year the result stays empty. For example, month
        // 12 plus 1 gives month 1 of the next year.
        if (year != null && month != null && day != null) {
            LocalDate date = LocalDate.of(
                    year, month, day).plusDays(dayIncrement);
            newDate.year = date.getYear();
            newDate.month = date.getMonth().getValue();
            newDate.day = date.getDayOfMonth();
        } else if (year != null && month != null) {
            LocalDate date = LocalDate.of(
                    year, month, 1)
                    .plusMonths(dayIncrement);
            newDate.year = date.getYear();
            newDate.month = date.getMonth().getValue();
        } else if(year != null) {
            newDate.year = year + dayIncrement;
        }

        // newDate.isBefore(today) is true when today lies before newDate, so a step beyond today
        // returns this unchanged. Only fields both dates have are compared, so a year-only step is
        // checked by year alone.
        if(newDate.isBefore(new PartialDate(CalendarDay.today()))) { //only allow dates equal to or before today to be active dates
            return this;
        }
        return newDate;
    }

    public void writeToBundle(Bundle bundle, String key) {
        ArrayList<Integer> dateArray = new ArrayList<>(3);
        // The index positions fix the order readFromBundle expects, and null fields are stored as
        // null elements.
        dateArray.add(0, year);
        dateArray.add(1, month);
        dateArray.add(2, day);
        bundle.putIntegerArrayList(key, dateArray);
    }

    public void setDay(Integer day) {
        if(day == null) { this.day = null; return; }

        // A value outside 1–31 leaves the old day in place without error; the day is not checked
        // against the month's length.
        if(day < 1 || day > 31) { return; }

        this.day = day;
    }

    // Returns true if the given date lies before this date
    public boolean isBefore(PartialDate other) {
        // Compares from the coarsest field down and returns false as soon as either side lacks the
        // next field. Equal dates give false.
        if(other.year == null || this.year == null) { return false; }

        if(other.year < this.year) { return true; }


        if(other.month == null || this.month == null) { return false; }

        if(other.year.equals(this.year) && other.month < this.month) { return true; }


        if(other.day == null || this.day == null) { return false; }

        return other.year.equals(this.year)
                && other.month.equals(this.month)
                && other.day < this.day;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        if(month == null) { this.month = null; return; }

        // Rejecting out-of-range months keeps month - 1 a valid index into the twelve short month
        // names.
        if(month < 1 || month > 12) { return; }

        this.month = month;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public CalendarDay toCalendarDay() {
        if(year == null || month == null || day == null) { return null; }
        return CalendarDay.from(year, month, day);

    }

    public String toShortString() {
        String string;
        if(year != null) {
            string = year + "";
            if(month != null) {
                // Subtracts 1 because the short month names are indexed from 0; the names follow
                // the default locale. A day without a month is never printed, and a missing year
                // prints "*" whatever the other fields hold.
                string += "–" + new DateFormatSymbols().getShortMonths()[month - 1];
                if(day != null) {
                    string += "–" + day + "";
                }
            }
        } else {
            string = "*";
        }
        return string;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PartialDate) {
            PartialDate other = (PartialDate) obj;
            return Objects.equals(other.day, this.day)
                    && Objects.equals(other.month, this.month)
                    && Objects.equals(other.year, this.year);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, month, day);
    }

    @Override
    public String toString() {
        String string;
        if(year != null) {
            string = year + "";
            if(month != null) {
                // Same as toShortString, but with spaces around the dashes.
                string += " – " + new DateFormatSymbols().getShortMonths()[month - 1];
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
