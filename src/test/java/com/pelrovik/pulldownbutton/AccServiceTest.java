/*
 * Robolectric tests that drive AccService through the ServiceHost shadow. Each test first writes
 * preferences, then connects the service. It then presses the accessibility button or broadcasts
 * commands, and compares the global actions the shadow recorded with the expected list. Some
 * actions are posted with a delay, so tests move the main looper clock forward (200 or 600 ms)
 * before checking for them. The order matters: preferences are read when the service connects, and
 * later changes only take effect after a "refresh_values" command.
 */
package com.pelrovik.pulldownbutton;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static com.pelrovik.pulldownbutton.ServiceHost.command;
import static com.pelrovik.pulldownbutton.ServiceHost.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class AccServiceTest {
    /**
     * Robolectric creates a fresh application for each test, so these preferences start empty in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static void press(AccService service) {
        // Goes through the shadow of the service's accessibility button controller, so the
        // service's registered button callback runs as if the user tapped the button.
        shadowOf(service.getAccessibilityButtonController()).performAccessibilityButtonClick();
    }

    private static void idle(int millis) {
        // Advances the paused main looper's virtual clock by the given time. Any task posted with
        // a delay inside that window runs before the method returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<Integer> actions(AccService service) {
        // The list the shadow keeps of every performGlobalAction call, in call order; one test
        // clears it so later assertions count from a clean start.
        return host(service).getGlobalActionsPerformed();
    }

    /** A system UI window; with a row of five buttons at one height across the middle when navBar. */
    private static AccessibilityNodeInfo systemUi(boolean navBar) {
        // Only the package name marks the window as system UI. Without navBar the root has no
        // children at all.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.android.systemui");
        for (int i = 0; navBar && i < 5; i++) {
            AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
            // Each button is 60 wide, side by side, all spanning y 400 to 440. For example, i = 0
            // gives (0,400,60,440) and i = 4 gives (240,400,300,440), making a 300-wide row at one
            // height.
            button.setBoundsInScreen(new Rect(i * 60, 400, i * 60 + 60, 440));
            shadowOf(root).addChild(button);
        }
        return root;
    }

    @Test
    public void firstPressOpensNotificationsOrClosesQuickSettingsOrRunsBottomActionOverNavBar() {
        prefs.edit().putString("pref_qs_action", "3").putString("pref_notif_action", "2").commit();
        AccService service = ServiceHost.connect().get();

        // No root is set for the active window yet, so this press should only open the
        // notifications.
        press(service);
        assertEquals(Arrays.asList(GLOBAL_ACTION_NOTIFICATIONS), actions(service));
        idle(600);

        // A system UI root without the button row. With these preference values, the test expects
        // one BACK right away and a second BACK only after the 600 ms idle.
        host(service).setRootInActiveWindow(systemUi(false));
        press(service);
        assertEquals(Arrays.asList(GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_BACK), actions(service));
        idle(600);
        assertEquals(Arrays.asList(GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK),
                actions(service));

        // Clearing drops the earlier actions, so the next assertion sees only what the nav-bar
        // press causes.
        actions(service).clear();
        host(service).setRootInActiveWindow(systemUi(true));
        press(service);
        idle(600);
        // Over the five-button row, the press is expected to yield a single BACK in total once the
        // delay has passed.
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK), actions(service));
    }

    @Test
    public void secondPressOpensQuickSettingsAfterTheNotificationsWindow() {
        prefs.edit().putBoolean("pref_double_tap", true).putString("pref_action", "3").commit();
        AccService service = ServiceHost.connect().get();

        press(service);
        // The second press comes before any idle, so it counts as a second press of the pair.
        // Quick settings must not appear until the 600 ms delay runs.
        press(service);
        assertEquals(Arrays.asList(GLOBAL_ACTION_NOTIFICATIONS), actions(service));
        idle(600);
        assertEquals(Arrays.asList(GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_QUICK_SETTINGS), actions(service));
    }

    @Test
    public void secondPressRunsRecentsTwice() {
        prefs.edit().putBoolean("pref_double_tap", true).putString("pref_action", "6").commit();
        AccService service = ServiceHost.connect().get();

        press(service);
        press(service);
        // Unlike quick settings, recents runs at once on the second press and is expected again
        // after 200 ms.
        assertEquals(Arrays.asList(GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_RECENTS), actions(service));
        idle(200);
        assertEquals(Arrays.asList(GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_RECENTS, GLOBAL_ACTION_RECENTS),
                actions(service));
    }

    @Test
    public void secondPressGoesBackAndOpensSettingsOrWebSearch() {
        prefs.edit().putString("pref_notif_action", "5").commit();
        AccService service = ServiceHost.connect().get();
        press(service);
        press(service);
        assertEquals(Arrays.asList(GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_BACK), actions(service));
        // getNextStartedActivity removes the intent it returns, so the later check at the web
        // search step sees only the newer start.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(service).getNextStartedActivity().getAction());
        idle(600);

        prefs.edit().putString("pref_notif_action", "8").commit();
        // Without this command the service would keep the value it read on connect.
        command("refresh_values");
        press(service);
        press(service);
        // Earlier actions are still in the list, so only the last entry is checked.
        assertEquals(GLOBAL_ACTION_BACK, (int) actions(service).get(actions(service).size() - 1));
        assertEquals(Intent.ACTION_WEB_SEARCH, shadowOf(service).getNextStartedActivity().getAction());
    }

    @Test
    public void commandsReportRecentsDisableAndIgnoreMissingCommand() {
        AccService service = ServiceHost.connect().get();

        // A command broadcast with no "command" extra. It must be ignored without throwing and
        // without performing an action.
        app.sendBroadcast(new Intent(ServiceHost.COMMANDS));
        command("report");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The reply to "report" is the most recent broadcast, sent on the listener action with a
        // "message" extra.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.pelrovik.pulldownbutton.ACT_LISTENER_SERVICE", answer.getAction());
        assertEquals("ready", answer.getStringExtra("message"));
        assertTrue(actions(service).isEmpty());

        command("recents");
        assertEquals(Arrays.asList(GLOBAL_ACTION_RECENTS), actions(service));

        assertFalse(host(service).disabled);
        command("disable");
        assertTrue(host(service).disabled);
    }

    @Test
    public void refreshListsWritesDefaultsOnlyWhenStoredListsAreEmpty() {
        prefs.edit().putStringSet("whitelist_horizontal", Collections.singleton("org.kept")).commit();
        // The controller is not needed. The command broadcast reaches the service through the
        // receiver it registered on connect.
        ServiceHost.connect();

        command("refresh_lists");

        assertTrue(prefs.getStringSet("blacklist_vertical", null).contains("com.android.calculator2"));
        assertTrue(prefs.getStringSet("whitelist_vertical", null).isEmpty());
        assertEquals(Collections.singleton("org.kept"), prefs.getStringSet("whitelist_horizontal", null));
    }

    @Test
    public void configurationChangeReachesServiceThroughScreenStateReceiver() {
        AccService service = ServiceHost.connect().get();
        // Robolectric's default qualifiers give a portrait screen, so the width starts smaller
        // than the height.
        assertTrue(service.screenWidth < service.screenHeight);

        // Switches the configuration to landscape. The broadcast and the looper idle then deliver
        // the change to the service's receiver before the check.
        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.screenWidth > service.screenHeight);
    }

    @Test
    public void destroyUnregistersButtonAndReceiversAndDropsPendingActions() {
        prefs.edit().putString("pref_qs_action", "3").commit();
        ServiceController<AccService> controller = ServiceHost.connect();
        AccService service = controller.get();
        // The receiver count after connect. After destroy it must drop by exactly two, the
        // receivers the service registered.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        host(service).setRootInActiveWindow(systemUi(false));
        // Over the system UI root, this press produces one immediate BACK and schedules a second
        // one.
        press(service);

        controller.destroy();
        // The delayed BACK, the button press and the "recents" command after destroy must all have
        // no effect, so only the first BACK remains.
        idle(600);
        press(service);
        command("recents");

        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK), actions(service));
        assertEquals(receivers - 2, shadowOf(app).getRegisteredReceivers().size());
    }
}
