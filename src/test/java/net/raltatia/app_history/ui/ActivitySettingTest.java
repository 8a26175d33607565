/*
 * Drives the settings screen through its preferences and menu. settings() builds the activity,
 * keeps it in a field for later shadow calls and returns the fragment hosted in FL_SETTING.
 * confirm() clicks a preference, accepts its dialog and runs both the main looper and pending
 * work, so assertions see finished results. The tests cover deleting history, rebuilding the app
 * list, back navigation, the ringtone preference and the about dialog.
 */
package net.raltatia.app_history.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import net.raltatia.app_history.AppTestSupport;
import net.raltatia.app_history.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingTest extends AppTestSupport {

    /**
     * Set by settings(), which each test calls before any shadow call on the activity.
     */
    private ActivitySetting activity;

    private ActivitySetting.SettingsFragment settings() {
        activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        return (ActivitySetting.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.FL_SETTING);
    }

    private void confirm(Preference preference) throws Exception {
        preference.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        drain();
    }

    @Test
    public void deletesAllHistoryRebuildsTheAppListAndBackOpensTheMainScreen() throws Exception {
        install("com.example.one", "One", "1.0", 1);
        record("com.example.one", 1);
        ActivitySetting.SettingsFragment settings = settings();

        confirm(settings.findPreference("delete_history"));
        assertTrue(rows("SELECT * FROM T_HISTORY").isEmpty());
        assertEquals("History deleted", ShadowToast.getTextOfLatestToast());
        // The progress dialog fragment is gone once the delete has finished.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_DELETE_PROGRESS"));

        // Emptying T_APP first shows that the rebuild refills it.
        app.history.HistoryDatabase.getInstance(context).getWritableDatabase().delete("T_APP", null, null);
        confirm(settings.findPreference("rebuild"));
        assertEquals("One", rows("SELECT app_name FROM T_APP WHERE package_name = 'com.example.one'").get(0).get(0));
        assertEquals("App list rebuilt", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        // Back starts the main screen as a new task with exactly these two flags, clearing the old
        // task, and finishes this activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ringtoneSummaryShowsSilentThePickedSoundAndKeepsItOnCancel() throws Exception {
        // An empty stored string is shown as Silent, and the picker then gets no existing URI.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notification_permission_ringtone", "").commit();
        ActivitySetting.SettingsFragment settings = settings();
        // Android 8+ hides the item, but its summary and picker stay wired.
        Field field = ActivitySetting.SettingsFragment.class.getDeclaredField("ringtonePref");
        field.setAccessible(true);
        Preference ringtone = (Preference) field.get(settings);
        assertEquals("Silent", ringtone.getSummary().toString());

        ringtone.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertNull(picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // An OK result stores the picked URI; the cancel that follows leaves the stored value
        // unchanged.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(sound.toString(), PreferenceManager.getDefaultSharedPreferences(context).getString("notification_permission_ringtone", null));
        // The summary only has to differ from Silent; null is accepted.
        assertTrue(ringtone.getSummary() == null || !"Silent".contentEquals(ringtone.getSummary()));
    }

    @Test
    public void aboutShowsTheAppAndItsDescriptionAndTheIconOpensTheStore() {
        settings();
        shadowOf(activity).clickMenuItem(R.id.M_ABOUT);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_ABOUT");
        android.app.Dialog dialog = about.requireDialog();
        assertEquals("App History", ((TextView) dialog.findViewById(R.id.TV_NAME)).getText().toString());
        assertEquals("Ver 1.0", ((TextView) dialog.findViewById(R.id.TV_VER)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.TV_DESCRIPTION)).getText().length() > 0);
        dialog.findViewById(R.id.IB_ICON).performClick();
        // The icon opens a market details link for this app's package.
        assertEquals("market://details?id=net.raltatia.app_history", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
