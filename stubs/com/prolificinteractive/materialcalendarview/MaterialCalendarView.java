// Working replacement for com.prolificinteractive.materialcalendarview.MaterialCalendarView
// (material-calendarview 2.x API, which is not served in a usable version), written for this project.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MaterialCalendarView extends LinearLayout {

    private static final int ROWS = 6;
    private static final int COLUMNS = 7;

    private final Button previousButton;
    private final Button nextButton;
    private final TextView titleView;
    private final TextView[] weekDayViews = new TextView[COLUMNS];
    private final TextView[] dayViews = new TextView[ROWS * COLUMNS];
    private final List<DayViewDecorator> decorators = new ArrayList<>();

    private LocalDate shownMonth = LocalDate.now().withDayOfMonth(1);
    private CalendarDay selectedDate;
    private CalendarDay minimumDate;
    private CalendarDay maximumDate;
    private DayOfWeek firstDayOfWeek = DayOfWeek.SUNDAY;
    private CharSequence[] weekDayLabels = {"M", "T", "W", "T", "F", "S", "S"};
    private int selectionMode = 1;
    private int tileSize = -1;
    private OnDateSelectedListener dateListener;
    private OnMonthChangedListener monthListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        previousButton = new Button(context);
        previousButton.setText("<");
        previousButton.setOnClickListener(v -> showMonth(shownMonth.minusMonths(1)));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        nextButton = new Button(context);
        nextButton.setText(">");
        nextButton.setOnClickListener(v -> showMonth(shownMonth.plusMonths(1)));
        header.addView(previousButton);
        header.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(nextButton);
        addView(header);

        LinearLayout weekRow = new LinearLayout(context);
        for (int i = 0; i < COLUMNS; i++) {
            weekDayViews[i] = newCell(context);
            weekRow.addView(weekDayViews[i]);
        }
        addView(weekRow);

        for (int row = 0; row < ROWS; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            for (int col = 0; col < COLUMNS; col++) {
                TextView cell = newCell(context);
                cell.setOnClickListener(this::onDayClicked);
                dayViews[row * COLUMNS + col] = cell;
                rowLayout.addView(cell);
            }
            addView(rowLayout);
        }
        applyTileSize();
        redraw();
    }

    public class State {

        public StateBuilder edit() {
            return new StateBuilder();
        }
    }

    public class StateBuilder {

        private CalendarDay min = minimumDate;
        private CalendarDay max = maximumDate;
        private DayOfWeek firstDay = firstDayOfWeek;

        public StateBuilder setMinimumDate(CalendarDay day) {
            min = day;
            return this;
        }

        public StateBuilder setMinimumDate(LocalDate date) {
            return setMinimumDate(CalendarDay.from(date));
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            max = day;
            return this;
        }

        public StateBuilder setMaximumDate(LocalDate date) {
            return setMaximumDate(CalendarDay.from(date));
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            firstDay = day;
            return this;
        }

        public void commit() {
            minimumDate = min;
            maximumDate = max;
            firstDayOfWeek = firstDay == null ? DayOfWeek.SUNDAY : firstDay;
            redraw();
        }
    }

    public State state() {
        return new State();
    }

    public void setWeekDayLabels(CharSequence[] labels) {
        weekDayLabels = labels;
        redraw();
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
    }

    public void setTileSize(int px) {
        tileSize = px;
        applyTileSize();
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        redraw();
    }

    public void setCurrentDate(CalendarDay day, boolean useSmoothScroll) {
        if (day != null) {
            showMonth(day.getDate().withDayOfMonth(1));
        }
    }

    public CalendarDay getCurrentDate() {
        return CalendarDay.from(shownMonth);
    }

    public void clearSelection() {
        setSelectedDate(null);
    }

    public void setSelectedDate(CalendarDay day) {
        selectedDate = day;
        redraw();
    }

    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthListener = listener;
    }

    private TextView newCell(Context context) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        cell.setPadding(0, padding, 0, padding);
        return cell;
    }

    private void applyTileSize() {
        for (TextView cell : weekDayViews) {
            cell.setLayoutParams(cellParams());
        }
        for (TextView cell : dayViews) {
            cell.setLayoutParams(cellParams());
        }
    }

    private LayoutParams cellParams() {
        if (tileSize > 0) {
            return new LayoutParams(tileSize, tileSize);
        }
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
    }

    private void showMonth(LocalDate firstOfMonth) {
        if (firstOfMonth.equals(shownMonth)) {
            return;
        }
        shownMonth = firstOfMonth;
        redraw();
        if (monthListener != null) {
            monthListener.onMonthChanged(this, CalendarDay.from(shownMonth));
        }
    }

    private boolean inRange(LocalDate date) {
        return (minimumDate == null || !date.isBefore(minimumDate.getDate()))
                && (maximumDate == null || !date.isAfter(maximumDate.getDate()));
    }

    private void onDayClicked(View view) {
        CalendarDay day = (CalendarDay) view.getTag();
        if (day == null || !view.isEnabled()) {
            return;
        }
        selectedDate = day;
        redraw();
        if (dateListener != null) {
            dateListener.onDateSelected(this, day, true);
        }
    }

    private void redraw() {
        GregorianCalendar calendar = new GregorianCalendar(shownMonth.getYear(), shownMonth.getMonthValue() - 1, 1);
        titleView.setText(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(calendar.getTime()));
        previousButton.setEnabled(minimumDate == null
                || shownMonth.isAfter(minimumDate.getDate().withDayOfMonth(1)));
        nextButton.setEnabled(maximumDate == null
                || shownMonth.isBefore(maximumDate.getDate().withDayOfMonth(1)));

        int first = firstDayOfWeek.getValue() - 1;
        for (int i = 0; i < COLUMNS; i++) {
            weekDayViews[i].setText(weekDayLabels.length == COLUMNS ? weekDayLabels[(first + i) % COLUMNS] : "");
        }

        int offset = (shownMonth.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + COLUMNS) % COLUMNS;
        int length = shownMonth.lengthOfMonth();
        for (int i = 0; i < dayViews.length; i++) {
            TextView cell = dayViews[i];
            int dayOfMonth = i - offset + 1;
            cell.setBackground(null);
            if (dayOfMonth < 1 || dayOfMonth > length) {
                cell.setTag(null);
                cell.setText("");
                cell.setEnabled(false);
                continue;
            }
            CalendarDay day = CalendarDay.from(shownMonth.withDayOfMonth(dayOfMonth));
            boolean enabled = inRange(day.getDate());
            cell.setTag(day);
            cell.setEnabled(enabled);
            cell.setAlpha(enabled ? 1f : 0.3f);
            if (day.equals(selectedDate)) {
                GradientDrawable highlight = new GradientDrawable();
                highlight.setShape(GradientDrawable.OVAL);
                highlight.setColor(Color.argb(90, 63, 81, 181));
                cell.setBackground(highlight);
            }
            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(day)) {
                    decorator.decorate(facade);
                }
            }
            SpannableString text = new SpannableString(String.valueOf(dayOfMonth));
            for (Object span : facade.spans) {
                text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            cell.setText(text);
        }
    }
}
