/*
 * Robolectric tests for WelcomeActivity. The package's launch intent must resolve to it, and it
 * shows the welcome title, text and visible buttons by default. With the "mode" extra set to 1, it
 * shows the about title and text and hides both buttons.
 */
package com.pelrovik.pulldownbutton;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelrovik.loopbutton.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensWelcomeWithLayoutContentAndButtons() {
        // Resolved through the package manager from the manifest, so this also checks that
        // WelcomeActivity is the launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();

        assertEquals(context.getString(R.string.welcome_title), text(activity, R.id.title));
        assertEquals(context.getString(R.string.welcome_text), text(activity, R.id.text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button1a).getVisibility());
    }

    @Test
    public void aboutModeShowsAboutTextAndHidesButtons() {
        Intent intent = new Intent(context, WelcomeActivity.class).putExtra("mode", 1);
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();

        assertEquals(context.getString(R.string.about_title), text(activity, R.id.title));
        assertEquals(context.getString(R.string.about_text), text(activity, R.id.text));
        // The buttons are expected to be INVISIBLE, keeping their space in the layout, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button1a).getVisibility());
    }
}
