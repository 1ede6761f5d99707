/*
 * Robolectric shadow for AccessibilityService plus static helpers used by the service tests, which
 * install it through @Config(shadows = ServiceHost.class). The shadow keeps a settable
 * AccessibilityServiceInfo and records disableSelf in a flag. connect builds and connects an
 * AccService. host gets its shadow back, and command sends a command broadcast and runs the main
 * looper so the service handles it before returning.
 */
package com.pelrovik.pulldownbutton;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part that Robolectric leaves out: the service info the system keeps for a connected
 * service, disableSelf(), and a home app, then the start as the system does it.
 */
@Implements(AccessibilityService.class)
public class ServiceHost extends ShadowAccessibilityService {
    /**
     * Service tests broadcast on this action with a "command" extra to reach the service.
     */
    static final String COMMANDS = "com.pelrovik.pulldownbutton.ACC_LISTENER_SERVICE";

    /**
     * Starts as an empty info object that the service can read and modify before anything has set
     * one.
     */
    private AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    /**
     * Set only by disableSelf; tests read it to see that the "disable" command was handled.
     */
    boolean disabled;

    @Implementation
    protected AccessibilityServiceInfo getServiceInfo() {
        return info;
    }

    @Implementation
    protected void setServiceInfo(AccessibilityServiceInfo info) {
        this.info = info;
    }

    @Implementation
    protected void disableSelf() {
        disabled = true;
    }

    static ServiceController<AccService> connect() {
        // The launcher activity, with MAIN, HOME and DEFAULT categories, gives the package manager
        // a home app to resolve.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName home = new ComponentName("org.home", "org.home.Launcher");
        pm.addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, filter);
        ServiceController<AccService> controller = Robolectric.buildService(AccService.class).create();
        // Only create() runs through the controller. onServiceConnected is then called directly,
        // and each call to connect builds a new service instance.
        controller.get().onServiceConnected();
        return controller;
    }

    static ServiceHost host(AccService service) {
        // The cast picks the AccessibilityService overload of shadowOf. Casting the result to
        // ServiceHost works only in tests that register this shadow.
        return (ServiceHost) shadowOf((AccessibilityService) service);
    }

    static void command(String command) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(COMMANDS).putExtra("command", command));
        // Sending a broadcast only queues it, so idling the main looper delivers it before command
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
