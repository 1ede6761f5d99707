/*
 * Settings screen built from preference XML chosen by the intent's menu extra; only menu 0, also
 * the default, is handled, and it loads the info preferences and wires three entries. Those
 * entries open the system battery optimization settings, broadcast a recents command to the
 * listener service, or open a web page in a browser. While the screen is in the foreground it
 * listens for preference changes, only to log the changed key.
 */
package com.pelrovik.pulldownbutton;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.ListView;

import com.pelrovik.loopbutton.R;

public class SettingsActivity extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private boolean debugLogging = false;
    private int menuId;

	/**
	 * Reads menuId first; any value other than 0 adds no preferences, leaving an empty list.
	 */
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState)
	{
		Intent intent = this.getIntent();
		if (null != intent)
		{
			menuId = intent.getIntExtra("menu", 0);
			if (debugLogging) Log.d("MotionScroll", "menu = "+menuId);
		}
		
		super.onCreate(savedInstanceState);
		
		// Hides list dividers by making them transparent with zero height.
		ListView view = getListView();
		view.setDivider(new ColorDrawable(Color.TRANSPARENT));
		view.setDividerHeight(0);
		
		PreferenceManager.getDefaultSharedPreferences(this);
		
        switch (menuId) {
            case 0:
                addPreferencesFromResource(R.xml.preferences_info);
                this.getActionBar().setTitle(R.string.lock_title);

                Preference pref1 = findPreference("pref_battery_1");
                pref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference pref)
                    {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                        // Returning false lets the preference's default click handling, such as an
                        // attached intent, still run.
                        return false;
                    }
                });

                Preference pref3 = findPreference("pref_battery_3");
                pref3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference pref)
                    {
                        final Intent intent = new Intent("com.pelrovik.pulldownbutton.ACC_LISTENER_SERVICE");
                        // Asks the listener service, through a broadcast, to run its recents
                        // command.
                        intent.putExtra("command", "recents");
                        sendBroadcast(intent);

                        if (debugLogging) Log.d("MotionScroll", "recents command sent");
                        return false;
                    }
                });

                Preference pref4 = findPreference("pref_battery_4");
                pref4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference pref)
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://www.dontkillmyapp.com"));
                        startActivity(i);
                        return false;
                    }
                });

                break;
        }
	}

	protected void onPause()
	{
		super.onPause();
		
	    // Unregistered here and registered again in onResume, so change callbacks arrive only
	    // while the screen is in the foreground.
	    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void onResume()
	{
		super.onResume();
		
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
	
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (debugLogging) Log.d("MotionScroll", "key = "+key);
	}
}
