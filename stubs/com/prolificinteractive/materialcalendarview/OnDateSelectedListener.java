// Working replacement for com.prolificinteractive.materialcalendarview.OnDateSelectedListener
// (material-calendarview 2.x API, which is not served in a usable version), written for this project.
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {

    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
