// Working replacement for com.prolificinteractive.materialcalendarview.DayViewDecorator
// (material-calendarview 2.x API, which is not served in a usable version), written for this project.
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {

    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
