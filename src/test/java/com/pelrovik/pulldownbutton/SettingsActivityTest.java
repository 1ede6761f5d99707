/*
 * Robolectric tests for SettingsActivity. The default screen must show the expected title, and its
 * preference click listeners must start the battery settings, send the "recents" command and open
 * a web link. With the "menu" extra set to 1, the activity must open with no preference screen and
 * pause without failing.
 */
package com.pelrovik.pulldownbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;

import com.pelrovik.loopbutton.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void infoMenuOpensBatterySettingsSendsRecentsAndOpensLink() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(activity.getString(R.string.lock_title), activity.getActionBar().getTitle().toString());

        // The click helper calls the preference's listener directly, so no list view or layout has
        // to exist.
        click(activity, "pref_battery_1");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        click(activity, "pref_battery_3");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.pelrovik.pulldownbutton.ACC_LISTENER_SERVICE", sent.get(0).getAction());
        assertEquals("recents", sent.get(0).getStringExtra("command"));

        click(activity, "pref_battery_4");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Only the scheme of the link is checked, not the full address.
        assertEquals("https", link.getData().getScheme());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void otherMenuOpensEmptyAndResumesAndPauses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("menu", 1);
        // setup() takes the activity through create, start and resume before the pause below.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();

        assertNull(controller.get().getPreferenceScreen());
        controller.pause();
    }

    @SuppressWarnings("deprecation")
    private static void click(SettingsActivity activity, String key) {
        Preference pref = activity.findPreference(key);
        // Throws NullPointerException if no preference has the key or it has no click listener,
        // which fails the test.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }
}
