/*
 * The hosting activity implements this to receive the confirmed date.
 */
package gallaro.georg.locationhistoryviewer.custom_gui;

import gallaro.georg.locationhistoryviewer.markers.PartialDate;

public interface OnCustomDatePickerCallback {
    void onDatePicked(PartialDate date);
}
