/*
 * Exports location history for one partial date or a chosen date range as a KML or GPX file, then
 * shares it through a chooser or writes it to the public Downloads folder. onCreate builds views
 * and listeners before restoreState, because restoring replays the advanced-row click and sets the
 * spinner. Every date or switch change goes through refreshState, which regenerates the default
 * file name and enables whole-track options against the day-span preference. runExport does the
 * work on a background thread, passing its progress dialog to TrackExporter, and posts the result
 * toast back to the UI thread. Saving to Downloads may first need storage permission, with the
 * requested mode parked in pendingAction until the permission callback.
 */
package gallaro.georg.locationhistoryviewer.Export;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.threeten.bp.LocalDate;

import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.Settings.Preferences;
import gallaro.georg.locationhistoryviewer.custom_gui.DatePickerDialogFragment;
import gallaro.georg.locationhistoryviewer.custom_gui.OnCustomDatePickerCallback;
import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.infowindow.ProManager;
import gallaro.georg.locationhistoryviewer.markers.MapUtils;
import gallaro.georg.locationhistoryviewer.markers.PartialDate;

public class ExportActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, ProManager.ProChangeListener,
        OnCustomDatePickerCallback {
    private Switch advancedSwitch;
    private EditText fileNameEdit;
    private Switch wholeTrackSwitch;
    private Switch wholeTrackNoFilterSwitch;
    private Spinner fileTypeSpinner;
    private TextView simpleDateView;
    private TextView complexStartDateView;
    private TextView complexEndDateView;
    private AdView adView;
    
    /**
     * Date chosen in simple mode; it may hold only a year, or a year and month, and
     * defaultStartDate/defaultEndDate expand it to a day range.
     */
    private PartialDate simpleDate = null;
    /**
     * Range ends for advanced mode; they stay null until the advanced row is first toggled or they
     * are restored from saved state.
     */
    private CalendarDay complexStartDate = null;
    private CalendarDay complexEndDate = null;
    
    private TrackExporter trackExporter;
    private ProManager adFreeChecker;
    
    private TimelineFetcher trackDataSource = null;
	/**
	 * Last name that updateLabels generated; comparing the text field to it tells whether the user
	 * has typed their own name, which must then be kept.
	 */
	private String defaultFileName = null;

	/**
	 * Export mode waiting on the storage-permission answer; onRequestPermissionsResult replays it
	 * once granted.
	 */
	ExportMode pendingAction = null;

	private enum ExportMode {
		SHARE, SAVE_DOWNLOADS
	}

	/**
	 * Any index above zero adds a two-digit suffix, e.g. "Track" with index 3 and GPX gives "Track
	 * 03.gpx"; -1 or 0 leaves the base name alone. One trailing period is dropped so "Track."
	 * becomes "Track.kml" rather than "Track..kml". Any format other than KML or GPX gets ".txt".
	 */
	private String buildFileName(String baseName, TrackExporter.ExportFormat fmt, int index)
	{
		if (index > 0) {
			baseName = String.format(Locale.ENGLISH, "%s %02d", baseName, index);
		}

		// remove trailing period
		if (baseName.endsWith("."))
			baseName = baseName.substring(0, baseName.length()-1);

		String fileName;
		switch (fmt) {
			case KML:
				fileName = baseName + ".kml";
				break;
			case GPX:
				fileName = baseName + ".gpx";
				break;
			default:
				fileName = baseName + ".txt";
		}

		return fileName;
	}

	private String getMimeType(TrackExporter.ExportFormat fmt) {
		switch (fmt) {
			case KML:
				return "application/vnd.google-earth.kml+xml";
			case GPX:
				return "application/gpx+xml";
			default:
				return "application/*";
		}
	}

	/**
	 * The first refreshState fills labels and switch states from defaults before anything is
	 * restored. The starting-date extra then replaces simpleDate, and saved state, when present,
	 * overrides both.
	 */
	private void restoreState(Bundle savedInstanceState) {
		
		refreshState();
		
		// Initialize state based on intent's extras
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("extra-starting-date")) {
			simpleDate = (PartialDate) extras.getSerializable("extra-starting-date");
		}
		
		if (savedInstanceState == null)
			return;
		
		fileNameEdit.setText(savedInstanceState.getString("file-name"));
		simpleDate = (PartialDate) savedInstanceState.getSerializable("simple-date");
		if (savedInstanceState.containsKey("complex-date-start"))
			complexStartDate = CalendarDay.from((LocalDate)savedInstanceState.getSerializable("complex-date-start"));
		if (savedInstanceState.containsKey("complex-date-end"))
			complexEndDate = CalendarDay.from((LocalDate)savedInstanceState.getSerializable("complex-date-end"));
		
		// The advanced row is toggled through its click listener so container visibility follows
		// as for a user tap; complex dates are restored just above, so the listener keeps them
		// instead of seeding defaults.
		if (advancedSwitch.isChecked() != savedInstanceState.getBoolean("advanced-on"))
			findViewById(R.id.export_advanced_container).callOnClick();
		wholeTrackSwitch.setChecked(savedInstanceState.getBoolean("with-track-data"));
		wholeTrackNoFilterSwitch.setChecked(savedInstanceState.getBoolean("raw-track-data"));
		fileTypeSpinner.setSelection(savedInstanceState.getInt("file-type-position"), false);
		
		// Second pass recomputes the name, switch enabling and warning from the restored values.
		refreshState();
	}

	/**
	 * Called from the export worker thread. The file goes into the app cache, so no storage
	 * permission is needed; the chooser itself is started on the UI thread.
	 */
	private void shareFile(String data, String baseFileName, TrackExporter.ExportFormat fmt) throws IOException {
		final String fileName = buildFileName(baseFileName, fmt, -1);
		final String mimeType = getMimeType(fmt);

		File exportsDir = new File(this.getCacheDir(), "exports");
		exportsDir.mkdirs();

		// Earlier exports are cleared first, so the cache keeps only the file being shared.
		if (exportsDir.exists()) {
			for (File old : exportsDir.listFiles()) {
				old.delete();
			}
		}

		final File file = new File(exportsDir, fileName);
		FileOutputStream fos = new FileOutputStream(file, false);
		fos.write(data.getBytes());
		fos.close();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The authority must match the FileProvider declared for the app, and the
				// read-grant flag lets the receiving app open the content URI.
				Uri fileUri = FileProvider.getUriForFile(ExportActivity.this,
						"gallaro.georg.locationhistoryviewer.fileprovider", file);
				Intent intent = ShareCompat.IntentBuilder.from(ExportActivity.this)
						.setType(mimeType)
						.setStream(fileUri)
						.setChooserTitle("Share file")
						.createChooserIntent()
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
			}
		});
	}

	/**
	 * Sharing writes only to the app cache, so it always runs at once; saving to Downloads runs at
	 * once only if WRITE_EXTERNAL_STORAGE is already granted, otherwise the mode is stored and
	 * permission requested with code 9.
	 */
	private void requestExport(ExportMode mode) {
		if (mode == ExportMode.SHARE || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {

			runExport(mode);
		} else {
			pendingAction = mode;
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					9);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Code 9 matches the request in requestExport. On a grant the stored mode goes back
		// through requestExport, which rechecks the permission and runs the export; denial or an
		// empty result (an interrupted request) shows a snackbar.
		if (requestCode == 9) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& pendingAction != null) {

				requestExport(pendingAction);
			} else {
				Snackbar.make(findViewById(android.R.id.content), R.string.export_permission_denied, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Finds the first unused name in Downloads: "Track.kml", then "Track 01.kml", "Track 02.kml"
	 * and so on. After writing, the file is registered with DownloadManager as a completed
	 * download, scannable by the media scanner and without a notification.
	 */
	private void saveToDownloads(String data, String baseFileName, TrackExporter.ExportFormat fmt) throws IOException {
		String mimeType = getMimeType(fmt);

		int idx = 0;
		String fileName = buildFileName(baseFileName, fmt, -1);
		File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		File file = new File(downloadsDir, fileName);
		while (file.exists()) {
			idx++;
			fileName = buildFileName(baseFileName, fmt, idx);
			file = new File(downloadsDir, fileName);
		}

		FileOutputStream fos = new FileOutputStream(file, false);
		fos.write(data.getBytes());
		fos.close();

		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		dm.addCompletedDownload(file.getName(), getString(R.string.export_file_description),
				true, mimeType, file.getAbsolutePath(), file.length(), false);
	}

	/**
	 * The dialog is cancellable and its Cancel button cancels it; the dialog is also handed to the
	 * exporter, and a CancellationException from the export path is reported as cancelled rather
	 * than failed.
	 */
	private void runExport(final ExportMode mode) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.export_dialog_title, fileTypeSpinner.getSelectedItem().toString()));
		progressDialog.setMessage(getString(R.string.export_dialog_msg));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				"Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// A horizontal bar is used only when whole-track data will really be exported, which also
		// requires the switch to be enabled; otherwise a spinner is shown.
		if (wholeTrackSwitch.isEnabled() && wholeTrackSwitch.isChecked())
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		else
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		new Thread(new Runnable() {
			public void run() {

				// In simple mode the range comes from the partial date, e.g. year and month only
				// gives the first to last day of that month.
				CalendarDay startDate = advancedSwitch.isChecked() ? complexStartDate : defaultStartDate();
				CalendarDay endDate = advancedSwitch.isChecked() ? complexEndDate : defaultEndDate();

				// Neither end may lie in the future; a year-only date has an end of 31 December,
				// which is cut back to today here when that lies ahead.
				if (CalendarDay.today().isBefore(startDate))
					startDate = CalendarDay.today();
				if (CalendarDay.today().isBefore(endDate))
					endDate = CalendarDay.today();


				// Only a spinner label equal to "gpx", ignoring case, selects GPX; every other
				// label exports KML.
				TrackExporter.ExportFormat fmt = TrackExporter.ExportFormat.KML;
				if (fileTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("gpx"))
					fmt = TrackExporter.ExportFormat.GPX;

				boolean completed = true;
				boolean failed = false;
				try {
					String data = trackExporter.exportTrack(startDate, endDate,
							wholeTrackSwitch.isEnabled() && wholeTrackSwitch.isChecked(),
							wholeTrackNoFilterSwitch.isEnabled() && wholeTrackNoFilterSwitch.isChecked(),
							fileNameEdit.getText().toString(), fmt, progressDialog);

					if (mode == ExportMode.SHARE) {
						shareFile(data, fileNameEdit.getText().toString(), fmt);
					} else {
						saveToDownloads(data, fileNameEdit.getText().toString(), fmt);
					}
				} catch (CancellationException e) {
					completed = false;
				} catch (Exception e) {
					e.printStackTrace();
					completed = false;
					failed = true;
				}
				// These are final copies so the UI Runnable can capture them.
				final boolean finished = completed;
				final boolean error = failed;
				runOnUiThread(new Runnable() {
					public void run() {
						// Success shows the finished toast and closes the activity; failure or
						// cancellation leaves it open so the user can try again.
						Toast.makeText(ExportActivity.this,
								finished ? R.string.export_finished : error ? R.string.export_failed : R.string.export_canceled,
								Toast.LENGTH_SHORT).show();
						if (finished)
							ExportActivity.this.finish();
					}
				});
			}
		}).start();
	}

	/**
	 * The activity acts as the pro-status listener; the ad is always requested and then hidden at
	 * once if the user is pro. The timeline fetch starts here and the exporter reads its data from
	 * that fetcher.
	 */
	private void initViews() {
		advancedSwitch = (Switch) findViewById(R.id.export_advanced_switch);
		fileNameEdit = (EditText) findViewById(R.id.file_name_edit_text);
		wholeTrackSwitch = (Switch) findViewById(R.id.export_whole_track_switch);
		wholeTrackNoFilterSwitch = (Switch) findViewById(R.id.export_whole_track_no_filter_switch);
		fileTypeSpinner = (Spinner) findViewById(R.id.export_file_type_spinner);
		simpleDateView = (TextView) findViewById(R.id.export_date_simple);
		complexStartDateView = (TextView) findViewById(R.id.export_date_complex_start);
		complexEndDateView = (TextView) findViewById(R.id.export_date_complex_end);
		adView = (AdView) findViewById(R.id.adView);

		adFreeChecker = new ProManager(this, this);
		loadAd();
		if (adFreeChecker.isPro())
			hideAd();

		// Without the starting-date extra the simple date defaults to today.
		simpleDate = (PartialDate) getIntent().getSerializableExtra("extra-starting-date");
		if (simpleDate == null)
			simpleDate = new PartialDate(CalendarDay.today());

		trackDataSource = new TimelineFetcher(this);
		trackDataSource.fetchTimelineAsync();

		trackExporter = new TrackExporter(trackDataSource);
	}

	/**
	 * Each whole row is made tappable and toggles its switch, so the switches and the spinner
	 * react to taps anywhere in their row. The spinner adapter is set here, before restoreState
	 * sets its selection.
	 */
	private void bindClickListeners() {
		findViewById(R.id.export_advanced_container).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				advancedSwitch.setChecked(!advancedSwitch.isChecked());
				
				View complexContainer = findViewById(R.id.export_date_container_complex);
				View simpleContainer = findViewById(R.id.export_date_container_simple);
				
				complexContainer.setVisibility(advancedSwitch.isChecked() ? View.VISIBLE : View.GONE);
				simpleContainer.setVisibility(!advancedSwitch.isChecked() ? View.VISIBLE : View.GONE);
							
				// The first switch into advanced mode seeds the range from the simple date, so
				// later code never sees null complex dates once advanced is on.
				if (complexStartDate == null || complexEndDate == null)
				{
					complexStartDate = defaultStartDate();
					complexEndDate = defaultEndDate();
				}
				
				refreshState();
			}
		});
		findViewById(R.id.export_whole_track_container).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps are ignored while refreshState has disabled whole-track export; toggling it
				// also enables or disables the raw no-filter option.
				if (wholeTrackSwitch.isEnabled())
				{
					wholeTrackSwitch.setChecked(!wholeTrackSwitch.isChecked());
					wholeTrackNoFilterSwitch.setEnabled(wholeTrackSwitch.isChecked());
				}
			}
		});
		findViewById(R.id.export_whole_track_no_filter_container).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (wholeTrackNoFilterSwitch.isEnabled())
				{
					wholeTrackNoFilterSwitch.setChecked(!wholeTrackNoFilterSwitch.isChecked());
				}
			}
		});
		findViewById(R.id.export_file_type_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fileTypeSpinner.performClick();
			}
		});


		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.export_file_type_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileTypeSpinner.setAdapter(adapter);

		findViewById(R.id.export_share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickExportShare(v);
			}
		});
		findViewById(R.id.export_export_downloads).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickExportDownloads(v);
			}
		});
	}

	/**
	 * First day covered by the partial date: year Y with month 5 and no day gives Y-05-01; year
	 * only gives Y-01-01; no year gives 1 January of the current year.
	 */
	private CalendarDay defaultStartDate() {
		if (simpleDate.getYear() != null)
		{
			if (simpleDate.getMonth() != null)
			{
				if (simpleDate.getDay() != null)
					return simpleDate.toCalendarDay();
				else
					return CalendarDay.from(simpleDate.getYear(), simpleDate.getMonth(), 1);
			}
			else
			{
				return CalendarDay.from(simpleDate.getYear(), 1, 1);
			}
		}
		else
		{
			return CalendarDay.from(Calendar.getInstance().get(Calendar.YEAR), 1, 1);
		}
	}
	
	/**
	 * Last day covered by the partial date. Month length follows the leap year, so month 2 ends on
	 * day 29 in a leap year and on day 28 otherwise. Only the month case is clipped to today here;
	 * runExport clips the others.
	 */
	private CalendarDay defaultEndDate() {
		if (simpleDate.getYear() != null)
		{
			if (simpleDate.getMonth() != null)
			{
				if (simpleDate.getDay() != null)
					return simpleDate.toCalendarDay();
				else
				{
					LocalDate oneDayInDesiredMonth = LocalDate.of(simpleDate.getYear(), simpleDate.getMonth(), 1);
					int lengthOfMonth = oneDayInDesiredMonth.withDayOfMonth(oneDayInDesiredMonth.getMonth().length(oneDayInDesiredMonth.isLeapYear()))
							.getDayOfMonth();
					CalendarDay date = CalendarDay.from(simpleDate.getYear(), simpleDate.getMonth(), lengthOfMonth);
					return (date.isAfter(CalendarDay.today())) ? CalendarDay.today() : date;
				}
			}
			else
			{
				return CalendarDay.from(simpleDate.getYear(), 12, 31);
			}
		}
		else
		{
			return CalendarDay.from(Calendar.getInstance().get(Calendar.YEAR), 12, 31);
		}
	}
	
	/**
	 * The name is regenerated only while the field is empty or still holds the previous generated
	 * name. For ranges, the end part shrinks to what differs: start 3-5 and end 3-9 in year Y
	 * gives "Y-3-5 – 9", a different month gives "M-D", a different year gives the full end date,
	 * and equal dates show only the start. Months and days are not zero-padded.
	 */
	private void updateLabels() {
        if (fileNameEdit.getText().toString().equals(defaultFileName) || fileNameEdit.getText().length() == 0)
		{
        	defaultFileName = getString(R.string.export_file_name) + " ";
        	
    		if (advancedSwitch.isChecked())
    		{
    			defaultFileName += complexStartDate.getYear() + "-" + complexStartDate.getMonth() + "-" + complexStartDate.getDay();
    			if (complexStartDate.getYear() != complexEndDate.getYear())
    				defaultFileName += " – " + complexEndDate.getYear() + "-" + complexEndDate.getMonth() + "-" + complexEndDate.getDay();
    			else if (complexStartDate.getMonth() != complexEndDate.getMonth())
    				defaultFileName += " – " + complexEndDate.getMonth() + "-" + complexEndDate.getDay();
    			else if (complexStartDate.getDay() != complexEndDate.getDay())
    				defaultFileName += " – " + complexEndDate.getDay();
    		}
    		else
    		{
    			defaultFileName += simpleDate.toShortString();
    		}
    		
    		fileNameEdit.setText(defaultFileName);
		}
        simpleDateView.setText(simpleDate.toString());
    	complexStartDateView.setText(PartialDate.formatDate(complexStartDate, false));
		complexEndDateView.setText(PartialDate.formatDate(complexEndDate, false));
	}
	
	private void refreshState() {
		updateLabels();
		
		// A limit of zero or less means unlimited. Otherwise in advanced mode the span is checked
		// in milliseconds, e.g. a limit of 7 allows up to 604800000 ms, so ends exactly seven days
		// apart still pass. In simple mode whole-track export needs at least a month, so a
		// year-only date disables it whatever the limit.
		int maxDaysLimit = Preferences.getIntPref(this, Preferences.maxDaySpan);
		if (maxDaysLimit <= 0)
		{
			wholeTrackSwitch.setEnabled(true);
		}
		else
		{
			if (advancedSwitch.isChecked())
			{
				long daysInMillis = MapUtils.calendarDayToMillis(complexEndDate)
						- MapUtils.calendarDayToMillis(complexStartDate);
				wholeTrackSwitch.setEnabled(daysInMillis <= maxDaysLimit * 24 * 60 * 60 * 1000L);
			}
			else
			{
				wholeTrackSwitch.setEnabled(simpleDate.getYear() != null && simpleDate.getMonth() != null);
			}
		}

		// The long-export warning shows for spans over 31 days in advanced mode, or for a
		// year-only simple date.
		boolean isLong = false;
		if (advancedSwitch.isEnabled())
		{
			if (advancedSwitch.isChecked())
			{
				// 31 days * 24 * 60 * 60 * 1000 = 2678400000
				long daysInMillis = MapUtils.calendarDayToMillis(complexEndDate)
						- MapUtils.calendarDayToMillis(complexStartDate);

				isLong = daysInMillis > 2678400000L;
			}
			else
			{
				isLong = simpleDate.getYear() != null && simpleDate.getMonth() == null;
			}
		}
		
		// The no-filter switch is usable only while whole-track export is enabled and checked. The
		// snackbar appears on every refresh while the limit blocks it.
		wholeTrackNoFilterSwitch.setEnabled(wholeTrackSwitch.isEnabled() && wholeTrackSwitch.isChecked());
		if (!wholeTrackSwitch.isEnabled()) {
			Snackbar.make(findViewById(android.R.id.content), getString(R.string.export_activity_whole_track_limit_reached, maxDaysLimit), Snackbar.LENGTH_LONG).show();
		}

		findViewById(R.id.export_whole_track_warning).setVisibility(isLong ? View.VISIBLE : View.GONE);
	}

	private void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	private void hideAd() {
		adView.pause();
		adView.setVisibility(View.GONE);
		adView.setEnabled(false);
	}
	
	/**
	 * A new ad is requested each time ads are shown again, e.g. when pro status is lost.
	 */
	private void showAd() {
		loadAd();
		adView.setVisibility(View.VISIBLE);
		adView.setEnabled(true);
		adView.resume();
	}

	/**
	 * Callback from DatePickerDialogFragment for the simple date; the date may be partial.
	 */
	@Override
	public void onDatePicked(PartialDate date) {
		simpleDate = date;
		refreshState();
	}
	
	@Override
	public void onProChanged(boolean isPro) {
		if (isPro)
			hideAd();
		else
			showAd();
	}
	
	/**
	 * The platform picker uses 0-based months while CalendarDay is 1-based, hence the -1. The end
	 * cannot be set before the start or after today.
	 */
	public void onClickDateComplexEnd(View view) {
		DatePickerDialog dpDialog = new DatePickerDialog(this, this,
				complexEndDate.getYear(), complexEndDate.getMonth() - 1, complexEndDate.getDay());
		dpDialog.getDatePicker().setMinDate(MapUtils.calendarDayToMillis(complexStartDate));
		dpDialog.getDatePicker().setMaxDate(MapUtils.localDateToMillis(LocalDate.now()));
		dpDialog.getDatePicker().setTag("end");
		dpDialog.show();
	}
	
	/**
	 * The start may go no later than the earlier of the current end date and today; it has no
	 * lower bound.
	 */
	public void onClickDateComplexStart(View view) {
		DatePickerDialog dpDialog = new DatePickerDialog(this, this,
				complexStartDate.getYear(), complexStartDate.getMonth() - 1, complexStartDate.getDay());
		LocalDate today = LocalDate.now();
		dpDialog.getDatePicker().setMaxDate(complexEndDate.getDate().isBefore(today) ? MapUtils.calendarDayToMillis(complexEndDate) : MapUtils.localDateToMillis(today));
		dpDialog.getDatePicker().setTag("start");
		dpDialog.show();
	}
	
	public void onClickDateSimple(View view) {
		new DatePickerDialogFragment(simpleDate).show(getFragmentManager(), "test");
	}

	public void onClickExportDownloads(View view) {
		requestExport(ExportMode.SAVE_DOWNLOADS);
	}

	public void onClickExportShare(View view) {
		requestExport(ExportMode.SHARE);
	}

	/**
	 * Order matters: views and the ProManager must exist before listeners are bound, and both
	 * before restoreState, which clicks the advanced row and selects a spinner position.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);

		initViews();
		bindClickListeners();
		restoreState(savedInstanceState);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
		}
	}

	/**
	 * No menu items are offered; the toolbar only shows the close icon set up in onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		return true;
	}

	/**
	 * The picker tag set in onClickDateComplexStart/End tells which end was chosen; the month is
	 * converted back to 1-based.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (view.getTag().equals("start"))
			complexStartDate = CalendarDay.from(year, monthOfYear + 1, dayOfMonth);
		else if (view.getTag().equals("end"))
			complexEndDate = CalendarDay.from(year, monthOfYear + 1, dayOfMonth);

		refreshState();
	}

	/**
	 * The home icon, shown as a close icon, ends the activity; every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null)
			adView.pause();
	}

	/**
	 * Pro status is applied again on each resume, since it may have changed while the activity was
	 * in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		onProChanged(adFreeChecker.isPro());

		if (adView != null && !adFreeChecker.isPro())
			adView.resume();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Nothing is saved if the views were never initialised.
		if (advancedSwitch == null)
			return;
		
		outState.putString("file-name", fileNameEdit.getText().toString());
		outState.putBoolean("advanced-on", advancedSwitch.isChecked());
		outState.putSerializable("simple-date", simpleDate);
		// CalendarDay is stored as the value its getDate() returns, and restoreState casts it back to LocalDate
		// before CalendarDay.from. The save and restore sides must change together.
		if (complexStartDate != null)
			outState.putSerializable("complex-date-start", complexStartDate.getDate());
		if (complexEndDate != null)
			outState.putSerializable("complex-date-end", complexEndDate.getDate());
		// Switch states are saved even when disabled; restoreState sets them back and refreshState
		// then recomputes which are enabled.
		outState.putBoolean("with-track-data", wholeTrackSwitch.isChecked());
		outState.putBoolean("raw-track-data", wholeTrackNoFilterSwitch.isChecked());
		outState.putInt("file-type-position", fileTypeSpinner.getSelectedItemPosition());
	}
}
