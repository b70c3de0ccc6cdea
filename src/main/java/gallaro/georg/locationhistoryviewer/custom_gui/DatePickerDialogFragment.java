/*
 * A dialog that lets the user pick a partial date over three tabs: a year list, a month list and a
 * calendar for the day, where the year and month can each be left as "all". Two
 * SelectableListAdapters and the calendar hold the selection. A year click opens the month tab and
 * a month click opens the day tab, while calendar events push the chosen day's month and year back
 * up to the lists. DialogViews.dayToShow holds the calendar position that the next switch to the
 * day tab scrolls to. On confirm the selection is packed into a PartialDate and passed to the
 * hosting activity, and the same PartialDate is written into the saved state.
 */
package gallaro.georg.locationhistoryviewer.custom_gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.Settings.Preferences;
import gallaro.georg.locationhistoryviewer.markers.MapUtils;
import gallaro.georg.locationhistoryviewer.markers.PartialDate;

@SuppressLint("ValidFragment")
public class DatePickerDialogFragment extends DialogFragment {
	/**
	 * Shared with every TabClickListener, which reads the visibility of the tab views and consumes
	 * dayToShow.
	 */
	DialogViews views;
	private SelectableListAdapter yearAdapter, monthAdapter;
	/**
	 * The date to show once the views exist; only the constructor sets it, and applyPendingDate
	 * clears it.
	 */
	private PartialDate pendingDate = null;

	@SuppressLint("ValidFragment")
	public DatePickerDialogFragment() {
	}

	@SuppressLint("ValidFragment")
	public DatePickerDialogFragment(PartialDate initialDate) {
		super();
		if(initialDate != null){
			pendingDate = new PartialDate(initialDate);
		} else {
			pendingDate = new PartialDate();
		}
	}

	/**
	 * setupPickers must have run first, because the adapters are used here. For the current year
	 * the month list is capped to the months so far. Calendar.MONTH is zero-based, so in April it
	 * is 3, and the limit of 5 shows the "all months" row plus January to April. A limit of 0
	 * shows every month.
	 */
	private void applyPendingDate() {
		if(pendingDate.getYear() != null){
			// indexOf gives -1 for a year not in the list, and the adapter turns that into no
			// selection.
			yearAdapter.setSelectedPosition(yearAdapter.getItems().indexOf(String.valueOf(pendingDate.getYear())));
			if(pendingDate.getYear() == Calendar.getInstance().get(Calendar.YEAR)){
				monthAdapter.setLimit(Calendar.getInstance().get(Calendar.MONTH)+2);
			} else {
				monthAdapter.setLimit(0);
			}
			if(pendingDate.getMonth() != null){
				monthAdapter.setSelectedPosition(pendingDate.getMonth());
				MaterialCalendarView calendar = (MaterialCalendarView) views.dayTab.content;
				if(pendingDate.getDay() != null){
					CalendarDay date = CalendarDay.from(
							pendingDate.getYear(),
							pendingDate.getMonth(),
							pendingDate.getDay());
					calendar.setSelectedDate(date);
					calendar.setCurrentDate(date, false);
				} else {
					// With no day set, nothing is selected and the calendar is only scrolled to
					// the first of the month when the day tab opens below.
					views.dayToShow = CalendarDay.from(pendingDate.getYear(), pendingDate.getMonth(), 1);
				}
			}
		} else {
			monthAdapter.setLimit(Calendar.getInstance().get(Calendar.MONTH)+2);
		}
		pendingDate = null;
		// Opening the day tab consumes dayToShow and moves the calendar to it.
		views.dayTab.button.callOnClick();
		updateButtonLabels();
	}

