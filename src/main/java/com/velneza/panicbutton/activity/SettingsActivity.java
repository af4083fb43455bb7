/*
 * Builds the settings screen for choosing how an alarm is delivered: through the pult server, a
 * tracker, or phone-tracker mode, using three check boxes kept so that at least one stays
 * selected. onCreate inflates the preference XML, and the first onResume calls init to look up the
 * preferences, apply the mode rules and attach click handlers. Every stored change then passes
 * through onSharedPreferenceChanged to UpdateSummary, which redraws the summaries and hands the
 * chosen tracker to TrackerHelper. Tracker address and port are typed into shared fields but
 * stored per tracker type. Server address and port are edited in a custom dialog whose field
 * unlocks only after the lock icon is held for two seconds.
 */
package com.velneza.panicbutton.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.velneza.panicbutton.DefaultSettings;
import com.velneza.panicbutton.R;
import com.velneza.panicbutton.model.Tracker;
import com.velneza.panicbutton.model.TrackerType;
import com.velneza.panicbutton.utils.ChangeLogDialog;
import com.velneza.panicbutton.utils.TrackerHelper;

import java.util.List;

import org.apache.http.NameValuePair;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Set by init on the first onResume and null before it, which is how onResume knows init still
	 * has to run.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * findPreference returns null for any of these keys the inflated screen lacks, and init then
	 * returns false early.
	 */
	private final String SERVER_IP = "serverIp";
	private final String SERVER_PORT = "serverPort";
	private final String TRACKER_IP = "trackerIp";
	private final String TRACKER_PORT = "trackerPort";
	private final String IS_USE_TRACKER = "isUseTracker";
	private final String TRACKER_TYPE = "trackerTypePref";
	private final String IS_USE_PULT = "isUsePult";
	private final String VERSION = "version";
	private final String CHANGELOG = "changelog";
	private final String IMEI = "imeiText";
	private final String ISUSEVIBRO = "isUseVibro";
	private final String ISUSEPHTRACKER = "isUsePhTracker";
	private final String GPSTIMEOUT = "gpsTimeout";
	private final String GPSMINDISTANCE = "gpsMinDistance";

	Context _context;
	CheckBoxPreference isUsePult;
	CheckBoxPreference isUseTracker;
	CheckBoxPreference isUsePhTracker;
	CheckBoxPreference isUseVibro;
	EditTextPreference serverIp;
	EditTextPreference serverPort;
	EditTextPreference trackerIp;
	EditTextPreference trackerPort;
	EditTextPreference gpsMinDistance;
	EditTextPreference gpsTimeout;

	ListPreference useTrackerName;

	/**
	 * Fills the tracker list from DefaultSettings in order: entry i is the label shown and value i
	 * is what gets stored under trackerTypePref, so the two arrays must stay parallel.
	 */
	private void AddPaymentTrackerType()
	{
		DefaultSettings defSets = DefaultSettings.getInstance();
		List<NameValuePair> paymentTrackers = defSets.paymentTraker;
		
		String[] entries = new String[paymentTrackers.size()];
		String[] values = new String[paymentTrackers.size()];
				
		for (int i=0; i<paymentTrackers.size(); i++)
		{
			entries[i] = paymentTrackers.get(i).getName();
			values[i] = paymentTrackers.get(i).getValue();
		}
		
		useTrackerName.setEntries(entries);
		useTrackerName.setEntryValues(values);
	}
	
	/**
	 * Returns the installed versionName, or "-" when the package manager cannot find this package.
	 */
	private String GetVersion() {
		PackageManager manager = _context.getPackageManager();
		PackageInfo info;
		String packageName = _context.getPackageName();
		String version = "";
		try {
			info = manager.getPackageInfo(packageName, 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			version = "-";
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Masks a value for display by returning one asterisk per character, e.g. "8080" becomes
	 * "****", so the summary shows only the length.
	 */
	private String HideCharInStr(String strAll, int skipCount) {
		String retStr = "";
		for (int i = 0; i < strAll.length(); i++) {
			retStr += "*";
		}
		return retStr;
	}

	/**
	 * Prepares the server address or port dialog: it loads the value stored under prefKey into the
	 * dialog's own EditText, masks it as a password, resets the lock flag and wires the lock icon.
	 * kbType true selects numeric input with default "0"; false selects text input with default
	 * "". editIP and lockView are fields, so they point at the dialog prepared most recently, and
	 * the shared timer acts on that one.
	 */
	private void PreferenceDialogInit(
			final EditTextPreference preferenceSetting, final String prefKey,
			final Boolean kbType) {

		isOpenLock = false;

		Dialog dialog = preferenceSetting.getDialog();

		lockView = (ImageView) dialog.findViewById(R.id.lockImageView);
		editIP = (EditText) dialog.findViewById(R.id.dialogConfirmValue);

		String pref = "";
		if (kbType) {
			editIP.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_VARIATION_PASSWORD); // Числовой
															// ввод со скрытием символов
			pref = mSharedPreferences.getString(prefKey, "0");
		} else {
			editIP.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD); // Включаем
																// режим пароля
			pref = mSharedPreferences.getString(prefKey, "");
		}
		editIP.setText(pref);

		lockView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing starts the two-second timer and lifting cancels it, so only an
				// uninterrupted hold reaches onFinish and toggles the lock.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					countDownLockTimer.start();
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					countDownLockTimer.cancel();
				}
				// Consuming ACTION_DOWN is what lets this listener receive the later ACTION_UP.
				return true;
			}
		});

		// On dismissal the field's text goes to the preference's own field, and the preference's
		// own dismiss handling stores it under prefKey only when OK was pressed. That write fires
		// onSharedPreferenceChanged and refreshes the summaries.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (editIP != null) {
					preferenceSetting.getEditText().setText(editIP.getText().toString());
				}
				preferenceSetting.onDismiss(dialog);
			}
		});
	}

	/**
	 * Redraws every summary from the stored values. It also resolves the selected tracker type to
	 * a Tracker and makes that the actual tracker in TrackerHelper. Missing keys fall back to
	 * DefaultSettings for the server and to the tracker's own address and port. The null checks
	 * let it run even when a preference is absent from the screen.
	 */
	private void UpdateSummary(SharedPreferences sharedPreferences) {
		DefaultSettings defSets = DefaultSettings.getInstance();

		String prefIpValue = sharedPreferences.getString(SERVER_IP,
				defSets.pultHost);

		if (serverIp != null) {
			serverIp.setSummary(HideCharInStr(prefIpValue, 1));
		}
		prefIpValue = sharedPreferences.getString(SERVER_PORT,
				Integer.toString(defSets.pultPort));

		if (serverPort != null) {
			serverPort.setSummary(HideCharInStr(prefIpValue, 1));
		}

		// Without a stored choice the type defaults to "gpsplanet".
		String trackerTypePref = sharedPreferences.getString(TRACKER_TYPE,
				"gpsplanet");

		Tracker actualTracker = TrackerHelper.GetTracker(TrackerType
				.getType(trackerTypePref));
		TrackerHelper.SetActualTracker(actualTracker);

		
		if (useTrackerName != null) {
			useTrackerName.setSummary(TrackerHelper.GetName(actualTracker.type(), getString(R.string.not_specified)));
		}
		
		// Tracker values are stored per type. With type "gpsplanet" the key is
		// "trackerIpgpsplanet", so switching types shows that type's own saved address or, if none
		// is saved, the tracker's built-in one.
		String trackerServerIPSettingKey = TRACKER_IP + trackerTypePref;
		String trackerIpValue = sharedPreferences.getString(
				trackerServerIPSettingKey, actualTracker.ip());

		if (trackerIp != null) {
			trackerIp.setSummary(trackerIpValue);
			// A tracker reporting locked settings gets read-only address and port fields.
			trackerIp.setEnabled(!actualTracker.isLockedSettings());
		}

		
		String trackerServerPortSettingKey = TRACKER_PORT + trackerTypePref;
		String trackerPortValue = sharedPreferences.getString(
				trackerServerPortSettingKey,
				Integer.toString(actualTracker.port()));

		if (trackerPort != null) {
			trackerPort.setSummary(trackerPortValue);
			trackerPort.setEnabled(!actualTracker.isLockedSettings());
		}

		String timeOutValue = sharedPreferences.getString(GPSTIMEOUT, "");

		if (gpsTimeout != null) {
			gpsTimeout.setSummary(timeOutValue);
		}

		String distanceValue = sharedPreferences.getString(GPSMINDISTANCE, "");

		if (gpsMinDistance != null) {
			gpsMinDistance.setSummary(distanceValue);
		}

		EditTextPreference prefVersion = (EditTextPreference) findPreference(VERSION);
		if (prefVersion != null) {
			prefVersion.setSummary(GetVersion());
		}

		EditTextPreference prefImei = (EditTextPreference) findPreference(IMEI);
		if (prefImei != null) {
			prefImei.setSummary(DefaultSettings.getInstance().getDeviceId());
		}
	}

	/**
	 * Makes pult mode exclusive: when its box is checked, tracker mode is cleared and the server
	 * fields become editable. Does nothing when the box is unchecked.
	 */
	private void checkPultChecked() {

		if (isUsePult != null && isUsePult.isChecked()) {
			isUseTracker.setChecked(false);
			isUsePult.setChecked(true);
			serverIp.setEnabled(true);
			serverPort.setEnabled(true);
		}
	}

	/**
	 * Counterpart of checkPultChecked: a checked tracker box clears pult mode and disables the
	 * server fields.
	 */
	private void checkTrackerChecked() {

		if (isUseTracker != null && isUseTracker.isChecked()) {
			isUseTracker.setChecked(true);
			isUsePult.setChecked(false);
			serverIp.setEnabled(false);
			serverPort.setEnabled(false);
		}
	}

	/**
	 * Looks up the preferences, fills the tracker list, applies the mode rules and installs the
	 * click handlers. It returns false before any rule runs if the store or a required preference
	 * is missing; trackerIp and trackerPort are not among the required ones.
	 */
	private boolean init(PreferenceActivity activity) {

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		isUsePhTracker = (CheckBoxPreference) findPreference(ISUSEPHTRACKER);
		isUseTracker = (CheckBoxPreference) findPreference(IS_USE_TRACKER);
		useTrackerName = (ListPreference) findPreference(TRACKER_TYPE);
		isUsePult = (CheckBoxPreference) findPreference(IS_USE_PULT);
		serverIp = (EditTextPreference) findPreference(SERVER_IP);
		serverPort = (EditTextPreference) findPreference(SERVER_PORT);
		trackerIp = (EditTextPreference) findPreference(TRACKER_IP);
		trackerPort = (EditTextPreference) findPreference(TRACKER_PORT);
		isUseVibro = (CheckBoxPreference) findPreference(ISUSEVIBRO);
		gpsTimeout = (EditTextPreference) findPreference(GPSTIMEOUT);
		gpsMinDistance = (EditTextPreference) findPreference(GPSMINDISTANCE);
		Preference preferenceChangeLog = findPreference(CHANGELOG);
		
		AddPaymentTrackerType();
		
		if (mSharedPreferences == null || isUsePhTracker == null
				|| isUseTracker == null || isUsePult == null || serverIp == null
				|| serverPort == null || isUseVibro == null
				|| gpsTimeout == null || gpsMinDistance == null
				|| preferenceChangeLog == null)
			return false;

		if (isUseVibro != null)
			isUseVibro.setChecked(mSharedPreferences.getBoolean(ISUSEVIBRO,
					true));

		// Order matters here. Pult is resolved first, so if both stored flags are true, pult wins
		// and tracker is cleared. If no mode is set at all, tracker becomes the default and
		// checkTrackerChecked then disables the server fields.
		checkPultChecked();

		if (isUsePult != null && isUseTracker != null && isUsePhTracker != null) {
			if (!isUsePult.isChecked() && !isUseTracker.isChecked()
					&& !isUsePhTracker.isChecked()) {
				isUseTracker.setChecked(true);
			}
		}

		checkTrackerChecked();
		
		UpdateSummary(mSharedPreferences);

		// Both server fields use the custom layout holding the lock icon and the masked field that
		// PreferenceDialogInit looks up by id.
		serverIp.setDialogLayoutResource(R.layout.change_settings_dialog);

		serverPort.setDialogLayoutResource(R.layout.change_settings_dialog);

		if (serverIp != null) {
			serverIp.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Returning false lets the preference carry on with its own click handling
					// after the dialog fields are prepared.
					PreferenceDialogInit(serverIp, SERVER_IP, false);
					return false;
				}
			});
		}

		if (serverPort != null) {
			serverPort.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					PreferenceDialogInit(serverPort, SERVER_PORT, true);
					return false;
				}
			});
		}

		if (preferenceChangeLog != null) {
			preferenceChangeLog
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							ChangeLogDialog changeLogDialog = new ChangeLogDialog(
									(Activity) _context);
							changeLogDialog.show();
							return false;
						}
					});
		}

		if (isUsePhTracker != null) {
			isUsePhTracker
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Selecting phone-tracker mode clears both other modes and sets
							// isAlarmPhTrackerMode to false. Unchecking is left to
							// onSharedPreferenceChanged, which re-checks the box when no mode
							// remains.
							if (isUsePhTracker.isChecked()) {
								isUsePult.setChecked(false);
								isUseTracker.setChecked(false);
								DefaultSettings.getInstance().isAlarmPhTrackerMode = false;
								serverIp.setEnabled(true);
								serverPort.setEnabled(true);
							}
							return true;
						}
					});
		}

		if (isUseTracker != null) {
			isUseTracker
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// If this click left both pult and tracker unchecked, the box is
							// checked again so a mode always stays selected. Choosing tracker or
							// pult sets isAlarmPhTrackerMode to null rather than false.
							if (!isUsePult.isChecked()
									&& !isUseTracker.isChecked())
								isUseTracker.setChecked(true);
							checkTrackerChecked();
							isUsePhTracker.setChecked(false);
							DefaultSettings.getInstance().isAlarmPhTrackerMode = null;
							return true;
						}
					});
		}

		if (isUsePult != null) {
			isUsePult
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Mirror of the tracker handler: pult is re-checked rather than left
							// with no mode.
							if (!isUsePult.isChecked()
									&& !isUseTracker.isChecked())
								isUsePult.setChecked(true);
							checkPultChecked();
							isUsePhTracker.setChecked(false);
							DefaultSettings.getInstance().isAlarmPhTrackerMode = null;
							return true;
						}
					});
		}

		// ВНИМАНИЕ: блок закрытия функций по
		// параметрам сборки

		if (DefaultSettings.getInstance().getIsFreeApp()) {
			// In the free build, tracker mode is forced and every mode box and the change log are
			// disabled, so the user cannot switch modes.
			isUseTracker.setChecked(true);
			isUseTracker.setEnabled(false);
			isUsePult.setEnabled(false);
			isUsePhTracker.setEnabled(false);
			preferenceChangeLog.setEnabled(false);
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// mSharedPreferences is not set yet at this point, so the default store is fetched
		// directly for registration.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		addPreferencesFromResource(R.xml.preference);

		_context = this;
	}

	@Override
	protected void onPause() {
		super.onPause();

		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// init runs once per activity instance; later resumes only re-register the listener that
		// onPause removed.
		if (mSharedPreferences == null) {
			init(this);
		}
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Ignores changes until init has found the mode boxes.
		if (isUsePhTracker == null && isUsePult == null && isUseTracker == null)
			return;

		// Unchecking phone-tracker mode while the other two are off is undone, so at least one
		// mode remains selected.
		if (key.equalsIgnoreCase(ISUSEPHTRACKER)) {
			if (!isUsePhTracker.isChecked() && !isUsePult.isChecked()
					&& !isUseTracker.isChecked()) {
				isUsePhTracker.setChecked(true);
			}
		}

		if (key.equals(TRACKER_TYPE)) {
			useTrackerName.setSummary(useTrackerName.getEntry().toString());
		}

		// Copies the shared trackerIp field into the key of the current type, e.g.
		// "trackerIpgpsplanet". That commit raises this listener again with the per-type key,
		// which matches no branch and only refreshes the summaries.
		if (key.equals(TRACKER_IP)) {
			String trackerTypePref = sharedPreferences.getString(TRACKER_TYPE,
					"gpsplanet");
			Tracker actualTracker = TrackerHelper.GetTracker(TrackerType
					.getType(trackerTypePref));

			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			prefsEditor.remove(TRACKER_IP + trackerTypePref);
			prefsEditor.putString(TRACKER_IP + trackerTypePref,
					sharedPreferences.getString(TRACKER_IP, actualTracker.ip()));
			prefsEditor.commit();
		}

		// Same per-type copy for the port, which defaults to the tracker's own port.
		if (key.equals(TRACKER_PORT)) {
			String trackerTypePref = sharedPreferences.getString(TRACKER_TYPE,
					"gpsplanet");
			Tracker actualTracker = TrackerHelper.GetTracker(TrackerType
					.getType(trackerTypePref));

			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			prefsEditor.remove(TRACKER_PORT + trackerTypePref);
			prefsEditor.putString(
					TRACKER_PORT + trackerTypePref,
					sharedPreferences.getString(TRACKER_PORT,
							Integer.toString(actualTracker.port())));
			prefsEditor.commit();
		}

		// Runs for every key, so the summaries and the actual tracker follow any change, including
		// a new tracker type.
		UpdateSummary(sharedPreferences);

	}

	/**
	 * Reset to false each time a dialog is prepared, so the first two-second hold in each dialog
	 * always takes the open branch.
	 */
	boolean isOpenLock = false;
	EditText editIP;
	ImageView lockView;

	// Удержание значка замка в течение 2 секунд переключает возможность редактирования
	CountDownTimer countDownLockTimer = new CountDownTimer(2000, 1000) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			isOpenLock = !isOpenLock;
			if (isOpenLock) {
				lockView.setImageResource(R.drawable.lock_open);
				editIP.setEnabled(true);
			} else {
				lockView.setImageResource(R.drawable.lock_closed);
				editIP.setEnabled(false);
			}
		}
	};

}
