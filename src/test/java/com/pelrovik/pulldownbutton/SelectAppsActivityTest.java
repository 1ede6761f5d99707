/*
 * Robolectric tests for SelectAppsActivity, which lists apps with a tick box and keeps the ticks
 * in the string-set preference named by the "list_name" extra. The app list loads in an AsyncTask,
 * whose executor is made to run inline so the list is ready after setup. Destroying the activity
 * is expected to write the ticks back and broadcast "refresh_lists". If the list never loaded, the
 * stored set must stay untouched.
 */
package com.pelrovik.pulldownbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrovik.loopbutton.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SelectAppsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so the list is filled during setup and the
        // looper idle that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Restores the default executor so the override, and the no-op one in a later test, does
        // not carry over to other tests.
        ShadowPausedAsyncTask.reset();
    }

    private void install(String packageName, String label, boolean launchable) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // Only packages with a MAIN/LAUNCHER activity are expected in the list. A package without
        // one, like org.hidden, must not appear.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    private ActivityController<SelectAppsActivity> open(String listName) {
        Intent intent = new Intent(context, SelectAppsActivity.class).putExtra("list_name", listName);
        ActivityController<SelectAppsActivity> controller =
                Robolectric.buildActivity(SelectAppsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static CheckBox tick(ListView list, int position) {
        // Builds a new row view for the position each time. The check box state therefore comes
        // from the adapter's data, not from a view on screen.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.checkbox);
    }

    private static String label(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void listsLaunchableAppsSortedWithStoredTicksAndSavesTicksOnDestroy() {
        install("org.zeta", "Zeta", true);
        install("org.alpha", "Alpha", true);
        install("org.hidden", "Hidden", false);
        install("org.mid", "Mid", true);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("blacklist_vertical", new HashSet<>(Arrays.asList("org.mid", "org.gone"))).commit();

        ActivityController<SelectAppsActivity> controller = open("blacklist_vertical");
        ListView list = controller.get().getListView();

        assertEquals(3, list.getAdapter().getCount());
        // Rows are sorted by label, not by install order or package name.
        assertEquals(Arrays.asList("Alpha", "Mid", "Zeta"), Arrays.asList(label(list, 0), label(list, 1), label(list, 2)));
        assertFalse(tick(list, 0).isChecked());
        assertTrue(tick(list, 1).isChecked());

        shadowOf(list).performItemClick(0);
        // Each click toggles its row: Alpha becomes ticked and the stored Mid becomes unticked.
        shadowOf(list).performItemClick(1);
        assertTrue(tick(list, 0).isChecked());
        assertFalse(tick(list, 1).isChecked());

        controller.pause().stop().destroy();
        Set<String> stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("blacklist_vertical", null);
        assertEquals(new HashSet<>(Arrays.asList("org.alpha")), stored);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The first broadcast sent, so the destroy path must not have sent any earlier one.
        assertEquals("com.pelrovik.pulldownbutton.ACC_LISTENER_SERVICE", sent.get(0).getAction());
        assertEquals("refresh_lists", sent.get(0).getStringExtra("command"));
    }

    @Test
    public void leavingBeforeTheListLoadsKeepsTheStoredTicks() {
        // A no-op executor never runs the loading task, so the list stays unloaded for the whole
        // activity lifetime.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Set<String> stored = Collections.singleton("org.mid");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("blacklist_vertical", stored).commit();

        open("blacklist_vertical").pause().stop().destroy();

        assertEquals(stored, PreferenceManager.getDefaultSharedPreferences(context).getStringSet("blacklist_vertical", null));
    }

    @Test
    public void unpaidSixthTickShowsUpgradeDialogInstead() {
        for (int i = 1; i <= 6; i++) install("org.app" + i, "App " + i, true);
        ListView list = open("whitelist_vertical").get().getListView();

        // Five ticks are accepted without any dialog.
        for (int i = 0; i < 5; i++) shadowOf(list).performItemClick(i);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(list).performItemClick(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.upgrade_popup_title), shadowOf(dialog).getTitle().toString());
        // The sixth click opens the upgrade dialog instead of ticking the row, and the earlier
        // ticks stay set.
        assertFalse(tick(list, 5).isChecked());
        assertTrue(tick(list, 4).isChecked());
    }
}
