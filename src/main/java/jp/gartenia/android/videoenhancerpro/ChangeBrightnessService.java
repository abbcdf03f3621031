/*
 * Sets the screen brightness for the app in the foreground according to the strength stored under
 * its package name. onStartCommand first goes foreground, then relaunches MainEmptyActivity until
 * its static instance exists. After that, getForegroundPackage picks the last resumed package from
 * the past 10 seconds of usage events. A nonzero strength for that package marks
 * "enhance_dousatyuu", saves the package name and calls applyBrightness. applyBrightness writes
 * both the system brightness and the helper activity's window brightness, then stops the service.
 * onCreate and onDestroy set and clear "changeBrightnessService_jikkoutyuu" for the lifetime of
 * the service.
 */
package jp.gartenia.android.videoenhancerpro;

import common.BrightnessHelper;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class ChangeBrightnessService extends Service {
	   public SharedPreferences prefs = null;
       public Context appContext;
	   public ContentResolver resolver;
	   public Window window;
	   public int brightness;
	   public String currentPackageName = "test";

       /**
        * strength is 1 to 3. Any other value keeps the current system brightness.
        */
       public void applyBrightness(int strength){
    	   try{
         	   resolver = getContentResolver();
         	   // A service has no window of its own, so the helper activity's window receives the
         	   // brightness change; if the instance is gone, the outer catch skips the whole
         	   // update.
         	   window = MainEmptyActivity.getInstance().getWindow();
         	   try{
         	   // Switching to manual mode lets the SCREEN_BRIGHTNESS value written below take
         	   // effect.
         	   Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
         	   } catch(Exception e){
           		  e.getStackTrace();
           	   }
         	   
         	   // The current value is the result whenever no branch below replaces it. If the
         	   // setting is missing, the exception skips straight to stopSelf.
         	   brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
         	   if(!prefs.getBoolean("relative", false)){
         		  if(strength == 1){
         			  // In absolute mode the brightness is raised only when "previous_brightness"
         			  // is below the threshold. With a maximum of 255, strength 1 gives
         			  // (int)(0.59*255)=150 for a previous value of 120, while a previous value of
         			  // 200 leaves the current system brightness unchanged.
         			  if(prefs.getInt("previous_brightness", 220) < ((BrightnessHelper.getMaxBrightness(appContext)) * 0.59)){
        					  brightness = (int)(0.59 * (BrightnessHelper.getMaxBrightness(appContext)));
        			  }
         			  
         		  } else if(strength == 2){
         			 if(prefs.getInt("previous_brightness", 220) < ((BrightnessHelper.getMaxBrightness(appContext)) * 0.78)){
        					  brightness = (int)(0.78 * (BrightnessHelper.getMaxBrightness(appContext)));
        			 }
         		  } else if(strength == 3){
         			 brightness = ((BrightnessHelper.getMaxBrightness(appContext)));
         		  }
         	  }else{
         		  // Relative mode: move part of the way from the previous brightness towards the maximum
         		  if(strength == 1){
         			  try {
         			  // With a maximum of 255 and a previous value of 135, strength 1 gives
         			  // 135+120/4=165, strength 2 gives 135+120/2=195 and strength 3 gives
         			  // 135+(120/4)*3=225. The integer division happens before the multiplication
         			  // by 3.
         			  brightness = prefs.getInt("previous_brightness", 220) + (((BrightnessHelper.getMaxBrightness(appContext)) - prefs.getInt("previous_brightness", 220)) / 4);
         			  } catch (Exception e) {
         				  e.getStackTrace();
         				brightness = BrightnessHelper.getMaxBrightness(appContext);
         			  }
         			  // If the previous value is above the maximum, the step is negative and
         			  // truncates toward zero: 300 with a maximum of 255 gives 300+(-45/4)=289,
         			  // which is then clamped to 255.
         			  if(brightness > ((BrightnessHelper.getMaxBrightness(appContext)))){
         				 brightness = BrightnessHelper.getMaxBrightness(appContext);
         			  }
         		  }else if(strength == 2){
         			try {
         			 brightness = prefs.getInt("previous_brightness", 220) + (((BrightnessHelper.getMaxBrightness(appContext)) - prefs.getInt("previous_brightness", 220)) / 2);
        			} catch (Exception e) {
        				e.getStackTrace();
        			    brightness = BrightnessHelper.getMaxBrightness(appContext);
        			}
        			  if(brightness > ((BrightnessHelper.getMaxBrightness(appContext)))){
        				 brightness = BrightnessHelper.getMaxBrightness(appContext);
        			  }
         		  }else if(strength == 3) {
         		    try {
         		    brightness = prefs.getInt("previous_brightness", 220) + (((BrightnessHelper.getMaxBrightness(appContext)) - prefs.getInt("previous_brightness", 220)) / 4) * 3;
         		    } catch (Exception e) {
         		    	e.getStackTrace();
         		    	brightness = BrightnessHelper.getMaxBrightness(appContext);
         		    }
         		     if(brightness > ((BrightnessHelper.getMaxBrightness(appContext)))){
         		    	brightness = BrightnessHelper.getMaxBrightness(appContext);
       			      }
         		  }
         		  
         	  }
         	  
         	   try{
   	            Settings.System.putInt(resolver,Settings.System.SCREEN_BRIGHTNESS, brightness);
   	            WindowManager.LayoutParams layoutParams = window.getAttributes();
   	            // Window brightness is a fraction from 0 to 1, for example 195/255, which is about
   	            // 0.76.
   	            layoutParams.screenBrightness = ((float) brightness) / (BrightnessHelper.getMaxBrightness(appContext));
   	            window.setAttributes(layoutParams);
                // Every "notifi_pattern" except 3 restarts NotifiService after a change.
                if(prefs.getInt("notifi_pattern", 1) != 3) {
		        startService(new Intent(getApplicationContext(), NotifiService.class));
	            }
	            if(prefs.getBoolean("toast_message", false)){
   		                Toast.makeText(getApplicationContext(), getString(R.string.te127),Toast.LENGTH_SHORT).show();
	            }
         	   } catch(Exception e){
    		     e.getStackTrace();
               } 
   		   
            	  
         } catch (Exception e) {
         	e.getStackTrace();
         } 
    	   // Reached after every attempt, whether or not it succeeded, so each command applies the
    	   // brightness at most once.
    	   stopSelf();
       }
       
       public final boolean isMainEmptyRunning(){
    	   boolean running;
    	   try {
    	   // Only the static instance is checked; any exception while reading it counts as not
    	   // running.
    	   if (MainEmptyActivity.getInstance() == null) {
    		   running = false;   
    	   } else {
    		   running = true;
    	   }
    	   } catch(Exception e) {
    	      running = false;
    	   }
    	   return running;
       }
       
       @Override
       public void onCreate() {
    	          super.onCreate();
    		      prefs = this.getSharedPreferences("app", MODE_MULTI_PROCESS );
    		      
  	              SharedPreferences.Editor editor = prefs.edit();
  	              editor.putBoolean("changeBrightnessService_jikkoutyuu", true);
  		          editor.apply();
       }
       
       @TargetApi(Build.VERSION_CODES.LOLLIPOP)
 		public String getForegroundPackage() {
 	        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
 		    long time = System.currentTimeMillis();
 		    // Events are read in time order and each ACTIVITY_RESUMED overwrites packageName, so
 		    // the latest resume within the last 10 seconds wins.
 		    UsageEvents mUsageEvents = mUsageStatsManager.queryEvents(time - 1000 * 10, time);
 		    String packageName = null;
 		    
 			if(mUsageEvents != null) {
 			  while(mUsageEvents.hasNextEvent()) {
 			    try {
 		          // A fresh Event is filled on each pass; an exception skips that event only.
 		          UsageEvents.Event mEvent = new UsageEvents.Event();
 		          mUsageEvents.getNextEvent(mEvent);
 		          if(mEvent.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
 		        	    
 		            packageName = mEvent.getPackageName();
 		                                            
 		          }
 			    }catch(Exception e) {
 			         e.getStackTrace();
 			    }
 		      }        
 		    }
 			
 			if(packageName == null){
 				// With no resume in the window, the package saved by the last successful run is
 				// reused.
 				packageName = prefs.getString("previous_package_name", "test");
 			}
 				
   		    return packageName;
 	    }
       
       @Override
       public IBinder onBind(Intent intent) {
               return null;
       }


       @Override
       public void onDestroy() {
    	   super.onDestroy();
    	   
    	   try{
			     SharedPreferences.Editor editor = prefs.edit();
	             editor.putBoolean("changeBrightnessService_jikkoutyuu", false);
		         editor.apply();
    	   } catch(Exception e){
		         e.getStackTrace();
		   }
    	   
       }
       

       @Override
       public int onStartCommand(Intent intent, int flags, int startId) {
    	   // Called first on every command, including the retry commands, with the same
    	   // notification id each time.
    	   startForeground(111111, BrightnessHelper.getNotificationBuilder(getApplicationContext()).build());
    	   
		   appContext = getApplicationContext();
		   prefs = this.getSharedPreferences("app", MODE_MULTI_PROCESS );
    	   // Without the helper activity, it launches the activity and re-sends this command after
    	   // 100 ms. This repeats until the activity exists, and after MAX_RETRIES re-sends the
    	   // service gives up and stops.
    	   if(!isMainEmptyRunning()){
    		   try{
           	Intent mIntent = new Intent(getApplicationContext(), MainEmptyActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(mIntent);
    		   } catch(Exception e){
    			     e.getStackTrace();
    		   }
	    
                 // The first command carries no extra and reads 0, and each re-send carries one
                 // more. Once the count reaches MAX_RETRIES, the service stops without scheduling
                 // another attempt.
                 final int retries = intent.getIntExtra("retries", 0);
                 if (retries >= BrightnessHelper.MAX_RETRIES) {
                     stopSelf();
                     return START_NOT_STICKY;
                 }
                 // Retry once the helper activity has been started
                 new Handler().postDelayed(new Runnable() {
			        @Override public void run() {
				  Intent mIntent = new Intent(getApplicationContext(), ChangeBrightnessService.class );
			      mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			      mIntent.putExtra("retries", retries + 1);
			      startService(mIntent);
			   }
		     }, 100);
	    	
    	  }else{
    		
         		  currentPackageName = getForegroundPackage();
          // Looks up the same package-name key that AppListActivity writes when a row is tapped;
          // an unknown package reads as 0.
          int strength = prefs.getInt(currentPackageName, 0);
        
          if(strength != 0){
              SharedPreferences.Editor editor = prefs.edit();
              editor.putBoolean("enhance_dousatyuu", true);
              editor.putString("current_package_name", currentPackageName);
              // Saved so that getForegroundPackage can fall back to it when no recent resume event
              // is found.
              editor.putString("previous_package_name", currentPackageName);
              editor.apply();
              applyBrightness(prefs.getInt(currentPackageName, 0));
          }else{
        	     // A strength of 0 stops the service without touching the brightness or
        	     // "enhance_dousatyuu".
        	     stopSelf();
          }
       } 	   
		
     	// START_NOT_STICKY keeps the system from recreating the service after it is killed; new
     	// work arrives only through new start commands.
     	return START_NOT_STICKY;	
     	
  }
}
