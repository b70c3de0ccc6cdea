/*
 * Callbacks a drawer host activity supplies: date picking, selected date, tab switching and the
 * upgrade purchase.
 */
package gallaro.georg.locationhistoryviewer.infowindow;

import android.view.View;

import gallaro.georg.locationhistoryviewer.markers.PartialDate;

public interface DrawerHost {
    void chooseDate(View v);
    PartialDate getSelectedDate();
    void selectTab(int id);
    void onBuyPro();
}