	/**
	 * Restores the selection first, then the calendar scroll cache, then the open tab. The cache
	 * is read after applyPendingDate because that method's day-tab click clears dayToShow.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			pendingDate = PartialDate.readFromBundle(savedInstanceState, "saved-date");
			applyPendingDate();
			PartialDate dateCache = PartialDate.readFromBundle(savedInstanceState, "current-day-cache");
			if(dateCache != null){
				views.dayToShow = dateCache.toCalendarDay();
			} else {
				views.dayToShow = null;
			}

			DialogViews.TabHolder openPage;
			// The codes match onSaveInstanceState: 0 is the year tab, 1 is the month tab, and any
			// other value is the day tab.
			switch (savedInstanceState.getByte("current-page-open")){
			case 0:
				openPage = views.yearTab;
				break;
			case 1:
				openPage = views.monthTab;
				break;
			default:
				openPage = views.dayTab;
				break;
			}
			openPage.button.callOnClick();
		}
	}

	/**
	 * Makes the month and year tabs follow a day from the calendar. CalendarDay months start at 1,
	 * the same as the month list positions, and the year is looked up by its text. dayToShow is
	 * dropped because the calendar already shows this day.
	 */
	private void onDaySelected(CalendarDay date, List<String> years) {
		views.dayToShow = null;
		monthAdapter.setSelectedPosition(date.getMonth());
		monthAdapter.setLimit(date.getYear()==Calendar.getInstance().get(Calendar.YEAR)?Calendar.getInstance().get(Calendar.MONTH)+2:0);
		yearAdapter.setSelectedPosition(years.indexOf(String.valueOf(date.getYear())));
		updateButtonLabels();
	}

