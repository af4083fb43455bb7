/*
 * Drives the app's settings screens under Robolectric, opened from the main screen's settings
 * button. openSettings checks which PreferenceActivity the started intent names, builds that
 * screen from the intent and keeps its controller in settingsController. closeSettings uses that
 * controller to tear the screen down and then pauses and resumes the main activity, so in a test
 * it must follow openSettings. The tests cover the exclusive mode checkboxes, masked server
 * summaries, tracker addresses kept per tracker type, the press-and-hold lock on the server
 * address dialog, the about entries, the Elecor screen's forced pult mode, and the device id used
 * when phone-state permission is denied.
 */
package com.velneza.panicbutton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.velneza.panicbutton.activity.SettingsActivity;
import com.velneza.panicbutton.activity.SettingsElecorActivity;
import com.velneza.panicbutton.utils.ElecorPultHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {
    /**
     * Controller of the screen last opened by openSettings; it stays null until then, so
     * closeSettings before openSettings throws NullPointerException.
     */
    private ActivityController<? extends PreferenceActivity> settingsController;

    /** The settings button opens the given screen; the host starts it. */
    private PreferenceActivity openSettings(Class<? extends PreferenceActivity> screen) {
        click(R.id.settingsButton);
        // If the click started no activity this is null, and the next line then throws
        // NullPointerException rather than failing the assertion.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the same intent keeps whatever the main screen put on it; setup() takes
        // the screen through create to resume, so its preferences exist before any findPreference.
        settingsController = Robolectric.buildActivity(screen, intent).setup();
        return settingsController.get();
    }

    /** Back on the main screen. */
    private void closeSettings() {
        // The settings screen is destroyed first, then the main activity is paused and resumed, as
        // when a user comes back to it.
        settingsController.pause().stop().destroy();
        activityController.pause().resume();
        idle();
    }

    /**
     * The cast is unchecked, so T is picked by the caller's variable; a key bound to another
     * Preference type fails with ClassCastException at the caller's assignment, not inside find.
     */
    @SuppressWarnings("unchecked")
    private <T extends Preference> T find(PreferenceActivity settings, String key) {
        return (T) settings.findPreference(key);
    }

    private void tap(PreferenceActivity settings, Preference preference) {
        // Runs the preference's own click handling as a tap would, so checkbox toggles happen and
        // dialog preferences open their dialogs.
        preference.performClick(settings.getPreferenceScreen());
        idle();
    }

    @Test
    public void modesAreExclusiveAndTrackerAddressesAreKeptPerType() {
        openMain();
        PreferenceActivity settings = openSettings(SettingsActivity.class);
        CheckBoxPreference pult = find(settings, "isUsePult");
        CheckBoxPreference tracker = find(settings, "isUseTracker");
        CheckBoxPreference phone = find(settings, "isUsePhTracker");
        EditTextPreference serverIp = find(settings, "serverIp");
        EditTextPreference serverPort = find(settings, "serverPort");
        assertTrue(tracker.isChecked());
        assertFalse(serverIp.isEnabled());

        // Each tap checks one mode and clears the other two; the server address fields are enabled
        // for pult and phone tracker but not for tracker.
        tap(settings, pult);
        assertTrue(pult.isChecked());
        assertFalse(tracker.isChecked());
        assertTrue(serverIp.isEnabled() && serverPort.isEnabled());
        tap(settings, tracker);
        assertFalse(pult.isChecked());
        assertFalse(serverIp.isEnabled() || serverPort.isEnabled());
        tap(settings, phone);
        assertFalse(pult.isChecked() || tracker.isChecked());
        assertTrue(serverIp.isEnabled());
        assertEquals(Boolean.FALSE, DefaultSettings.getInstance().isAlarmPhTrackerMode);
        // A second tap on the mode already chosen must leave it checked, so a mode box is never
        // left with all three cleared.
        tap(settings, phone);
        assertTrue(phone.isChecked());

        prefs.edit().putString("serverIp", "127.0.0.1").putString("serverPort", "5000").commit();
        assertEquals("*********", serverIp.getSummary());
        assertEquals("****", serverPort.getSummary());

        ListPreference trackerType = find(settings, "trackerTypePref");
        EditTextPreference trackerIp = find(settings, "trackerIp");
        EditTextPreference trackerPort = find(settings, "trackerPort");
        assertArrayEquals(new CharSequence[]{"Gpsplanet", "Wialon"}, trackerType.getEntries());
        assertFalse(trackerIp.isEnabled() || trackerPort.isEnabled());
        // Tracker addresses are stored under the key followed by the type value, e.g. "trackerIp"
        // + "wialon" = "trackerIpwialon", so choosing Wialon shows the values saved for it and an
        // edit writes back to that key.
        prefs.edit().putString("trackerIpwialon", "127.0.0.1").putString("trackerPortwialon", "5001").commit();
        trackerType.setValue("wialon");
        assertEquals("Wialon", trackerType.getSummary());
        assertTrue(trackerIp.isEnabled() && trackerPort.isEnabled());
        assertEquals("127.0.0.1", trackerIp.getSummary());
        assertEquals("5001", trackerPort.getSummary());
        trackerIp.setText("127.0.0.2");
        assertEquals("127.0.0.2", prefs.getString("trackerIpwialon", null));
        assertEquals("127.0.0.2", trackerIp.getSummary());
    }

    @Test
    public void serverAddressUnlocksAfterTwoSecondsAndAnEmptyOneKeepsTheServer() throws Exception {
        usePult(station.port());
        startApp();
        // Waits for the app's connection to the station, so the check at the end can tell whether
        // a second one was opened.
        waitFor(() -> station.clients() == 1);
        PreferenceActivity settings = openSettings(SettingsActivity.class);
        EditTextPreference serverIp = find(settings, "serverIp");
        tap(settings, serverIp);
        Dialog dialog = serverIp.getDialog();
        ImageView lock = (ImageView) dialog.findViewById(R.id.lockImageView);
        EditText field = (EditText) dialog.findViewById(R.id.dialogConfirmValue);
        assertEquals("127.0.0.1", field.getText().toString());
        assertFalse(field.isEnabled());

        // A press released before the hold time does not unlock, even after more idle time; a new
        // press held for idleFor(2) enables the field and shows lock_open.
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idleFor(1);
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleFor(2);
        assertFalse(field.isEnabled());
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idleFor(2);
        assertTrue(field.isEnabled());
        assertEquals(R.drawable.lock_open, shadowOf(lock.getDrawable()).getCreatedFromResId());

        // Saving an empty address stores "" but leaves the running connection alone: the panic
        // message still reaches the same station, and it still counts one client.
        field.setText("");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", prefs.getString("serverIp", null));
        closeSettings();
        click(R.id.panicButton);
        waitForReceived(station, "+RESP:GTSOS," + ID);
        assertEquals(1, station.clients());
    }

    @Test
    public void aboutShowsChangelogVersionAndDeviceId() {
        openMain();
        PreferenceActivity settings = openSettings(SettingsActivity.class);
        tap(settings, find(settings, "changelog"));
        assertEquals(settings.getString(R.string.changelog_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("1.0", find(settings, "version").getSummary());
        assertEquals(ID, find(settings, "imeiText").getSummary());
    }

    @Test
    public void elecorBuildForcesPultModeWithTheChosenPultsAddress() throws Exception {
        // Set before openMain so the settings button starts SettingsElecorActivity, which
        // openSettings asserts.
        DefaultSettings.IsElenorApp = true;
        openMain();
        PreferenceActivity settings = openSettings(SettingsElecorActivity.class);
        ListPreference pultType = find(settings, "pultTypePref");
        assertArrayEquals(new CharSequence[]{"ELECOR"}, pultType.getEntries());
        assertEquals("ELECOR", pultType.getSummary());
        // Opening the Elecor screen alone writes pult mode and the address of
        // ElecorPultHelper.GetActualPult() into prefs, clearing both tracker modes.
        assertTrue(prefs.getBoolean("isUsePult", false));
        assertFalse(prefs.getBoolean("isUseTracker", true) || prefs.getBoolean("isUsePhTracker", true));
        assertEquals(ElecorPultHelper.GetActualPult().ip(), prefs.getString("serverIp", null));
        assertEquals(String.valueOf(ElecorPultHelper.GetActualPult().port()), prefs.getString("serverPort", null));

        // Torn down without closeSettings; usePult then overwrites the pult address so the started
        // service connects to the test station.
        settingsController.pause().stop().destroy();
        usePult(station.port()); // the test host stands in for the pult's address
        startService();
        waitFor(() -> station.clients() == 1);
    }

    @Test
    public void withoutPhonePermissionTheDeviceIdIsTheAdvertisingId() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        usePult(station.port());
        startApp();
        // The id is filled in after start, so the test polls until it is non-empty; without
        // READ_PHONE_STATE it must be 15 upper-case hex characters.
        waitFor(() -> !DefaultSettings.getInstance().getDeviceId().isEmpty());
        String id = DefaultSettings.getInstance().getDeviceId();
        assertTrue(id, id.matches("[0-9A-F]{15}"));
        click(R.id.panicButton);
        // The trailing comma makes the match fail if the id sent is longer than the one read from
        // settings.
        waitForReceived(station, "+RESP:GTSOS," + id + ",");
    }
}
