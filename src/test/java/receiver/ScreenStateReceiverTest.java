/*
 * Checks under Robolectric that ScreenStateReceiver turns screen and configuration intents into
 * broadcasts carrying a "command" extra, by feeding it four actions in order and reading back what
 * the application broadcast.
 */
package receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateReceiverTest {

    @Test
    public void forwardsScreenAndConfigurationChangesAsServiceCommands() {
        Application app = RuntimeEnvironment.getApplication();
        ScreenStateReceiver receiver = new ScreenStateReceiver();
        // The order here must match the expected command list, since broadcasts are recorded in
        // send order.
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT,
                Intent.ACTION_CONFIGURATION_CHANGED, Intent.ACTION_SCREEN_ON}) {
            receiver.onReceive(app, new Intent(action));
        }

        List<String> commands = new ArrayList<>();
        // The shadow records every broadcast sent through the application, and each one must carry
        // the service action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals("com.pelrovik.pulldownbutton.ACC_LISTENER_SERVICE", sent.getAction());
            commands.add(sent.getStringExtra("command"));
        }
        // Four inputs give three commands: screen off gives deactivate, user present gives
        // activate, a configuration change gives configuration_changed, and screen on adds
        // nothing.
        assertEquals(Arrays.asList("deactivate", "activate", "configuration_changed"), commands);
    }
}
