/*
 * Shows launchable installed apps as a checkable list and saves the ticked package names under a
 * preference key passed in the intent. onCreate reads the stored set and starts LoadAppsTask,
 * which builds the sorted app list off the main thread, ticks the stored packages and hands the
 * rows to the adapter. Clicks toggle the selected flag on the shared AppInfo objects, capped at
 * five for unpaid users, and onDestroy writes the ticked set back and broadcasts a refresh
 * command. The listLoaded flag ties the load to the save.
 */
package com.pelrovik.pulldownbutton;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrovik.loopbutton.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectAppsActivity extends ListActivity
{
	private static boolean debugLogging = false;
	
	private ArrayList<AppInfo> apps;
	private ArrayAdapter<AppInfo> adapter;
	private ProgressBar progressBar;
	private ArrayList<String> selectedPackages; 

	/**
	 * Unpaid users can tick at most this many apps; with 4 ticked a fifth is allowed, with 5
	 * ticked the next tick opens the upgrade dialog instead.
	 */
	private final int maxSelection = 5;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Preference key of the package set being edited; onCreate replaces it with the intent's
	 * list_name extra, and a name containing "black" gets the exclusion title.
	 */
	private String listName = "blacklist_vertical";
	private boolean paid = false;
	/**
	 * Set only in onPostExecute; onDestroy saves nothing until it is true, so leaving before the
	 * load finishes cannot overwrite the stored set with an empty one.
	 */
	private boolean listLoaded = false;
	
	/**
	 * Binds each AppInfo to a row of R.layout.rowlayout; items is the same list passed to super,
	 * so rows added through addAll are what getView reads.
	 */
	private static final class AppListAdapter extends ArrayAdapter<AppInfo>
    {
        private final Context context;
        private ArrayList<AppInfo> items;

        /**
         * Caches the row's child views in the row's tag so recycled rows skip the findViewById
         * lookups.
         */
        public static class ViewHolder 
        {
            public TextView label;
            public ImageView icon;
            public CheckBox checkBox;
        }

        public AppListAdapter(Context context, ArrayList<AppInfo> items) 
        {
            super(context, R.layout.rowlayout, items);
            this.context = context;
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View rowView = convertView;

            // reuse views
            if (rowView == null) 
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.rowlayout, parent, false);

                // configure view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.label = rowView.findViewById(R.id.label);
                viewHolder.icon = rowView.findViewById(R.id.icon);
                viewHolder.checkBox = rowView.findViewById(R.id.checkbox);

                rowView.setTag(viewHolder);
            }

            // fill data
            ViewHolder holder = (ViewHolder) rowView.getTag();
            // Every bind resets label, icon and check state, so a recycled row never shows the
            // previous item's tick.
            holder.label.setText(items.get(position).label);
            holder.icon.setImageDrawable(items.get(position).icon);
            holder.checkBox.setChecked(items.get(position).selected);

            return rowView;
        }

		/**
		 * Every row accepts clicks, which is what routes taps to onListItemClick.
		 */
		public boolean isEnabled(int position)
		{
			return true;
		}
    }
	
	/**
	 * Returns only packages that have a launch intent and a label different from the package name,
	 * each inserted in label order as it is found.
	 */
	private ArrayList<AppInfo> loadInstalledApps() throws PackageManager.NameNotFoundException
	{
		PackageManager pm = this.getPackageManager();
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

		List<PackageInfo> appsList = pm.getInstalledPackages(0);
		for (int i = 0; i < appsList.size(); i++)
		{
			PackageInfo p = appsList.get(i);
			String packageName = p.packageName;
			boolean startable = null != pm.getLaunchIntentForPackage(packageName);
			if (startable)
			{
				String appName = p.applicationInfo.loadLabel(getPackageManager()).toString();
				if (!packageName.equals(appName))
				{
					AppInfo app = new AppInfo();
					app.label = appName;
					app.packageName = packageName;
					app.icon = p.applicationInfo.loadIcon(getPackageManager());

					if (debugLogging) Log.d("MotionScroll", "ADDED PACKAGE: " + app.packageName);

					// insert into apps list using alphabetical sorting
					boolean added = false;
					// Inserts before the first label that compares greater, using case-sensitive
					// String.compareTo: with Alpha and Gamma present, Beta goes to index 1; an
					// equal label goes after the existing one, and a label greater than all falls
					// through to the append.
					for (int j = 0; j < apps.size(); j++)
					{
						if (apps.get(j).label.compareTo(app.label) > 0)
						{
							apps.add(j, app);
							added = true;
							break;
						}
					}
					if (!added) apps.add(app);
				}
			}
		}

		return apps;
	}
	
	/**
	 * Linear count over the whole list, run on each attempt to tick an app.
	 */
	private int countSelected()
	{
		int count = 0;
		for (int i = 0; i < apps.size(); i++)
		{
			if (apps.get(i).selected) ++count;
		}
		
		return count;
	}
	
	private void showUpgradeDialog()
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.upgrade_popup_title);
		builder.setCancelable(true);
		builder.setMessage(R.string.upgrade_list_popup_text);
		// Asks the listener service to start a purchase, then closes this screen, which runs
		// onDestroy and saves the current list.
		builder.setPositiveButton(R.string.upgrade_popup_positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				Intent intent = new Intent("com.pelrovik.pulldownbutton.ACT_LISTENER_SERVICE");
				intent.putExtra("message", "launch_purchase");
				sendBroadcast(intent);

				if (debugLogging) Log.d("MotionScroll", "launch_purchase command sent");				

				finish();
			}
		});
		builder.setNegativeButton(R.string.upgrade_popup_negative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list);

		Intent intent = this.getIntent();
		if (null != intent)
		{
			listName = intent.getStringExtra("list_name");
			if (debugLogging) Log.d("MotionScroll", "list_name received: " + listName);
			paid = intent.getBooleanExtra("paid", false);
			if (debugLogging) Log.d("MotionScroll", "paid status received: " + paid);
		}
		
		if (listName.contains("black"))
		{
			this.getActionBar().setTitle("App Exclusion List");
		}
		else
		{
			this.getActionBar().setTitle("App Inclusion List");
		}

		progressBar = findViewById(R.id.progBar);

		selectedPackages = new ArrayList<String>();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The empty-set default means a missing key leaves selectedPackages empty.
		Set<String> pkgs = prefs.getStringSet(listName, Collections.<String> emptySet());
		if (!pkgs.isEmpty()) selectedPackages = new ArrayList<String>(pkgs);

		apps = new ArrayList<AppInfo>();
		// The adapter keeps this initial list; LoadAppsTask later points apps at a new list and
		// copies its items into the adapter, so both lists hold the same AppInfo objects in the
		// same order and click positions match.
		adapter = new AppListAdapter(this, apps);
		setListAdapter(adapter);

		new LoadAppsTask().execute();
	}
	
	/**
	 * Once the list has loaded, replaces the stored set with the ticked apps, commits
	 * synchronously, then asks the listener service to reload its lists.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (!listLoaded) return;
		
		ArrayList<String> tickedPackages = new ArrayList<String>();
		for (int i = 0; i < apps.size(); i++)
		{
			AppInfo app = apps.get(i);
			
			if (app.selected)
			{
				tickedPackages.add(app.packageName);
			}
		}
		
		// A HashSet drops duplicates and order; putStringSet replaces whatever set was stored
		// under listName.
		Set<String> pkgs = new HashSet<String>(tickedPackages);
		
		prefsEditor = prefs.edit();
		prefsEditor.putStringSet(listName, pkgs);
		prefsEditor.commit();
		
		if (debugLogging) Log.d("MotionScroll", "list saved:" + listName);
		
		Intent intent = new Intent("com.pelrovik.pulldownbutton.ACC_LISTENER_SERVICE");
		intent.putExtra("command", "refresh_lists");
		sendBroadcast(intent);
		
		if (debugLogging) Log.d("MotionScroll", "refresh_lists command sent");
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		if (debugLogging) Log.d("MotionScroll", "list item clicked: " + position);

		AppInfo selectedApp = apps.get(position);
		if (selectedApp.selected)
		{
			selectedApp.selected = false;
		}
		else
		{
			// Unticking is always allowed; ticking is capped only for unpaid users, and a refused
			// tick leaves the flag unchanged.
			if ((paid) || (countSelected() < maxSelection))
			{
				selectedApp.selected = true;
			}
			else
			{
				showUpgradeDialog();
			}
		}
		// Redraws the rows so each checkbox reflects the new flag.
		adapter.notifyDataSetChanged();
	}

	class AppInfo
	{
		private String label = "";
		private Drawable icon = null;
		private String packageName = "";
		private boolean selected = false;

		private AppInfo() {}
	}
	
	/**
	 * Loads apps on a background thread; onPreExecute and onPostExecute run on the UI thread and
	 * handle the progress bar and the adapter.
	 */
	class LoadAppsTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... arg0)
		{
			// If loading throws, apps keeps the empty list from onCreate and the screen shows no
			// rows.
			try
			{
				apps = loadInstalledApps();				
			}
			catch (PackageManager.NameNotFoundException e) {}

			// Ticks each app whose package is in the stored set; stored packages no longer
			// installed match nothing and are dropped at the next save.
			for (int i = 0; i < apps.size(); i++)
			{
				AppInfo app = apps.get(i);
				for (int j = 0; j < selectedPackages.size(); j++)
				{
					if (app.packageName.equals(selectedPackages.get(j)))
					{
						apps.get(i).selected = true;
					}
				}
			}

			return null;			
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Copies the loaded items into the adapter's own list before the save in onDestroy is
			// enabled.
			adapter.addAll(apps);
			listLoaded = true;
			adapter.notifyDataSetChanged();
			if (debugLogging) Log.d("MotionScroll", "notifyDataSetChanged()");
			
			progressBar.setVisibility(View.GONE);
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);
		}
	}
}