	private void bindListeners() {
		views.positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnCustomDatePickerCallback) getActivity()).onDatePicked(buildSelectedDate());
				getDialog().cancel();
			}
		});
		views.negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().cancel();
			}
		});

		views.yearTab.button.setOnClickListener(new TabClickListener(views, getActivity()));
		views.monthTab.button.setOnClickListener(new TabClickListener(views, getActivity()));
		views.dayTab.button.setOnClickListener(new TabClickListener(views, getActivity()));
		views.dayTab.button.callOnClick();
	}

	/**
	 * Both lists put an "any" row at position 0. Years then run from the current year down to
	 * 2009, and months run January to December, so month position n is month n. getMonths returns
	 * a thirteenth, empty entry, which subList cuts off.
	 */
	private void setupPickers() {
		final List<String> years = new ArrayList<>();
		years.add(getResources().getString(R.string.date_selector_all_years));
		for (Integer possibleYear = Calendar.getInstance().get(Calendar.YEAR);
			 possibleYear >= 2009; possibleYear--) {
			years.add(possibleYear.toString());
		}
		final List<String> months = new ArrayList<>();
		months.add(getResources().getString(R.string.date_selector_all_months));
		months.addAll(Arrays.asList(new DateFormatSymbols().getMonths()).subList(0, 12));
		yearAdapter = new SelectableListAdapter(getActivity(),
				R.layout.centered_list_item, years);
		final ListView yearList = (ListView) views.yearTab.content;
		yearList.setAdapter(yearAdapter);
		yearAdapter.setSelectedPosition(0);
		monthAdapter = new SelectableListAdapter(getActivity(),
				R.layout.centered_list_item, months);
		final ListView monthList = (ListView) views.monthTab.content;
		monthList.setAdapter(monthAdapter);
		monthAdapter.setSelectedPosition(0);
		final MaterialCalendarView calendar = (MaterialCalendarView) views.dayTab.content;
		// The calendar gets the same range as the year list. The stored start-day preference is
		// shifted back one day: a stored 2 (Tuesday) becomes Monday, and a stored 1 wraps around
		// to Sunday.
		calendar.state()
				.edit()
				.setMinimumDate(CalendarDay.from(2009, 1, 1))
				.setMaximumDate(LocalDate.now())
				.setFirstDayOfWeek(DayOfWeek.of(
						Preferences.getIntPref(getActivity(), Preferences.startDayOfWeek))
						.minus(1L))
				.commit();
		calendar.setWeekDayLabels(new CharSequence[]{"M", "T", "W", "T", "F", "S", "S"});
		calendar.setSelectionMode(1);
		// Puts a dot on today's tile.
		calendar.addDecorator(new DayViewDecorator() {
			@Override
			public void decorate(DayViewFacade facade) {
				facade.addSpan(new DotSpan(
						7f,
						MapUtils.getColor(getResources(), R.color.colorPrimaryLight,
								null)));
			}

			@Override
			public boolean shouldDecorate(CalendarDay day) {
				return day != null && day.equals(CalendarDay.today());
			}
		});

		yearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				yearAdapter.setSelectedPosition(position);
				monthAdapter.setSelectedPosition(0);

				// getSelectedItem is null on the "all years" row, so parseInt throws there and the
				// catch branch handles that row. A past year leaves the month list uncapped, and
				// the current year caps it to the months so far. The calendar is then set to open
				// on January of that year.
				try {
					int year = Integer.parseInt(yearAdapter.getSelectedItem());
					if (year != Calendar.getInstance().get(Calendar.YEAR)
							&& position != 0) {
						monthAdapter.setLimit(0);
					} else {
						int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
						monthAdapter.setLimit(currentMonth + 2);
					}
					views.dayToShow = CalendarDay.from(year, 1, 1);
				} catch (NumberFormatException ignored) {
					// no specific year selected
					if (2009 != Calendar.getInstance().get(Calendar.YEAR)
							&& position != 0) {
						monthAdapter.setLimit(0);
					} else {
						int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
						monthAdapter.setLimit(currentMonth + 2);
					}
					views.dayToShow = CalendarDay.from(2009, 1, 1);
				} finally {
					// Any day chosen earlier is dropped, since it may belong to a different year.
					calendar.clearSelection();
				}
				views.monthTab.button.callOnClick();
				updateButtonLabels();
			}
		});

		monthList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				monthAdapter.setSelectedPosition(position);
				// A month needs a year, so "all years" moves to position 1, which is the current
				// year.
				if(yearAdapter.getSelectedPosition() == 0) {
					yearAdapter.setSelectedPosition(1);
				}
				// The "all months" row, position 0, scrolls the calendar to January.
				int month = Math.max(1, position);
				try {
					int year = Integer.parseInt(yearAdapter.getSelectedItem());
					views.dayToShow = CalendarDay.from(year, month, 1);
				} catch (NumberFormatException ignored) {
					// Used when the selected year does not parse as a number; the calendar then
					// opens on that month of 2009.
					views.dayToShow = CalendarDay.from(2009, month, 1);
				} finally {
					calendar.clearSelection();
				}
				views.dayTab.button.callOnClick();
				updateButtonLabels();
			}
		});


		calendar.setOnDateChangedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
				onDaySelected(date, years);
			}
		});
		// Paging the calendar with no day chosen moves the month and year tabs along, but only
		// when a specific month is already chosen and no scroll target is still waiting.
		calendar.setOnMonthChangedListener(new OnMonthChangedListener() {
			@Override
			public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
				if (widget.getSelectedDate() == null
						&& views.dayToShow == null
						&& monthAdapter.getSelectedPosition() > 0) {
					onDaySelected(date, years);
				}
			}
		});
		updateButtonLabels();
	}

	/*
	/	Shows readable values of the current selection like "Apr" on the tab buttons
	/	Please make sure this function isn't called before setupPickers has been called!
	 */
	private void updateButtonLabels() {
		// year
		SelectableListAdapter listadapter =
				((SelectableListAdapter) ((ListView) views.yearTab.content).getAdapter());
		if (listadapter.getSelectedPosition() == 0) {
			views.yearTab.button.setText("*");
		} else {
			views.yearTab.button.setText(listadapter.getSelectedItem());
		}

		// month
		listadapter =
				((SelectableListAdapter) ((ListView) views.monthTab.content).getAdapter());
		if (listadapter.getSelectedPosition() == 0) {
			views.monthTab.button.setText("*");
		} else {
			// The month list is one position ahead of the short month names because of the "all
			// months" row, so position 4 shows the fourth short name.
			views.monthTab.button.setText(new DateFormatSymbols().getShortMonths()[listadapter.getSelectedPosition()-1]);
		}
		// day
		CalendarDay date = ((MaterialCalendarView) views.dayTab.content).getSelectedDate();
		if (date == null) {
			views.dayTab.button.setText("*");
		} else
			views.dayTab.button.setText(String.valueOf(date.getDay()));
	}

	/**
	 * The parts stay nested: a month is stored only together with a year, and a day only with
	 * both. The month number is the list position, so January is 1.
	 */
	private PartialDate buildSelectedDate() {
		PartialDate out = new PartialDate();
		if(yearAdapter.getSelectedPosition() > 0) {
			out.setYear(Integer.parseInt(yearAdapter.getSelectedItem()));
			if(monthAdapter.getSelectedPosition() > 0) {
				out.setMonth(monthAdapter.getSelectedPosition());
				CalendarDay selectedDate = ((MaterialCalendarView) views.dayTab.content).getSelectedDate();
				if(selectedDate != null) {
					out.setDay(selectedDate.getDay());
				}
			}
		}
		return out;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Checked up front because the positive button casts the activity to this interface.
		if (!(getActivity() instanceof OnCustomDatePickerCallback)) {
			throw new ExceptionInInitializerError("Activity needs to implement OnCustomDatePickerCallback!");
		}
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_custom_date_picker, null);
		views = new DialogViews(view);
		// Sets the calendar tile size once, after the first layout. The listener removes itself
		// first, so later layouts do not run it again.
		views.dayTab.content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				views.dayTab.content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				((MaterialCalendarView) views.dayTab.content).setTileSize(getResources().getDimensionPixelSize(R.dimen.calendar_tile_size));
			}
		});
		// The order matters. The adapters must exist before the listeners and applyPendingDate use
		// them, and restoreState runs last so saved state wins over the initial date.
		setupPickers();
		bindListeners();
		if(pendingDate != null){
			applyPendingDate();
		}
		restoreState(savedInstanceState);
		builder.setView(view);

		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();
		// The window background is transparent, so only the inflated layout is drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as a PartialDate so that restoreState can feed it back through applyPendingDate.
		buildSelectedDate().writeToBundle(outState, "saved-date");
		if(views.dayToShow != null){
			new PartialDate(views.dayToShow).writeToBundle(outState, "current-day-cache");
		}
		// Defaults to the day tab; the tab whose content view is visible counts as open.
		byte openPage = 2;
		if(views.yearTab.content.getVisibility() == View.VISIBLE){
			openPage = 0;
		} else if(views.monthTab.content.getVisibility() == View.VISIBLE) {
			openPage = 1;
		}
		outState.putByte("current-page-open", openPage);
	}

	//This class holds all the views of the dialog
	class DialogViews {
		View root;
		TabHolder yearTab, monthTab, dayTab;
		Button positiveButton, negativeButton;
		/**
		 * The calendar day the day tab scrolls to when it next opens. List clicks and restoring
		 * set it, and TabClickListener clears it once it has been applied.
		 */
		CalendarDay dayToShow = null;

		DialogViews(View dialogRoot) {
			root = dialogRoot;
			yearTab = new TabHolder(R.id.button_year, R.id.tab_year, root);
			monthTab = new TabHolder(R.id.button_month, R.id.tab_month, root);
			dayTab = new TabHolder(R.id.button_day, R.id.tab_day, root);
			positiveButton = (Button) root.findViewById(R.id.positive_button);
			negativeButton = (Button) root.findViewById(R.id.negative_button);
		}

		/**
		 * Pairs a tab's header button with the content view that the tab shows.
		 */
		class TabHolder {
			Button button;
			View content;

			TabHolder(int buttonId, int viewId, View root) {
				button = (Button) root.findViewById(buttonId);
				content = root.findViewById(viewId);
			}
		}
	}
}
