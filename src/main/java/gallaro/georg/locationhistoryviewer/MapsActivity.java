/*
 * Shows one user's location history for a chosen full or partial date on a map, and drives the
 * floating date bar, navigation cards, ads and pro features around it. onCreate builds the drawer,
 * billing manager and ad, picks a start date, restores saved state and then waits for the map;
 * onMapReady wires the map and does the first refreshMap. Every date change goes through
 * onDatePicked, which records the previous date and calls setDate, which updates the bar, cards
 * and map. The card animations share the floating bar's visibility as the GUI's shown/hidden
 * state, and the map padding follows the bar's position.
 */
package gallaro.georg.locationhistoryviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayDeque;
import java.util.Deque;

import gallaro.georg.locationhistoryviewer.Settings.Preferences;
import gallaro.georg.locationhistoryviewer.custom_gui.DatePickerDialogFragment;
import gallaro.georg.locationhistoryviewer.custom_gui.MapScaleBar;
import gallaro.georg.locationhistoryviewer.custom_gui.OnCustomDatePickerCallback;
import gallaro.georg.locationhistoryviewer.infowindow.DrawerHost;
import gallaro.georg.locationhistoryviewer.infowindow.MapInfoWindowAdapter;
import gallaro.georg.locationhistoryviewer.infowindow.MapRenderer;
import gallaro.georg.locationhistoryviewer.infowindow.NavigationDrawer;
import gallaro.georg.locationhistoryviewer.infowindow.ProManager;
import gallaro.georg.locationhistoryviewer.markers.MapUtils;
import gallaro.georg.locationhistoryviewer.markers.PartialDate;
import gallaro.georg.locationhistoryviewer.markers.UserManager;

/**
 * Activity that hosts the map and acts as map callback, drawer host, pro-state listener and
 * date-picker callback, so those components call back into it directly.
 */
