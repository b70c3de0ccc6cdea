// Working replacement for com.prolificinteractive.materialcalendarview.OnMonthChangedListener
// (material-calendarview 2.x API, which is not served in a usable version), written for this project.
package com.prolificinteractive.materialcalendarview;

public interface OnMonthChangedListener {

    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
