/*
 * Switches the per-app enhancement mode on or off each time it is launched, and also returns a
 * shortcut-creation result that points back at itself. A stored "app_betsu" of true, which is also
 * the default, leads to disableEnhance. disableEnhance writes false, restores brightness if
 * "enhance_dousatyuu" is set and stops the notification and detection services. Otherwise
 * enableEnhance runs, but only when usage-stats access is granted. It writes true and starts
 * ChangeBrightnessService, then DetectService 100 ms later, and possibly NotifiService. Afterwards
 * WidgetService2 is started and the activity finishes without showing a window.
 */
package jp.gartenia.android.videoenhancerpro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

public class App_short extends Activity {
	public SharedPreferences prefs = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		try {
			 Intent shortcutIntent = new Intent(getApplicationContext(), App_short.class );
			 // FLAG_ACTIVITY_CLEAR_TASK makes a launch from the shortcut clear the existing task
			 // before this activity starts.
			 shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);	  			  
			 Intent intent = new Intent();
			 intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			 intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
			 Intent.ShortcutIconResource.fromContext(
			 getApplicationContext(), R.mipmap.ic_launcher_app)
			 );
			 intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.te54));
			 // The shortcut extras only matter when this activity is opened by a launcher to
			 // create a shortcut; on a normal launch the result is not read.
			 setResult(RESULT_OK, intent);

			 prefs = this.getSharedPreferences("app", MODE_MULTI_PROCESS );
			 
			  // With no stored value the default is true, so the first launch turns the mode off.
			  if(prefs.getBoolean("app_betsu", true)){
				disableEnhance();
			  }else{
				
				// Without usage access only a message is shown and the setting stays unchanged;
				// ChangeBrightnessService depends on usage events to find the app in the
				// foreground.
				if(!hasUsageStatsPermission()) {
					Toast.makeText(getApplicationContext(),
					getString(R.string.te200000),
			    	Toast.LENGTH_LONG).show();
	            }else{
	            	
	            	enableEnhance();
	            		            
	             }
				
			  }
			  
		   try{
				Intent mIntent = new Intent(getApplicationContext(), WidgetService2.class);
				startService(mIntent);
		   } catch(Exception e){
		    	 e.getStackTrace();
		   }

		   finish();
		  
		} catch(Exception e){
	    	 e.getStackTrace();
		}
		
	} 

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean hasUsageStatsPermission() {
		AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
		android.os.Process.myUid(), getPackageName());
		// Only MODE_ALLOWED counts as granted; MODE_DEFAULT and MODE_IGNORED both return false.
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	public void enableEnhance(){
		
		  try{
	       	   // Stopped before the per-app mode starts; a failure to stop does not prevent the
	       	   // steps that follow.
	       	   stopService(new Intent(getApplicationContext(), MainEmptyService.class));
	      } catch(Exception e){
             e.getStackTrace();
          }
		
		  try{
	             Toast.makeText(getApplicationContext(), getString(R.string.te200001),Toast.LENGTH_LONG).show();
	             SharedPreferences.Editor editor = prefs.edit();
	             editor.putBoolean("app_betsu", true);
	             editor.apply();
	             
	             try{
	            	      startService(new Intent(getApplicationContext(), ChangeBrightnessService.class));
	             } catch(Exception e){
		              e.getStackTrace();
		         }
	             
	         	try {	
					// The Handler posts to the main looper, so DetectService starts about 100 ms
					// later, after this activity has already finished.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
						
					      startService(new Intent(getApplicationContext(), DetectService.class));
					  }
				   }, 100);	
	         	} catch(Exception e){
			     e.getStackTrace();
		        }	
                 
			    try{
			         // Pattern 1, the default, always starts NotifiService; pattern 2 starts it
			         // only while "enhance_dousatyuu" is true; any other value starts nothing.
			         if(prefs.getInt("notifi_pattern", 1) == 1) {
					     startService(new Intent(getApplicationContext(), NotifiService.class));	
			         }else if(prefs.getInt("notifi_pattern", 1) == 2) {
			        	  if(prefs.getBoolean("enhance_dousatyuu", false)){
			        		      startService(new Intent(getApplicationContext(), NotifiService.class));	 
			        	  }
				     }
			    } catch(Exception e){
				     e.getStackTrace();
			    } 
	   } catch(Exception e){
		    e.getStackTrace();
	   }
	    	   
		
	}
	
	public void disableEnhance(){
		    
			try{
            	Toast.makeText(getApplicationContext(), getString(R.string.te200002),Toast.LENGTH_LONG).show();
 		       
	            SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean("app_betsu", false);
		        editor.apply();
		       
		        try {
		          // RestoreBrightnessService is started only while "enhance_dousatyuu" is true;
		          // otherwise brightness is left as it is.
		          if(prefs.getBoolean("enhance_dousatyuu", false)){
		       	      startService (new Intent(getApplicationContext(), RestoreBrightnessService.class));
		        	      
		          }
		       } catch(Exception e){
		     	  e.getStackTrace();
		       }
		         
		        try{
		            stopService(new Intent(getApplicationContext(),NotifiService.class));						
		         } catch(Exception e){
		      	     e.getStackTrace();
		         }
		         
		        try{
		      	    stopService(new Intent(getApplicationContext(),DetectService.class));						
		          } catch(Exception e){
		       	     e.getStackTrace();
		           }
		        
		        
            } catch(Exception e){
        	    e.getStackTrace();
            }

	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
}
