/*
 * Checks SelectableListAdapter's selection and row limit on a three-row list whose first row is
 * "All". Selection shows as the row's text color, and the item getter returns null for row 0 and
 * for an out-of-range position.
 */
package gallaro.georg.locationhistoryviewer.custom_gui;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import gallaro.georg.locationhistoryviewer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SelectableListAdapterTest {
    /**
     * Row 0 is "All", and rows 1 and 2 hold real values.
     */
    private final SelectableListAdapter adapter = new SelectableListAdapter(RuntimeEnvironment.getApplication(),
            R.layout.centered_list_item, Arrays.asList("All", "2020", "2019"));

    /**
     * Inflates a fresh row each call, with no view to reuse, and reads the text color, which is
     * how a selected row is marked.
     */
    private int color(int position) {
        return ((TextView) adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()))).getCurrentTextColor();
    }

    @Test
    public void selectionTakesListedRowsOnlyAndRowZeroMeansAll() {
        adapter.setSelectedPosition(2);
        assertEquals("2019", adapter.getSelectedItem());
        // The selected row has its own color, while the unselected rows share one.
        assertNotEquals(color(1), color(2));
        assertEquals(color(0), color(1));
        adapter.setSelectedPosition(0);
        assertEquals(0, adapter.getSelectedPosition());
        // Row 0 stays selected, yet as "All" it gives no item.
        assertNull(adapter.getSelectedItem());
        adapter.setSelectedPosition(3); // out of range: no selection
        assertEquals(-1, adapter.getSelectedPosition());
        assertNull(adapter.getSelectedItem());
    }

    @Test
    public void limitCapsTheShownRowsUntilItIsZero() {
        // A limit below the size caps getCount (2), one above it leaves all three rows, and 0
        // removes the cap.
        adapter.setLimit(2);
        assertEquals(2, adapter.getCount());
        adapter.setLimit(5);
        assertEquals(3, adapter.getCount());
        adapter.setLimit(0);
        assertEquals(3, adapter.getCount());
    }
}