public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback, DrawerHost, ProManager.ProChangeListener, OnCustomDatePickerCallback {

    /**
     * Null until onMapReady, so each map-touching method checks it or runs only after the map
     * exists.
     */
    private GoogleMap map;
    private CardView floatingBar;
    private CardView backButtonContainer;
    private CardView forwardButtonContainer;
    private CardView historyButtonContainer;
    private ImageButton goToMapsButton;
    private PartialDate currentDate;
    /**
     * Map type waiting to be applied once the map is ready; selectTab clears it so onMapReady does
     * not re-apply an old value.
     */
    private Integer savedMapType = null;
    private MapRenderer historyLoader;
    /**
     * Stack of earlier dates, newest first; onDatePicked pushes and onClickTimeBack pops it in
     * history back-button mode.
     */
    public Deque<PartialDate> dateHistory = new ArrayDeque<>();
    private AdView adView;
    private NavigationDrawer navigationDrawer;
    private ProManager billingManager;
    private MapInfoWindowAdapter infoWindowAdapter;

    /**
     * Runs after initDate, so saved values replace the defaults it chose. The map is usually not
     * ready yet at this point, so the map type stays in savedMapType for onMapReady. The dialog id
     * uses -1 for "none", which onSaveInstanceState always writes.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        currentDate = PartialDate.readFromBundle(savedInstanceState, "current-date");
        // A zero duration hides the bar and cards at once instead of animating.
        if (savedInstanceState.getBoolean("is-gui-hidden"))
            toggleGui(false, 0);
        if (savedInstanceState.containsKey("date-history"))
            //noinspection unchecked
            dateHistory = (ArrayDeque<PartialDate>) savedInstanceState.getSerializable("date-history");
        if (savedInstanceState.getInt("user-manager-dialog-id") != -1)
            navigationDrawer.showUserDialog(savedInstanceState.getInt("user-manager-dialog-id"));
        if (savedInstanceState.containsKey("user-name-change-dialog-text"))
            navigationDrawer.renameDialog = UserManager.showRenameDialog(this, savedInstanceState.getInt("user-name-change-dialog-id"), savedInstanceState.getString("user-name-change-dialog-text"));
        savedMapType = savedInstanceState.getInt("current-map-type", Preferences.defaultMapType.resolveInt(this));
        if (map != null)
            selectTab(savedMapType);
    }

    /**
     * A null visible flips the current state, judged by whether the floating bar is GONE; a null
     * duration uses the platform's short animation time.
     */
    private void toggleGui(Boolean visible, Integer duration) {
        if (duration == null)
            duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // without an explicit state, toggle the current one
        boolean show = visible == null ? floatingBar.getVisibility() == View.GONE : visible;
        animateHistoryButton(show, duration);
        animateFloatingBar(show, duration);
        animateForwardButton(show, duration);
    }

    /**
     * Slides the bar up by its own bottom edge to hide it. The animator runs from offset to 0, so
     * the translation goes from 0 to -offset. For example, with the bottom at 200 px the bar ends
     * at -200, fully above the window top. Showing plays the same animator in reverse, from -200
     * back to 0.
     */
    private void animateFloatingBar(final boolean show, int duration) {
        final int offset = getFloatingBarBottom();
        ValueAnimator anim = ValueAnimator.ofInt(offset, 0).setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                floatingBar.setTranslationY(val - offset);
                // Updating the padding on every frame lets the map's top inset follow the moving
                // bar.
                updateMapPadding();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                floatingBar.setVisibility(show ? View.VISIBLE : View.GONE);
                // The translation is reset once visibility holds the final state, so the bar's
                // layout position is correct the next time it is measured.
                floatingBar.setTranslationY(0);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Made visible at the start even when hiding, so a GONE bar can be drawn while it
                // slides in.
                floatingBar.setVisibility(View.VISIBLE);
            }
        });
        if(show)
            anim.reverse();
        else
            anim.start();
    }

    /**
     * A null view is left alone, so one call can move one card or both. The distance is the width
     * of the first card if present, otherwise the second. Hiding moves the first card left and the
     * second right by that width, e.g. a 120 px card ends at -120 or +120. Showing reverses this
     * back to 0.
     */
    private void animateCards(final boolean show, int duration, final View first, final View second) {
        final boolean showFirst = first != null;
        final boolean showSecond = second != null;
        if(!showFirst && !showSecond)
            return;
        ValueAnimator anim = ValueAnimator.ofInt(0, showFirst ? first.getMeasuredWidth() : second.getMeasuredWidth());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                if(showFirst)
                    first.setTranslationX(-val);
                if(showSecond)
                    second.setTranslationX(+val);
            }
        });
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (showFirst)
                    first.setVisibility(View.VISIBLE);
                if (showSecond)
                    second.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (showFirst) {
                    first.setVisibility(show ? View.VISIBLE : View.GONE);
                    first.setTranslationX(0);
                }
                if (showSecond) {
                    second.setVisibility(show ? View.VISIBLE : View.GONE);
                    second.setTranslationX(0);
                }
            }
        });
        if(show)
            anim.reverse();
        else
            anim.start();
    }

    /**
     * Does not touch dateHistory; onDatePicked records the previous date before calling this. The
     * map is reloaded only once it exists.
     */
    private void setDate(PartialDate date) {
        currentDate = date;
        ((Button) findViewById(R.id.floating_bar_date_text)).setText(currentDate.toString());
        updateForwardButton();
        updateGoToMapsButton();
        if (map != null) refreshMap();
    }

    /**
     * Skipped for pro users who turned fast switching off, because their back and forward cards
     * stay hidden.
     */
    private void animateForwardButton(boolean show, int duration) {
        if(!Preferences.getBoolPref(this, Preferences.showFastSwitch) &&
                billingManager.isPro())
            return;
        CardView forwardButtonContainer = this.forwardButtonContainer;
        // When plusDays(1) returns the same object as currentDate, the forward card is left out
        // and only the back card moves.
        if(currentDate.plusDays(1) == currentDate)
            forwardButtonContainer = null;
        animateCards(show, duration, backButtonContainer, forwardButtonContainer);
    }


    /**
     * Does nothing when the button is already in the requested state (visible versus GONE). In
     * history mode it is not shown while the history stack is empty.
     */
    private void animateHistoryButton(final boolean show, int duration) {
        boolean skip = show == (historyButtonContainer.getVisibility() != View.GONE);
        switch (Preferences.getIntPref(this, Preferences.backButtonMode)) {
            case 0:
                skip |= show && dateHistory.size() == 0;
                break;
            case 1:
                // In level-up mode the button is never shown for a date without a year, which has
                // no level above it.
                skip |= show && currentDate.getYear() == null;
                break;
        }
        if(skip)
            return;
        // Hiding slides the button down by its own height; showing reverses that slide.
        ValueAnimator anim = ValueAnimator.ofInt(0, historyButtonContainer.getMeasuredHeight());
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                historyButtonContainer.setTranslationY(val);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                historyButtonContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                historyButtonContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                historyButtonContainer.setTranslationY(0);
            }
        });
        if(show)
            anim.reverse();
        else
            anim.start();

    }

    /**
     * Non-pro users always get the preference defaults, while pro users get their stored choices.
     * A date is only set when none exists yet. Date mode 3 gives today, 0 gives an empty date, 1
     * gives the year only, and any other value gives year and month. For example, mode 1 on any
     * day of 2021 gives 2021 with no month or day.
     */
    private void initDate() {
        int mapType = Preferences.defaultMapType.resolveInt(this);
        int dateMode = Preferences.defaultDate.resolveInt(this);
        if(billingManager.isPro()) {
            mapType = Preferences.getIntPref(this, Preferences.defaultMapType);
            dateMode = Preferences.getIntPref(this, Preferences.defaultDate);
        }
        this.savedMapType = mapType;
        if(currentDate == null) {
            CalendarDay date = CalendarDay.today();
            switch (dateMode) {
                case 3:
                    currentDate = new PartialDate(date);
                    break;
                case 0:
                    currentDate = new PartialDate();
                    break;
                case 1:
                    currentDate = new PartialDate(date.getYear(), null, null);
                    break;
                default:
                    currentDate = new PartialDate(date.getYear(), date.getMonth(), null);
                    break;
            }
        }
    }

    private void loadAd() {
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void hideAd() {
        adView.pause();
        adView.setVisibility(View.GONE);
        adView.setEnabled(false);
    }

    /**
     * A fresh ad is requested each time the ad is shown again.
     */
    private void showAd() {
        loadAd();
        adView.setVisibility(View.VISIBLE);
        adView.setEnabled(true);
        adView.resume();
    }

    /**
     * Shown only while the floating bar is visible. In history mode the stack must also be
     * non-empty, and in level-up mode the date must have a year. Other modes depend on the bar
     * alone.
     */
    private void updateHistoryButton() {
        boolean show = floatingBar.getVisibility() == View.VISIBLE;
        switch (Preferences.getIntPref(this, Preferences.backButtonMode)) {
            case 0:
                show &= dateHistory.size() > 0;
                break;
            case 1:
                show &= currentDate.getYear() != null;
                break;
        }
        animateHistoryButton(show, getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * The back card shows when fast switching is on or the user is not pro, and only while the bar
     * is visible. The forward card is then hidden or re-checked to match. The final call hides the
     * forward card at once when the whole bar is hidden.
     */
    private void updateNavigation() {
        boolean showBackButton = (Preferences.getBoolPref(this, Preferences.showFastSwitch) ||
                !billingManager.isPro()) && floatingBar.getVisibility() == View.VISIBLE;
        backButtonContainer.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        if (showBackButton)
            updateForwardButton();
        else
            forwardButtonContainer.setVisibility(View.GONE);
        updateHistoryButton();
        updateGoToMapsButton();
        if(floatingBar.getVisibility() == View.GONE)
            animateForwardButton(false, 0);
    }

    /**
     * Top padding keeps map controls below the floating bar, and bottom padding keeps them above
     * the scale bar and ad.
     */
    private void updateMapPadding() {
        if(map != null)
            map.setPadding(0, getFloatingBarBottom(), 0, getScaleBarOffset());
    }

    /**
     * The bar's bottom edge in window coordinates, never less than the status bar height. For
     * example, a bar at y=60 that is 56 px tall gives 116. A bar moved off screen, or not yet
     * created, gives the status bar height.
     */
    private int getFloatingBarBottom() {
        if (floatingBar == null)
            return getStatusBarHeight();
        int[] viewPosition = new int[]{-1, -1};
        floatingBar.getLocationInWindow(viewPosition);
        Log.d("ViewPosition", viewPosition[0] + " " + viewPosition[1] + " + " + floatingBar.getHeight());
        return Math.max(viewPosition[1] + floatingBar.getHeight(), getStatusBarHeight());
    }

    /**
     * Space from the scale bar's top to the screen bottom, minus a visible ad's height. For
     * example, 1920 - 1700 - 150 gives 70. Without a scale bar the result is 0.
     */
    private int getScaleBarOffset() {
        View scaleBar = findViewById(R.id.scaleBar);
        if(scaleBar == null)
            return 0;
        int[] viewPosition = new int[]{-1, -1};
        scaleBar.getLocationInWindow(viewPosition);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int adHeight = adView.getVisibility() == View.VISIBLE ? adView.getMeasuredHeight() : 0;
        Log.d("ViewPosition", "Scale: " + displayMetrics.heightPixels + " - " + viewPosition[1] + " - " + adHeight);
        return displayMetrics.heightPixels - viewPosition[1] - adHeight;
    }

    /**
     * The top of the window's visible display frame is used as the status bar height.
     */
    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    private void updateForwardButton() {
        // The history button is refreshed even when the bar is hidden. The forward card is only
        // animated when its availability changed, and for pro users only with fast switching.
        updateHistoryButton();
        if (floatingBar.getVisibility() == View.GONE ||
                (!Preferences.getBoolPref(this, Preferences.showFastSwitch) && billingManager.isPro()))
            return;
        PartialDate tomorrow = currentDate.plusDays(1);
        int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The card is animated only when its availability changed, hiding it when tomorrow is the
        // same object as currentDate and showing it otherwise, so repeated calls do not replay the
        // animation.
        if (tomorrow == currentDate && forwardButtonContainer.getVisibility() != View.GONE) {
            animateCards(false, animationDuration, null, forwardButtonContainer);
        } else if (tomorrow != currentDate && forwardButtonContainer.getVisibility() == View.GONE) {
            animateCards(true, animationDuration, null, forwardButtonContainer);
        }
    }

    @Override
    public void onBuyPro() {
        // Posted to the UI thread because the purchase flow starts from the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billingManager.purchasePro();
            }
        });
    }

    @Override
    public void selectTab(int position) {
        savedMapType = null;
        // Selecting the position map.getMapType() already reports switches to 1 instead, so picking the
        // same tab twice toggles back.
        if (map.getMapType() == position)
            position = 1;
        // Drawer entries 11, 12 and 13 match satellite, terrain and hybrid, and -1 clears the
        // selection for the normal map. Passing false selects the entry without firing the
        // drawer's click handling, which would call this method again.
        map.setMapType(position);
        switch (position) {
            case 2: // satellite
                navigationDrawer.drawer.setSelection(11L, false);
                break;
            case 4: // hybrid
                navigationDrawer.drawer.setSelection(12L, false);
                break;
            case 3: // terrain
                navigationDrawer.drawer.setSelection(13L, false);
                break;
            default: // normal
                navigationDrawer.drawer.setSelection(-1L, false);
        }
        // Redrawn so the scale bar reflects the new map type.
        findViewById(R.id.scaleBar).invalidate();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (findViewById(R.id.floating_bar_container).getHeight() == 0) {
            // fix the padding of map.setPadding when the floating bar's height isn't yet known
            // (it is 0 directly after app start because it is not yet rendered)
            findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // do this only once
                    findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // now correctly update the map's padding
                    updateMapPadding();
                }
            });
        } else
            updateMapPadding();
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping the map toggles the bar and cards with the default duration.
                toggleGui(null, null);
            }
        });
        infoWindowAdapter = new MapInfoWindowAdapter(this, historyLoader.historyStore);
        map.setInfoWindowAdapter(infoWindowAdapter);
        // The same adapter both draws info windows and handles clicks on them.
        map.setOnInfoWindowClickListener(infoWindowAdapter);
        ((MapScaleBar) findViewById(R.id.scaleBar)).setMap(map);
        hideLoading();
        if (savedMapType != null)
            selectTab(savedMapType);
        refreshMap();
    }

    @Override
    public void onDatePicked(PartialDate date) {
        if (currentDate != null && !currentDate.equals(date))
            dateHistory.push(currentDate);
        setDate(date);
    }


    @Override
    public void onProChanged(boolean purchased) {
        try {
            updateNavigation();
            Log.d("onProResult", "GONE BY with " + (purchased ? "YES" : "NO"));
            if (purchased)
                hideAd();
            else
                showAd();
            if (navigationDrawer.drawer != null) {
                // Drawer item 24 stays enabled only while pro is not purchased.
                IDrawerItem item = navigationDrawer.drawer.getDrawerItem(24L);
                item.withEnabled(!purchased);
                navigationDrawer.drawer.updateItem(item);
            }
        } catch (NullPointerException e) {
            // don't handle, just ignore
            e.printStackTrace();
        }
    }

    @Override
    public PartialDate getSelectedDate() {
        return currentDate;
    }

    @Override
    public void chooseDate(View view) {
        // The picker starts at the current date; the activity is the picker callback that receives
        // the chosen date through onDatePicked.
        DatePickerDialogFragment datePicker = new DatePickerDialogFragment(currentDate);
        datePicker.show(getFragmentManager(), "date_chooser");
    }

    /**
     * Loads the history of the current date into the map, or clears the map
     * when no user is selected.
     */
    public void refreshMap() {
        if (map == null)
            return;
        // The loading indicator is shown before the load starts.
        showLoading();
        if (UserManager.getCurrentUserName(this) != null)
            historyLoader.loadHistory(currentDate, map);
        else
            map.clear(); // clear map
    }

    /**
     * Runs through runOnUiThread so it can be called off the main thread; on the UI thread it runs
     * at once.
     */
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Visible only for pro users with the preference on and a date that has year, month and day.
     */
    public void updateGoToMapsButton() {
        goToMapsButton.setVisibility(Preferences.getBoolPref(this, Preferences.showGoToMaps) && billingManager.isPro() &&
                currentDate.getYear() != null && currentDate.getMonth() != null && currentDate.getDay() != null ? View.VISIBLE : View.GONE);
    }

    public void refreshPurchases() {
        billingManager.reset();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Pass on the activity result to the helper for handling.

        try {
            // The billing helper gets the result first; a result it does not handle, or an
            // IllegalStateException from it, goes to the default handling.
            if (!billingManager.billing.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related
                // to in-app billing...
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("IAP", "onActivityResult handled by IABUtil.");
            }
        } catch (IllegalStateException e) {
            // fall back to the default handling
            e.printStackTrace();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only a complete date turns into a CalendarDay here; partial dates return without doing
     * anything.
     */
    public void onClickGoToMaps(View view) {
        CalendarDay calendarDay = currentDate.toCalendarDay();
        if (calendarDay == null)
            return;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.killBackgroundProcesses("com.google.android.apps.maps");
        // The timeline link ends with the date formatted by MapUtils.formatIsoDate from its
        // millisecond value.
        String url = "https://www.google.com/maps/timeline?pb=!1m2!1m1!1s" + MapUtils.formatIsoDate(MapUtils.calendarDayToMillis(calendarDay));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The Maps app is tried first, then any app that handles the link; if neither exists, a
        // snackbar asks the user to install Maps.
        intent.setPackage("com.google.android.apps.maps");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(unrestrictedIntent);
            } catch (ActivityNotFoundException innerEx) {

                Snackbar.make(findViewById(android.R.id.content), R.string.install_google_maps, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Goes through onDatePicked so the day being left is pushed onto the history.
     */
    public void onClickNext(View view) {
        if (currentDate != null)
            onDatePicked(currentDate.plusDays(1));
    }

    public void onClickPrevious(View view) {
        if (currentDate != null)
            onDatePicked(currentDate.plusDays(-1));
    }

    /**
     * In history mode, popping without pushing means going back does not grow the stack. In the
     * other mode the date moves up one level: 2020-05-14 becomes 2020-05, then 2020, then the
     * empty date. These steps go through onDatePicked, so they are recorded.
     */
    public void onClickTimeBack(View view) {
        if (Preferences.getIntPref(this, Preferences.backButtonMode) == 0) {
            if (dateHistory.size() > 0) {
                PartialDate nextDate = dateHistory.pop();
                setDate(nextDate);
            }
        } else { // go up one level of the date
            PartialDate newDate;
            if (currentDate.getYear() != null && currentDate.getMonth() != null && currentDate.getDay() != null)
                newDate = new PartialDate(currentDate.getYear(), currentDate.getMonth(), null);
            else if (currentDate.getYear() != null && currentDate.getMonth() != null)
                newDate = new PartialDate(currentDate.getYear(), null, null);
            else
                newDate = new PartialDate(null, null, null);
            onDatePicked(newDate);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The drawer must exist before restoreState, the views before any
        // animation, historyLoader before onMapReady, and billingManager before any isPro call.
        // initDate sets the default date, and restoreState may then replace it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        MobileAds.initialize(this, getString(R.string.app_id));
        Preferences.initDefaults(this);
        navigationDrawer = new NavigationDrawer(this);
        navigationDrawer.buildDrawer();
        findViewById(R.id.drawer_opener_hamburger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationDrawer.drawer.openDrawer();
            }
        });
        floatingBar = (CardView) findViewById(R.id.floating_bar_card_view);
        backButtonContainer = (CardView) findViewById(R.id.back_button_container);
        forwardButtonContainer = (CardView) findViewById(R.id.forward_button_container);
        historyButtonContainer = (CardView) findViewById(R.id.history_button_container);
        goToMapsButton = (ImageButton) findViewById(R.id.go_to_maps_button);

        historyLoader = new MapRenderer(this);

        billingManager = new ProManager(this, this);

        loadAd();
        if (billingManager.isPro())
            hideAd();

        initDate();

        restoreState(savedInstanceState);
        // Passing the current date to itself fills the bar label and the buttons without adding a
        // history entry.
        onDatePicked(currentDate);


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady. Until then refreshMap and selectTab are not
        // reached from here.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
        // The billing manager is released together with the activity.
        billingManager.dispose();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

        // Update google play services if available
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        // Shows the platform's error dialog when Play services are missing or out of date;
        // cancelling that dialog closes the activity.
        availability.showErrorDialogFragment(this, resultCode, 0, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // apply the current pro state
        onProChanged(billingManager.isPro());

        // reload history data
        refreshMap();

        // Pro users never have the ad resumed.
        if (adView != null && !billingManager.isPro()) {
            adView.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Uses the same keys that restoreState reads back.
        currentDate.writeToBundle(bundle, "current-date");
        bundle.putSerializable("date-history", (ArrayDeque) dateHistory);
        if (floatingBar != null)
            bundle.putBoolean("is-gui-hidden", floatingBar.getVisibility() == View.GONE);
        if (map != null)
            bundle.putInt("current-map-type", map.getMapType());
        // Always written, so restoreState can read -1 when no user dialog was open.
        bundle.putInt("user-manager-dialog-id", navigationDrawer.shownUserId);
        if (navigationDrawer.renameDialog != null && navigationDrawer.renameDialog.isShowing()) {
            // Both the unfinished name text and the user id stored in the field's tag are saved,
            // so the rename dialog can be rebuilt.
            EditText editText = (EditText) navigationDrawer.renameDialog.findViewById(10);
            bundle.putString("user-name-change-dialog-text", editText.getText().toString());
            bundle.putInt("user-name-change-dialog-id", (Integer) editText.getTag());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
