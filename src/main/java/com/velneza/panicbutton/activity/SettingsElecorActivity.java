/*
 * Settings screen for a build fixed to pult mode: the user picks a pult from a list, and its
 * address and port are written into the serverIp and serverPort keys instead of being typed in.
 * init runs on the first onResume. It forces the mode flags to pult only, fills the pult list and
 * attaches the change-log handler. After that, every stored change goes through
 * onSharedPreferenceChanged to UpdateSummary, which resolves the selected pult, hands it to
 * ElecorPultHelper and refreshes the summaries.
 */
package com.velneza.panicbutton.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.velneza.panicbutton.DefaultSettings;
import com.velneza.panicbutton.R;
import com.velneza.panicbutton.model.ElecorPult;
import com.velneza.panicbutton.model.ElecorPultType;
import com.velneza.panicbutton.utils.ChangeLogDialog;
import com.velneza.panicbutton.utils.ElecorPultHelper;

import java.util.List;

import org.apache.http.NameValuePair;

@SuppressWarnings("deprecation")
public class SettingsElecorActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	private SharedPreferences mSharedPreferences;
	private final String SERVER_IP = "serverIp";
	private final String SERVER_PORT = "serverPort";
	private final String IS_USE_TRACKER = "isUseTracker";
	private final String IS_USE_PULT = "isUsePult";
	private final String ISUSEPHTRACKER = "isUsePhTracker";
	private final String PULT_TYPE = "pultTypePref";
	private final String GPSTIMEOUT = "gpsTimeout";
	private final String GPSMINDISTANCE = "gpsMinDistance";
	private final String VERSION = "version";
	private final String CHANGELOG = "changelog";
	private final String IMEI = "imeiText";
	private final String ISUSEVIBRO = "isUseVibro";

	Context _context;
	CheckBoxPreference isUseVibro;
	EditTextPreference gpsTimeout;
	EditTextPreference gpsMinDistance;

	ListPreference usePultName;

	/**
	 * Fills the pult list from DefaultSettings, keeping labels and stored values in parallel
	 * arrays by index.
	 */
	private void AddPultType() {
		DefaultSettings defSets = DefaultSettings.getInstance();
		List<NameValuePair> pults = defSets.elecorPults;

		String[] entries = new String[pults.size()];
		String[] values = new String[pults.size()];

		for (int i = 0; i < pults.size(); i++) {
			entries[i] = pults.get(i).getName();
			values[i] = pults.get(i).getValue();
		}

		usePultName.setEntries(entries);
		usePultName.setEntryValues(values);
	}

	/**
	 * Returns the installed versionName, or "-" if the package cannot be found.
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
	 * Resolves pultTypePref (default "elecor") to a pult, makes it the actual pult and copies its
	 * address and port into serverIp and serverPort, so those keys always follow the selected
	 * pult. The port is stored as a string, e.g. 5000 becomes "5000".
	 */
	private void UpdateSummary(SharedPreferences sharedPreferences) {
		String ptSetting = sharedPreferences.getString(PULT_TYPE, "elecor");

		ElecorPult usePult = ElecorPultHelper.GetPult(ElecorPultType
				.getType(ptSetting));
		ElecorPultHelper.SetActualPult(usePult);

		if (usePultName != null) {
			usePultName.setSummary(ElecorPultHelper.GetName(usePult.type(),
					getString(R.string.not_specified)));
		}

		// This commit notifies this activity's listener, so UpdateSummary is entered again; the
		// second pass writes the same values.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(SERVER_IP, usePult.ip());
		editor.putString(SERVER_PORT, String.valueOf(usePult.port()));
		editor.commit();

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
	 * The flag writes run first, so opening this screen always leaves only pult mode on, whatever
	 * was stored before.
	 */
	private boolean init(PreferenceActivity activity) {

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor sharedPreferences = mSharedPreferences.edit();
		sharedPreferences.putBoolean(IS_USE_TRACKER, false);
		sharedPreferences.putBoolean(ISUSEPHTRACKER, false);
		sharedPreferences.putBoolean(IS_USE_PULT, true);
		sharedPreferences.commit();

		usePultName = (ListPreference) findPreference(PULT_TYPE);
		isUseVibro = (CheckBoxPreference) findPreference(ISUSEVIBRO);
		gpsTimeout = (EditTextPreference) findPreference(GPSTIMEOUT);
		gpsMinDistance = (EditTextPreference) findPreference(GPSMINDISTANCE);
		Preference preferenceChangeLog = findPreference(CHANGELOG);

		AddPultType();

		if (mSharedPreferences == null)
			return false;

		if (isUseVibro != null)
			isUseVibro.setChecked(mSharedPreferences.getBoolean(ISUSEVIBRO,
					true));

		UpdateSummary(mSharedPreferences);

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

		// Pult mode uses null here, matching the pult and tracker handlers of SettingsActivity.
		DefaultSettings.getInstance().isAlarmPhTrackerMode = null;

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		// Loads the Elecor preference layout; the listener was registered on the default store
		// above because mSharedPreferences stays null until init.
		addPreferencesFromResource(R.xml.preference_elecor);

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

		// init runs only on the first resume; onPause removes the listener and this call re-adds
		// it.
		if (mSharedPreferences == null) {
			init(this);
		}
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		if (PULT_TYPE.equals(key)) mSharedPreferences.edit().commit();

		// Every change, including the writes UpdateSummary makes itself, refreshes the pult and
		// the summaries.
		UpdateSummary(sharedPreferences);

	}

}
