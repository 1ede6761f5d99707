/*
 * Turns three system broadcasts into a "command" extra on a new broadcast: screen off gives
 * "deactivate", user present gives "activate", and a configuration change gives
 * "configuration_changed".
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Forwards screen and configuration changes as commands to the accessibility listener service.
public class ScreenStateReceiver extends BroadcastReceiver {
    /**
     * Set to true on screen off and false on user present; configuration changes leave it
     * unchanged.
     */
    private boolean screenOff;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i;
        String operation;
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
            i = new Intent("com.pelrovik.pulldownbutton.ACC_LISTENER_SERVICE");
            operation = "deactivate";
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            screenOff = false;
            i = new Intent("com.pelrovik.pulldownbutton.ACC_LISTENER_SERVICE");
            operation = "activate";
        } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            i = new Intent("com.pelrovik.pulldownbutton.ACC_LISTENER_SERVICE");
            operation = "configuration_changed";
        } else {
            // Any other action returns here, so no broadcast is sent for it.
            return;
        }
        // All three branches share this step, so each one sends the same action with only the
        // command value differing.
        i.putExtra("command", operation);
        context.sendBroadcast(i);
    }
}
