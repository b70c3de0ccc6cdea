/*
 * Checks PartialDate, a date whose month and day may be missing and whose precision is set by the
 * first missing part. plusDays moves one step of that precision, a day, a month or a year, and
 * won't step past the current period. isBefore compares dates of mixed precision, the formats stop
 * at the first missing part, out-of-range parts are dropped, and a Bundle round trip keeps
 * equality and hash code.
 */
package gallaro.georg.locationhistoryviewer.markers;

import android.os.Bundle;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PartialDateTest {

    @Test
    public void plusDaysStepsByThePrecision() {
        // 2020 is a leap year, so 28 February plus one day is the 29th.
        assertEquals(new PartialDate(2020, 2, 29), new PartialDate(2020, 2, 28).plusDays(1));
        assertEquals(new PartialDate(2019, 12, 31), new PartialDate(2020, 1, 1).plusDays(-1));
        // With month precision one step is a month, so December 2020 moves to January 2021; with
        // year precision it is a year.
        assertEquals(new PartialDate(2021, 1, null), new PartialDate(2020, 12, null).plusDays(1));
        assertEquals(new PartialDate(2019, null, null), new PartialDate(2020, null, null).plusDays(-1));
        // A date with no parts stays equal to itself.
        assertEquals(new PartialDate(), new PartialDate().plusDays(1));
    }

    @Test
    public void plusDaysNeverPassesToday() {
        CalendarDay today = CalendarDay.today();
        PartialDate day = new PartialDate(today);
        PartialDate month = new PartialDate(today.getYear(), today.getMonth(), null);
        PartialDate year = new PartialDate(today.getYear(), null, null);
        // At today's day, month or year the same object is returned, not an equal copy, so
        // assertSame holds.
        assertSame(day, day.plusDays(1));
        assertSame(month, month.plusDays(1));
        assertSame(year, year.plusDays(1));
    }

    @Test
    public void isBeforeTellsWhetherTheGivenDateLiesBeforeThisOne() {
        PartialDate date = new PartialDate(2020, 3, 5);
        // isBefore asks whether the argument ends before this date: February 2020 and the year
        // 2019 do, but the year 2020, which contains 5 March, doesn't, and neither does an empty
        // date.
        assertTrue(date.isBefore(new PartialDate(2020, 3, 4)));
        assertTrue(date.isBefore(new PartialDate(2020, 2, null)));
        assertTrue(date.isBefore(new PartialDate(2019, null, null)));
        assertFalse(date.isBefore(new PartialDate(2020, 3, 6)));
        assertFalse(date.isBefore(new PartialDate(2020, null, null)));
        assertFalse(date.isBefore(new PartialDate()));
    }

    @Test
    public void formatsStopAtTheFirstMissingPart() {
        // toString puts spaces around the dashes while toShortString does not; the month shows as
        // its short name.
        assertEquals("2020 – Mar – 5", new PartialDate(2020, 3, 5).toString());
        assertEquals("2020–Mar–5", new PartialDate(2020, 3, 5).toShortString());
        assertEquals("2020 – Mar", new PartialDate(2020, 3, null).toString());
        // A day without a month is dropped, since formatting stops at the month.
        assertEquals("2020", new PartialDate(2020, null, 5).toShortString());
        // An empty date shows "*", while formatDate given null returns an empty string.
        assertEquals("*", new PartialDate().toString());
        assertEquals("", PartialDate.formatDate(null, false));
    }

    @Test
    public void outOfRangeMonthAndDayAreIgnored() {
        // Month 13 is dropped, and day 32 is dropped with it, leaving only the year.
        PartialDate date = new PartialDate(2020, 13, 32);
        assertEquals(Integer.valueOf(2020), date.getYear());
        assertNull(date.getMonth());
        assertNull(date.getDay());
    }

    @Test
    public void bundleRoundTrip() {
        Bundle bundle = new Bundle();
        // Written under "date", the value reads back equal with the same hash code; a key never
        // written gives null.
        new PartialDate(2020, 3, null).writeToBundle(bundle, "date");
        assertEquals(new PartialDate(2020, 3, null), PartialDate.readFromBundle(bundle, "date"));
        assertEquals(new PartialDate(2020, 3, null).hashCode(), PartialDate.readFromBundle(bundle, "date").hashCode());
        assertNull(PartialDate.readFromBundle(bundle, "missing"));
    }
}
