/*
 * Robolectric tests for the floating button the service adds through the window manager after a
 * "show_overlay" command. Touches go straight to the added view with dispatchTouchEvent. The
 * gestures the service dispatches in response are read back from the ServiceHost shadow. Helpers
 * find the overlay as view 0 in the shadow window manager, and measure how wide its bitmap is
 * drawn and which way the last stroke moves. The tests check that position, image size and the
 * timer state change as expected.
 */
package com.pelrovik.pulldownbutton;

import static com.pelrovik.pulldownbutton.ServiceHost.command;
import static com.pelrovik.pulldownbutton.ServiceHost.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class OverlayTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private AccService service;

    @Before
    public void setUp() {
        // Makes Settings.canDrawOverlays report true for every test in this class.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void show() {
        service = ServiceHost.connect().get();
        command("show_overlay");
    }

    private List<View> views() {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // The shadow lists every view added through this window manager. With one overlay, index 0
        // is the button.
        return wm.getViews();
    }

    private int shownWidth() {
        ImageView overlay = (ImageView) views().get(0);
        // The drawn bitmap width shows which image is showing: iconSize for the normal button,
        // iconCenterOffset * 2 after an edge snap.
        return ((BitmapDrawable) overlay.getDrawable()).getBitmap().getWidth();
    }

    private void touch(int action, int x, int y) {
        // downTime, eventTime and metaState are all 0, and x and y are used as given.
        views().get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void swipe(int fromX, int fromY, int toX, int toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_UP, toX, toY);
        // A DOWN followed directly by an UP, with no MOVE in between. The idle runs any work the
        // service posts on release, such as dispatching the gesture.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<GestureDispatch> gestures() {
        return host(service).getGesturesDispatched();
    }

    /** How far the last dispatched stroke moves up the screen (negative: down). */
    private float lastRise() {
        GestureDispatch last = gestures().get(gestures().size() - 1);
        ShadowPath path = Shadow.extract(last.description().getStroke(0).getPath());
        List<ShadowPath.Point> points = path.getPoints();
        // Screen y grows downward, so first minus last is positive for an upward stroke. For
        // example, a stroke from y 500 to y 300 gives 200.
        return points.get(0).getY() - points.get(points.size() - 1).getY();
    }

    @Test
    public void showOverlayAndRefreshGraphicsShowTheButton() {
        show();
        assertEquals(1, views().size());
        assertEquals(service.iconSize, shownWidth());
        View shown = views().get(0);

        command("refresh_graphics");
        assertEquals(1, views().size());
        assertNotSame(shown, views().get(0));
        assertEquals(service.iconSize, shownWidth());
    }

    @Test
    public void verticalSwipesDispatchStrokesUpAndDown() {
        show();
        swipe(20, 200, 20, 100);
        assertEquals(1, gestures().size());
        assertTrue(lastRise() > 0);

        swipe(20, 100, 20, 200);
        assertEquals(2, gestures().size());
        assertTrue(lastRise() < 0);
    }

    @Test
    public void tapWaitsForRunningGestureThenLowerHalfScrollsDownWhenSwipeIsOn() {
        prefs.edit().putBoolean("pref_swipe", true).commit();
        show();
        swipe(20, 200, 20, 100);
        // A point three quarters of the way down the icon. For example, overlayY 100 and
        // iconHeight 80 give 100 + 240 / 4 = 160.
        int lowerHalf = service.overlayY + service.iconHeight * 3 / 4;
        swipe(20, lowerHalf, 20, lowerHalf);
        // The first stroke has not reported completion, so the tap must not dispatch a second
        // gesture.
        assertEquals(1, gestures().size());

        // Calling the stored completion callback by hand ends the running gesture, so the next tap
        // may dispatch again.
        gestures().get(0).callback().onCompleted(gestures().get(0).description());
        swipe(20, lowerHalf, 20, lowerHalf);
        assertEquals(2, gestures().size());
        assertTrue(lastRise() > 0);
    }

    @Test
    public void horizontalSwipeSnapsToNearestEdgeAndBackOrFlipsTowardMiddle() {
        show();
        swipe(60, 40, 10, 40);
        assertTrue(service.verticalMoved);
        // A leftward swipe is expected to set verticalMoved and switch to the narrower image.
        assertEquals(service.iconCenterOffset * 2, shownWidth());

        swipe(10, 40, 60, 40);
        assertFalse(service.verticalMoved);
        assertEquals(service.iconSize, shownWidth());

        View before = views().get(0);
        // A second rightward swipe, starting from the normal state, is expected to flip the button
        // and replace the overlay view with a new one.
        swipe(10, 40, 60, 40);
        assertTrue(service.flipped);
        assertNotSame(before, views().get(0));
    }

    @Test
    public void longPressDragStoresNewPositionInsideEdgeMargin() {
        show();
        touch(MotionEvent.ACTION_DOWN, 20, 40);
        // Idling past longPressTimeout while the finger is down starts the long-press drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.longPressTimeout + 10));
        assertTrue(service.overlayShown);
        touch(MotionEvent.ACTION_MOVE, 2000, 300);
        touch(MotionEvent.ACTION_UP, 2000, 300);

        int maxX = service.screenWidth - service.iconSize - service.edgeMargin;
        // The drag went far past the right edge, so the stored x is clamped to screenWidth -
        // iconSize - edgeMargin.
        assertEquals(maxX, prefs.getInt("overlay_x", -1));
        assertEquals(260, prefs.getInt("overlay_y", -1));
        // A newly connected service reads the stored position back from preferences.
        assertEquals(maxX, ServiceHost.connect().get().overlayX);
    }

    @Test
    public void destroyRemovesOverlayAndStopsTimer() {
        prefs.edit().putBoolean("pref_block_fullscreen", true).putBoolean("pref_swipe", true).commit();
        ServiceController<AccService> controller = ServiceHost.connect();
        service = controller.get();
        command("show_overlay");
        // With both preferences on, a tap is expected to start the timer.
        swipe(20, 40, 20, 40);
        assertTrue(service.timerRunning);

        controller.destroy();

        assertTrue(views().isEmpty());
        assertFalse(service.timerRunning);
    }
}
