/*
 * A click handler shared by the three tab buttons. It works out which tab is showing from the
 * visibility of the content views and cross-fades to the clicked tab. A faded-out view is set
 * INVISIBLE, and both later clicks and the saved state read that visibility. Switching to the day
 * tab also applies the pending calendar scroll in DialogViews.dayToShow and then clears it.
 */
package gallaro.georg.locationhistoryviewer.custom_gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.markers.MapUtils;

class TabClickListener implements View.OnClickListener {
	private Context context;
	private DatePickerDialogFragment.DialogViews views;

	TabClickListener(DatePickerDialogFragment.DialogViews views, Context context) {
		this.context = context;
		this.views = views;
	}

	private void switchTab(final DatePickerDialogFragment.DialogViews.TabHolder previous,
						   final DatePickerDialogFragment.DialogViews.TabHolder target) {
		if (target == views.dayTab) {
			((MaterialCalendarView) target.content).setCurrentDate(views.dayToShow, true);
			views.dayToShow = null;
		}
		int duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
		target.content.setAlpha(0f);
		target.content.setVisibility(View.VISIBLE);
		// setListener(null) removes a fade-out listener left on this view from when it was hidden.
		// Without it, that listener would make the view invisible again when this fade-in ends.
		target.content.animate()
				.alpha(1f)
				.setDuration(duration)
				.setListener(null);
		ObjectAnimator colorFade = ObjectAnimator.ofInt(
				target.button, "textColor",
				MapUtils.getColor(context.getResources(), R.color.textLightSecondary, null),
				MapUtils.getColor(context.getResources(), R.color.textLightPrimary, null));
		// ArgbEvaluator blends the text color channel by channel instead of as one plain integer.
		colorFade.setEvaluator(new ArgbEvaluator());
		colorFade.start();
		if (previous != null) {
			previous.content.animate()
					.alpha(0f)
					.setDuration(duration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							previous.content.setVisibility(View.INVISIBLE);
						}
					});
			colorFade = ObjectAnimator.ofInt(
					previous.button, "textColor",
					MapUtils.getColor(context.getResources(), R.color.textLightPrimary, null),
					MapUtils.getColor(context.getResources(), R.color.textLightSecondary, null));
			colorFade.setEvaluator(new ArgbEvaluator());
			colorFade.start();
		}
		if (previous != null) {
			// Scrolls the newly shown list to its selected row, for example the chosen year.
			if (target.content instanceof ListView) {
				ListView listView = (ListView) target.content;
				if (listView.getAdapter() instanceof SelectableListAdapter) {
					listView.setSelection(((SelectableListAdapter) listView.getAdapter()).getSelectedPosition());
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The target defaults to the day tab. The month or year tab becomes the target only when
		// its button was clicked and its content is hidden, and previous ends up as whichever
		// content is visible. For example, clicking the year button while the day tab shows
		// switches from day to year, and clicking it while the year tab shows does nothing.
		DatePickerDialogFragment.DialogViews.TabHolder target, previous = null;
		target = views.dayTab;
		if (v == views.dayTab.button) {
			target = views.dayTab;
		}
		if (views.dayTab.content.getVisibility() == View.VISIBLE)
			previous = views.dayTab;
		if (views.monthTab.content.getVisibility() == View.VISIBLE) previous = views.monthTab;
		else if (v == views.monthTab.button) target = views.monthTab;
		if (views.yearTab.content.getVisibility() == View.VISIBLE) previous = views.yearTab;
		else if (v == views.yearTab.button) target = views.yearTab;
		if (previous == null || previous.button != v)
			switchTab(previous, target);
	}
}
