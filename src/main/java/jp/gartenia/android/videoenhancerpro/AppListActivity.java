/*
 * Lists the current home app and the apps that have a launcher activity, each with an enhancement
 * strength from 0 to 3 stored in the "app" preferences under its package name, and lets the user
 * cycle that strength by tapping a row. onCreate finds the views and starts LoadAppsTask. Its
 * doInBackground builds appList with the nonzero-strength apps at the front and creates the static
 * adapter. Its onPostExecute then stores how many of those apps it found as "selected_app", hides
 * the progress views and attaches the adapter. Each tap writes the new strength and refreshes the
 * list through the static adapter.
 */
package jp.gartenia.android.videoenhancerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import common.AppEntry;
import base.BaseActivity;

public class AppListActivity extends BaseActivity{
    
	public CloseDialogReceiver closeReceiver = null;
	public SharedPreferences prefs = null;
	public List<AppEntry> appList = null;
	public ListView listView = null;
    public Drawable icon = null;
	public ProgressBarCircularIndeterminate progressBar = null;
	public TextView statusText;
	public ImageView backImage;
	public int enhancedCount = 0;
	public List<ResolveInfo> launcherActivities;
	public PackageManager packageManager;
	public ApplicationInfo homeAppInfo;
	/**
	 * Static so the task can hand its adapter to the main thread and the row click handlers can
	 * reach it. A tap calls getAdapter().notifyDataSetChanged(), so this must be non-null by the
	 * time rows are shown.
	 */
	public static AppListAdapter adapter;
	
	public static SharedPreferences getPrefs(AppListActivity instance) {
		return instance.prefs;
	} 
	
	public static AppListAdapter getAdapter() {
		return adapter;
	} 
	
	public static AppListAdapter setAdapter(AppListAdapter instance) {
		adapter = instance;
		return instance;
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same "app" file is opened by the adapter and by the services in this package, which
		// read the per-package strengths written here.
		prefs = this.getSharedPreferences("app", MODE_MULTI_PROCESS);

		setContentView(R.layout.app_list_activity);
		
		backImage = findViewById(R.id.back_img);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listView = findViewById(R.id.listView);
		progressBar = findViewById(R.id.progressBar1);
		statusText = findViewById(R.id.text1);
	    
		packageManager = getPackageManager();	
        
		// doInBackground never reads the "Test" argument; the list stays empty, with the progress
		// views showing, until onPostExecute attaches the adapter.
		LoadAppsTask loadAppsTask = new LoadAppsTask(AppListActivity.this);
		loadAppsTask.execute("Test");
		
		try {
         closeReceiver = new CloseDialogReceiver();
		 IntentFilter filter = new IntentFilter();
		 filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		 // Failures here are swallowed, so closeReceiver may exist without being registered;
		 // onDestroy's unregister is wrapped in a try for that reason.
		 registerReceiver(closeReceiver , filter);
	     } catch(Exception e){
	    	 e.getStackTrace();
	     }
	} 
	
	@Override
	public void onResume() {
		super.onResume();
	    try{
	    	SharedPreferences.Editor editor = prefs.edit();
			// Written on every return to the foreground, not only on the first start.
			editor.putBoolean("main_activity_hyoujityuu", false);
			editor.apply();
	    }catch(Exception e){
	      e.getStackTrace();
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
		   // unregisterReceiver throws if the receiver was never registered; that is caught and
		   // ignored.
		   unregisterReceiver(closeReceiver);
		} catch(Exception e){
		  e.getStackTrace();
		}
		// Lets this screen go, unless a newer one has already put its own adapter here.
		if (listView.getAdapter() == adapter) {
			adapter = null;
		}
	}
	
