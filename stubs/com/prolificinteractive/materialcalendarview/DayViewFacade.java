// Working replacement for com.prolificinteractive.materialcalendarview.DayViewFacade
// (material-calendarview 2.x API, which is not served in a usable version), written for this project.
package com.prolificinteractive.materialcalendarview;

import java.util.ArrayList;
import java.util.List;

public class DayViewFacade {

    final List<Object> spans = new ArrayList<>();

    public void addSpan(Object span) {
        spans.add(span);
    }
}