	public class CloseDialogReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			// Any ACTION_CLOSE_SYSTEM_DIALOGS broadcast closes this screen, through the overridden
			// finish below.
			finish();
		 }
	}
	
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so that every close path, from the back image or from the
		// receiver, leaves with no transition animation.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public class AppListAdapter extends ArrayAdapter<AppEntry> {
		/**
		 * Caches one row's views and is stored as the row's tag, so a recycled row skips the
		 * findViewById lookups.
		 */
		public class ViewHolder {
            public ImageView icon;
            public TextView label;
            public RelativeLayout container;
            public TextView enhanceText;
        }
		public Context context = null;
		public LayoutInflater inflater = null;
		/**
		 * Shared across getView calls; each call reassigns it before use, so it only describes the
		 * row currently being bound.
		 */
		public ViewHolder holder = null;
		public SharedPreferences prefs = null;
		
		public AppListAdapter(Context c, List<AppEntry> appList) {
			super(c, 0, appList);
			context = c;
			prefs = context.getSharedPreferences("app", MODE_MULTI_PROCESS);
			
			try {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} catch(Exception e){
				e.getStackTrace();
			}
		} 
		
		public static SharedPreferences getPrefs(AppListAdapter instance) {
			return instance.prefs;
	    } 
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			try {
			// A null convertView means there is no recycled row to reuse, so a new one is inflated
			// and its holder is built once.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom_layout2, parent, false);
				holder = new ViewHolder();
				holder.container = convertView.findViewById(R.id.set);
				holder.icon = convertView.findViewById(R.id.image);
				holder.label = convertView.findViewById(R.id.text10);
				holder.enhanceText = convertView.findViewById(R.id.enhance_text);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Declared final so the click listener below can capture this exact entry.
			final AppEntry entry = getItem(position);
	
			holder.icon.setImageDrawable(entry.icon);
			holder.label.setText(entry.label);
		
			// A strength outside 0 to 3 leaves whatever text a recycled row last showed.
			if(entry.strength == 0){
				holder.enhanceText.setText("");
			}else if(entry.strength == 1){
				// getString here resolves to the enclosing activity, because ArrayAdapter has no
				// such method.
				holder.enhanceText.setText(getString(R.string.enhance_strength1));
			}else if(entry.strength == 2){
				holder.enhanceText.setText(getString(R.string.enhance_strength2));
			}else if(entry.strength == 3){
				holder.enhanceText.setText(getString(R.string.enhance_strength3));
			}
			
			// Each tap cycles the strength 0 -> 1 -> 2 -> 3 -> 0
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the 0 to 1 and 3 to 0 steps change "selected_app", so it follows the
					// number of apps with a nonzero strength. For example, with 2 enhanced apps,
					// tapping a strength-0 row stores 1 for its package and raises the count to 3.
					if(entry.strength == 0){
						SharedPreferences.Editor editor = AppListAdapter.getPrefs(AppListAdapter.this).edit();
						editor.putInt(entry.packageName, 1);
						editor.putInt("selected_app", AppListAdapter.getPrefs(AppListAdapter.this).getInt("selected_app", 0) + 1);
						editor.apply();
						// one_app is the same object as entry, because the adapter was built on
						// appList; calling the setter on the list element changes what the next
						// getView shows and which branch the next tap takes.
						AppEntry one_app =  appList.get(position);
					    one_app.setStrength1();
					    appList.set(position, one_app);
				   }else if(entry.strength == 1){
						SharedPreferences.Editor editor = AppListAdapter.getPrefs(AppListAdapter.this).edit();
						editor.putInt(entry.packageName, 2);
						editor.apply();
						AppEntry one_app =  appList.get(position);
					    one_app.setStrength2();
					    appList.set(position, one_app);
				   }else if(entry.strength == 2){
						SharedPreferences.Editor editor = AppListAdapter.getPrefs(AppListAdapter.this).edit();
						editor.putInt(entry.packageName, 3);
						editor.apply();
						AppEntry one_app =  appList.get(position);
					    one_app.setStrength3();
					    appList.set(position, one_app);
				   }else if(entry.strength == 3){
						SharedPreferences.Editor editor = AppListAdapter.getPrefs(AppListAdapter.this).edit();
						editor.putInt(entry.packageName, 0);
						editor.putInt("selected_app", AppListAdapter.getPrefs(AppListAdapter.this).getInt("selected_app", 0) - 1);
						editor.apply();
						AppEntry one_app =  appList.get(position);
					    one_app.resetStrength();
					    appList.set(position, one_app);
				   }
					
					// Refreshes through the static adapter, which the task set to the one attached
					// to this list.
					AppListActivity.getAdapter().notifyDataSetChanged();
				}
			});
			
			} catch(Exception e){
	    		// On any failure while binding, the row is still returned, possibly with stale or
	    		// missing content.
	    		e.getStackTrace();
	    	}
			

			return convertView;
		    
		} 
	}
	
	public class LoadAppsTask extends AsyncTask<String, Integer, String>{
		public AppListActivity activity = null;
		
		public LoadAppsTask(AppListActivity activity) {
			this.activity = activity;
		} 	 
		@Override
		public String doInBackground(String... params) {
			
			// Rebuilt from scratch off the main thread on each load; the adapter created at the
			// end wraps this new list.
			appList = new ArrayList<AppEntry>();
			// An app with several launcher activities is listed once, under its first one.
			Set<String> listedPackages = new HashSet<String>();
			
			try {
				  // Finds the current home app by resolving ACTION_MAIN with CATEGORY_HOME. If
				  // nothing resolves, resolveInfo is null, and the resulting exception is caught
				  // below, so the home entry is skipped.
				  final PackageManager pm = getPackageManager();
					 Intent intent = new Intent(Intent.ACTION_MAIN);
					 intent.addCategory(Intent.CATEGORY_HOME);
					 ResolveInfo resolveInfo =
					 pm.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
					 String currentHomePackage = resolveInfo.activityInfo.packageName;

					 homeAppInfo = null;
					 try {
					    ApplicationInfo launcherInfo = pm.getApplicationInfo(currentHomePackage, 0);
					    if (launcherInfo != null) {
					     homeAppInfo = launcherInfo;
					    }
					 } catch (PackageManager.NameNotFoundException e) {
					   homeAppInfo = null;
					 }
					 
					 // Shown as the label when the home package's ApplicationInfo cannot be found.
					 String title = "(unknown)";
					 if (homeAppInfo != null) {
					    title = pm.getApplicationLabel(homeAppInfo).toString();
					 }
					 
					    icon = getPackageManager().getApplicationIcon(currentHomePackage);
					    // Recorded first so that the launcher loop below does not list the home
					    // app a second time.
					    listedPackages.add(currentHomePackage);
					    // A package seen for the first time is stored with strength 0 so that
					    // later loads find it. An entry with a nonzero strength is counted and put
					    // at the front, and an entry with 0 is appended.
					    if(!prefs.contains(currentHomePackage)){
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt(currentHomePackage, 0);
							editor.apply(); 
							
							 appList.add(new AppEntry(icon, title, 0, currentHomePackage));	 
				  		    
					    }else if(prefs.getInt(currentHomePackage, 0) != 0){
					    	  enhancedCount = enhancedCount + 1;	     	  
					    	  appList.add(0, new AppEntry(icon, title, prefs.getInt(currentHomePackage, 0), currentHomePackage));
					    	  
					    }else{
						     appList.add(new AppEntry(icon, title, 0, currentHomePackage));	     	  
					    }
					    

		           
			} catch(Exception e){
				e.getStackTrace();
			}
		        
			//ランチャータスクを取得
		        Intent launcherIntent = new Intent(
		        Intent.ACTION_MAIN,
		            null
		    );
		        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        // Lists every activity that declares ACTION_MAIN with CATEGORY_LAUNCHER, which can
		        // include several activities from the same app.
		        launcherActivities = packageManager.queryIntentActivities(launcherIntent,0);
		        
		        try {
		        	// Sorting by display name first means that both the enhanced group and the
		        	// remaining apps come out in alphabetical order. If sorting fails, the query
		        	// order is kept.
		        	Collections.sort(launcherActivities, new ResolveInfo.DisplayNameComparator(packageManager));
		        } catch (Exception e) {
		        	e.getStackTrace();
		        } 
		        
				if(launcherActivities != null){
					for(ResolveInfo resolveInfo : launcherActivities) {
						try {
							 
							String packageName = resolveInfo.activityInfo.packageName;
							// Set.add returns false for a package already listed, either the home
							// app or an earlier launcher activity of the same app.
							if (!listedPackages.add(packageName)) {
								continue;
							}
						    icon = resolveInfo.loadIcon(packageManager);
						    
						    if(!prefs.contains(packageName)) {
							    SharedPreferences.Editor editor = prefs.edit();
								editor.putInt(packageName, 0);
								editor.apply(); 		
								
                                 appList.add(new AppEntry(icon, resolveInfo.loadLabel(packageManager).toString(), 0, packageName));
                                  	
						     }else if(prefs.getInt(packageName, 0) != 0){	
						      // Enhanced apps are kept together at the top of the list
						      enhancedCount = enhancedCount + 1;
						      // Inserts right after the enhanced entries already placed. For
						      // example, if the home app is enhanced it sits at index 0 and
						      // enhancedCount is 1; the next enhanced app raises the count to 2
						      // and goes to index 1, ahead of every strength-0 app.
						      appList.add(enhancedCount - 1, new AppEntry(icon, resolveInfo.loadLabel(packageManager).toString(), prefs.getInt(packageName, 0), packageName));
					     	
						     }else{			
                              appList.add(new AppEntry(icon, resolveInfo.loadLabel(packageManager).toString(), 0, packageName));
	     	
						     }              
					} catch (OutOfMemoryError e) {
						// An OutOfMemoryError while loading one icon or label drops only that
						// entry; a collection is requested and the loop carries on.
						System.gc();
						
			           } catch (Exception e) {
			        	e.getStackTrace();
			           }
				}
				}
	    	
		 // Built with the application context and assigned from the background thread; the main
		 // thread attaches it in onPostExecute.
		 adapter = new AppListAdapter(getApplicationContext(), appList);
		 return "";
		} 
		@Override
		public void onPreExecute() {
						// Runs on the main thread before doInBackground, so the count for this
						// load starts from zero.
						enhancedCount = 0;
		}   
		@Override
		public void onPostExecute(String result) {	
			         try{
			        	    SharedPreferences.Editor editor = prefs.edit();
							// Replaces the running count the click handlers keep with the count
							// this load found, bringing the two back in step.
							editor.putInt("selected_app", enhancedCount);
							editor.apply(); 
			        	 
						    progressBar.setVisibility(View.GONE);
						    statusText.setVisibility(View.GONE);
							listView.setAdapter(adapter);
			         }catch(Exception e){
			        	 e.getStackTrace();
			         }
		}
	}

}
