/*
 * Runs the settings screen for a set of background services. onCreate seeds default values into
 * the "app" SharedPreferences and launches MainEmptyActivity. Each onResume either hands off to
 * MP_PermissionActivity and finishes, or binds the rows to preference keys, restarts services
 * according to the stored flags, recounts the selected apps and may start the in-app review flow.
 * A click on a row flips or picks a value, writes it to the preferences, mirrors it in a switch or
 * text, and starts or stops services by name through BrightnessHelper. Most row handlers post
 * their work to a Handler with zero delay, so it runs on a later pass of the main looper.
 */
package jp.gartenia.android.videoenhancerpro;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.BrightnessHelper;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

import permission.PermissionUtils;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

/**
 * Every handler here reads and writes the same "app" preferences, so onCreate must have assigned
 * prefs first, and the view fields are usable only after initViews has run in onResume.
 */
@SuppressLint("NewApi")
public class VEMainActivityNew extends base.BaseActivity {
	/**
	 * Opened in onCreate and shared by every handler, including the background counting thread.
	 */
	public SharedPreferences prefs = null;
    public Context appContext;
	/**
	 * The row, switch and text fields stay null until initViews runs, which happens only on the
	 * onResume path that needs no permission request.
	 */
	public  LinearLayout appBetsuRow;
	@SuppressLint("UseSwitchCompatOrMaterialCode")
	public Switch appBetsuSwitch;
	public LinearLayout selectedAppRow;

	public TextView selectedAppText;

	public LinearLayout autoSaveRow;

	public LinearLayout notifiPatternRow;

	public TextView notifiPatternText;
	public LinearLayout priorityRow;

	public TextView priorityText;
	public LinearLayout relativeRow;

	@SuppressLint("UseSwitchCompatOrMaterialCode")
	public Switch relativeSwitch;

	public LinearLayout toastRow;

	@SuppressLint("UseSwitchCompatOrMaterialCode")
	public Switch toastSwitch;

	public LinearLayout quickPanelRow;

	public LinearLayout widgetRow;
	public boolean reserveFlag = false;
	public boolean reserveFlag2 = false;
	public int reserveCount = 0;

	/**
	 * Set to true only when onResume hands off to the permission screen.
	 */
	public boolean permissionNeeded = false;

	public PackageManager packageManager;
	/**
	 * Written from the background counting thread, not from the main thread.
	 */
	public List<ResolveInfo> launcherApps;

	/**
	 * Reset on the main thread in loadAppCounts and then set from the Handler post, so it is
	 * written only on the main thread.
	 */
	public int appCount = 0;
    /**
     * Self reference used as the Context for the dialogs and for launching the review flow.
     */
    public VEMainActivityNew activity;


	@Override
	public void onStop(){
		super.onStop();
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
		activity = this;

		setContentView(R.layout.ve_main_activity_new);
		setSupportActionBar(findViewById(R.id.my_toolbar));

		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setCustomView(R.layout.actionbar_layout);
		}

		// All the screen's settings live in this one "app" preferences file.
		prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();

		// Each default is written only when its key is absent, so earlier choices survive a
		// restart. The single apply() below commits the whole batch together.
		if(!prefs.contains("relative")){
			editor.putBoolean("relative", true);
		}
		if(!prefs.contains("reviewtime2")){
			editor.putLong("reviewtime2", System.currentTimeMillis());
		}
		if(!prefs.contains("enhance_dousatyuu")){
			editor.putBoolean("enhance_dousatyuu", false);
		}
		if(!prefs.contains("previous_brightness_mode")){
			editor.putInt("previous_brightness_mode", 0);
		}
		if(!prefs.contains("previous_brightness")){
			editor.putInt("previous_brightness", 220);
		}
		if(!prefs.contains("app_betsu")){
			editor.putBoolean("app_betsu", false);
		}
		if(!prefs.contains("notifi_pattern")){
			editor.putInt("notifi_pattern", 1);
		}
		if(!prefs.contains("priority")){
			editor.putInt("priority", 5);
		}
		if(!prefs.contains("selected_app")){
			editor.putInt("selected_app", 0);
		}
		if(!prefs.contains("toast_message")){
			editor.putBoolean("toast_message", false);
		}
		if(!prefs.contains("enhance_strength")){
			editor.putInt("enhance_strength", 3);
		}
		editor.apply();

		// MainEmptyActivity is started as a new task on every create. Any failure is swallowed,
		// and setup continues.
		try {
			Intent intent = new Intent(getApplicationContext(), MainEmptyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.getStackTrace();
		}

	}


 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		// Inflate the menu; this adds items to the action bar if it is present.
 		getMenuInflater().inflate(R.menu.menu_main, menu);
 		// Items in group_tab_screen are inflated but hidden on this screen.
 		menu.setGroupVisible(R.id.group_tab_screen, false);
 		return true;
 	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Each handled item returns true, and unknown ids fall through to the superclass.
		if (id == R.id.action_policy) {
			Intent intent = new Intent(VEMainActivityNew.this, PrivacyActivityNew.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}

		if(id == R.id.action_hdm){
			try {
				// Opens a store search through ACTION_VIEW. If no app can handle the URI, the
				// exception is swallowed and the item still counts as handled.
				Uri uri = Uri.parse("market://search?q=pub:Sample Apps Studio");
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.getStackTrace();
			}
			return true;
		}

		if(id == R.id.action_share){
			try {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				// The shared text is the app name followed by a store page address built from this
				// package name. The chooser title comes from te85.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.app_name).toString() +"\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
				shareIntent.setType("text/plain");
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.te85).toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

 		return super.onOptionsItemSelected(item);
 	}

	@Override
	public void onResume(){
		super.onResume();

		// main_hyoujityuu stays true while the screen is in the foreground and is cleared in
		// onPause.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("main_hyoujityuu",true);
		editor.apply();


		// On Android 13 and later the final argument is true, and notification access is requested
		// along with usage and system. The extras tell MP_PermissionActivity which permissions to
		// explain and which class to return to. finish() ends this instance, so initViews never
		// runs on this path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionUtils.needsPermissionRequest(appContext,false,true,true,false,false,false,false,false,"",true)) {

			permissionNeeded = true;
			Intent intent = new Intent(appContext, MP_PermissionActivity.class);
			intent.putExtra("notification", true);
			intent.putExtra("notification_desc", getString(R.string.mp_setsumei_notification));
			intent.putExtra("usage", true);
			intent.putExtra("usage_desc", getString(R.string.mp_setsumei6));
			intent.putExtra("system", true);
			intent.putExtra("system_desc", getString(R.string.mp_setsumei15));
			intent.putExtra("class_name", "jp.gartenia.android.videoenhancerpro.VEMainActivityNew");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else if(PermissionUtils.needsPermissionRequest(appContext,false,true,true,false,false,false,false,false,"",false)){
			permissionNeeded = true;
			Intent intent = new Intent(appContext, MP_PermissionActivity.class);
			intent.putExtra("usage", true);
			intent.putExtra("usage_desc", getString(R.string.mp_setsumei6));
			intent.putExtra("system", true);
			intent.putExtra("system_desc", getString(R.string.mp_setsumei15));
			intent.putExtra("class_name", "jp.gartenia.android.videoenhancerpro.VEMainActivityNew");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else {
			// This is the only branch that binds the views, so every click handler assumes the
			// permissions were already granted.
			initViews();

			try {
				loadAppCounts();

			} catch (Exception e){
				e.getStackTrace();
			}

			try {
				// Services are started only when they are not already running. The running check
				// takes the bare name, while the start call takes the name with a leading dot.
				if(prefs.getBoolean("app_betsu", true)) {
					if(!BrightnessHelper.isServiceRunning(appContext, "DetectService")){
						BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".DetectService");
					}
				}
				if(prefs.getBoolean("app_betsu", true)) {
					// Pattern 1 always keeps NotifiService running, pattern 2 runs it only while
					// enhance_dousatyuu is true, and pattern 3 starts nothing here.
					if(prefs.getInt("notifi_pattern", 1)==1){
						if(!BrightnessHelper.isServiceRunning(appContext, "NotifiService")){
							BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".NotifiService");
						}
					}
					if(prefs.getInt("notifi_pattern", 1)==2){
						if(prefs.getBoolean("enhance_dousatyuu", false)) {
							if(!BrightnessHelper.isServiceRunning(appContext, "NotifiService")){
								BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".NotifiService");
							}
						}
					}
				}
				// syokaikidou_kanryou is written only if none of the service calls above threw.
				SharedPreferences.Editor editor2 = prefs.edit();
				editor2.putBoolean("syokaikidou_kanryou",true);
				editor2.apply();
			} catch(Exception e){
				e.getStackTrace();
			}

			if(!prefs.getBoolean("reviewzumi_new", false)) {
				// The threshold is 1000*60*30 = 1,800,000 ms, or 30 minutes. reviewtime2 is seeded
				// with the first launch time, so the review is asked for on any resume more than
				// 30 minutes later until reviewzumi_new is set. A missing key falls back to now,
				// which fails the comparison.
				if(prefs.getLong("reviewtime2", System.currentTimeMillis()) < (System.currentTimeMillis() - (1000 * 60 * 30))) {
					final ReviewManager manager = ReviewManagerFactory.create(VEMainActivityNew.this);

					Task<ReviewInfo> request = manager.requestReviewFlow();
					request.addOnCompleteListener(task -> onReviewInfoRequested(manager, task));
				}
			}
		}
	}

	/**
	 * A failed request launches nothing and leaves reviewzumi_new false, so a later onResume asks
	 * again.
	 */
	private void onReviewInfoRequested(ReviewManager manager, Task<ReviewInfo> task) {
		if (task.isSuccessful()) {
			ReviewInfo reviewInfo = task.getResult();
			Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
			flow.addOnCompleteListener(flowTask -> onReviewFlowCompleted(flowTask));
		}
	}

	/**
	 * The outcome of flowTask is not checked, so the review is marked done once the flow
	 * completes, whatever the user did.
	 */
	private void onReviewFlowCompleted(Task<Void> task) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("reviewzumi_new",true);
		editor.apply();
	}

	/**
	 * appCount is reset here on the calling thread, the apps are counted on a background thread,
	 * and the count is posted back to appCount. The Handler is created on the thread that calls
	 * this method, which is the main thread when called from onResume, so the result arrives
	 * there. The executor's thread ends once the count is done.
	 */
	public final void loadAppCounts() {
		packageManager = getPackageManager();
		appCount = 0;
		final Handler handler = new Handler();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> countSelectableApps(handler));
		// The executor is local to this call, so every onResume creates its own single worker
		// thread.
		executor.shutdown();
	}

	/**
	 * Counts the default home app plus every launcher app whose package name is stored in
	 * "app" as a nonzero int, each package once. An absent key or 0 means not selected. An
	 * exception only skips the step it occurs in.
	 */
	private void countSelectableApps(Handler handler) {
		int count = 0;
		Set<String> countedPackages = new HashSet<String>();
		try {
			// This local shadows the field. The launcher query below uses the field assigned in
			// loadAppCounts.
			PackageManager packageManager = getPackageManager();
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			// The home app is resolved through a HOME intent, and if resolution fails its step is
			// simply skipped.
			ResolveInfo ri = packageManager.resolveActivity(startMain, PackageManager.MATCH_DEFAULT_ONLY);
			if (ri != null) {
				String pn = ri.activityInfo.packageName;
				// HashSet.add returns false for a package already seen. If the home app is stored
				// as 2 and also appears in the launcher list, it adds 1 here and nothing later.
				if (countedPackages.add(pn) && prefs.contains(pn) && prefs.getInt(pn, 0) != 0) {
					count++;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The shared launcherApps field is replaced from this worker thread on every count.
			launcherApps = packageManager.queryIntentActivities(mainIntent, 0);

			for (ResolveInfo resolveInfo : launcherApps) {
				try {
					String pn = resolveInfo.activityInfo.packageName;
					if (countedPackages.add(pn) && prefs.contains(pn) && prefs.getInt(pn, 0) != 0) {
						count++;
					}
				} catch(OutOfMemoryError outOfMemoryError) {
					System.gc();
				} catch(Exception e) {
					e.getStackTrace();
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

        // Views may only be touched on the thread that owns them, so the text update is posted to
        // the handler. appCount is set there too, so a count still running from an earlier
        // onResume can't add to this one.
        final int total = count;
        handler.post(() -> {
            appCount = total;
            updateSelectedAppText();
        });
	}

    @SuppressLint("SetTextI18n")
    private void updateSelectedAppText() {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			// The count is cached in selected_app so that initViews can show the last known value
			// before a fresh count arrives.
			editor.putInt("selected_app", appCount);
			editor.apply();
			// The number is shown followed by the te0012 suffix string.
			selectedAppText.setText(appCount + getString(R.string.te0012));
		} catch(Exception e) {
			e.getStackTrace();
		}
	}

	public void initViews() {

		appBetsuRow = findViewById(R.id.ripple2);
		appBetsuSwitch = findViewById(R.id.onoff2);
		selectedAppRow = findViewById(R.id.ripple3);
		selectedAppText = findViewById(R.id.selected_app_text);
		autoSaveRow = findViewById(R.id.ripple4);
		notifiPatternRow = findViewById(R.id.ripple8);
		notifiPatternText = findViewById(R.id.notification_text);
		priorityRow = findViewById(R.id.ripple6);
		priorityText = findViewById(R.id.priority_text);
		relativeRow = findViewById(R.id.ripple7);
		relativeSwitch = findViewById(R.id.onoff7);
		toastRow = findViewById(R.id.ripple9);
		toastSwitch = findViewById(R.id.onoff9);

		quickPanelRow = findViewById(R.id.ripple11);

		widgetRow = findViewById(R.id.ripple12);

		// This shows the cached count from the last run. The background count started right after
		// initViews overwrites it.
		selectedAppText.setText(prefs.getInt("selected_app", 0) + getString(R.string.te0012));

		appBetsuRow.setOnClickListener(v -> onAppBetsuClick(v));
		selectedAppRow.setOnClickListener(v -> openAppListDelayed(v));
		autoSaveRow.setOnClickListener(v -> showAutoSaveDialogDelayed(v));
		quickPanelRow.setOnClickListener(v -> showQuickPanelDialogDelayed(v));
		widgetRow.setOnClickListener(v -> showWidgetDialogDelayed(v));

        // Stored patterns 1, 2 and 3 map to te62, te63 and te64. Any other value leaves the text
        // as laid out.
        if (prefs.getInt("notifi_pattern", 1) == 1) notifiPatternText.setText(getString(R.string.te62));
        else if (prefs.getInt("notifi_pattern", 1) == 2) notifiPatternText.setText(getString(R.string.te63));
        else if (prefs.getInt("notifi_pattern", 1) == 3) notifiPatternText.setText(getString(R.string.te64));

        relativeSwitch.setChecked(prefs.getBoolean("relative",true));
        relativeRow.setOnClickListener(v -> onRelativeClick(v));

		notifiPatternRow.setOnClickListener(v -> showNotifiPatternDialogDelayed(v));

        // Priorities 1 to 5 map to te66 to te70, in the same order as the choice dialog.
        if (prefs.getInt("priority", 5) == 1) priorityText.setText(getString(R.string.te66));
		else if (prefs.getInt("priority", 5) == 2) priorityText.setText(getString(R.string.te67));
		else if (prefs.getInt("priority", 5) == 3) priorityText.setText(getString(R.string.te68));
		else if (prefs.getInt("priority", 5) == 4) priorityText.setText(getString(R.string.te69));
		else if (prefs.getInt("priority", 5) == 5) priorityText.setText(getString(R.string.te70));
		priorityRow.setOnClickListener(v -> showPriorityDialogDelayed(v));

		appBetsuSwitch.setChecked(prefs.getBoolean("app_betsu",false));
        toastSwitch.setChecked(prefs.getBoolean("toast_message",true));
		toastRow.setOnClickListener(v -> onToastMessageClick(v));
	}

    /**
     * The click feedback runs before the toggle so that it fires even if a service call inside the
     * toggle fails.
     */
    private void onAppBetsuClick(View view) {
        BrightnessHelper.performClickFeedback(view);
        toggleAppBetsu();
    }

	private void openAppListDelayed(View view) {
		// A zero delay still defers the launch until the current click dispatch has finished.
		new Handler().postDelayed(() -> openAppList(view), 0);
	}

    private void openAppList(View view) {
        BrightnessHelper.performClickFeedback(view);
		try {
			Intent intent = new Intent(getApplicationContext(), AppListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch(Exception e) {
			e.getStackTrace();
		}
	}

	private void showAutoSaveDialogDelayed(View view) {
		new Handler().postDelayed(this::showAutoSaveDialog, 0);
	}

	private void showQuickPanelDialogDelayed(View view) {
		new Handler().postDelayed(this::showQuickPanelDialog, 0);
	}

	private void showWidgetDialogDelayed(View view) {
		new Handler().postDelayed(this::showWidgetDialog, 0);
	}

    /**
     * This flips the stored "relative" flag and makes the switch mirror the new value. The
     * fallback of true matches the default seeded in onCreate.
     */
    private void onRelativeClick(View view) {
        BrightnessHelper.performClickFeedback(view);
        try {
            if (!prefs.getBoolean("relative", true)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("relative", true);
                editor.apply();
                relativeSwitch.setChecked(true);
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("relative", false);
                editor.apply();
                relativeSwitch.setChecked(false);
            }
        } catch(Exception e) {
            e.getStackTrace();
        }
    }

    private void showNotifiPatternDialogDelayed(View view) {
        new Handler().postDelayed(() -> {
            showNotifiPatternDialog(view);
        }, 0);
    }

    private void showNotifiPatternDialog(View view) {
        BrightnessHelper.performClickFeedback(view);
        try {
            String[] notifiPatternArray = {
                    getString(R.string.te62),
                    getString(R.string.te63),
                    getString(R.string.te64)
            };
            // The stored value is one-based and the list index zero-based, so pattern 2 pre-checks
            // index 1.
            int notifiPatternChosen = prefs.getInt("notifi_pattern", 1) - 1;

            new AlertDialog.Builder(activity, R.style.MyDialogStyle)
                    .setTitle(getString(R.string.te52))
                    .setSingleChoiceItems(notifiPatternArray, notifiPatternChosen, (dialog, which) -> {
                        onNotifiPatternItemClick(dialog, which);
                    })
                    .setNegativeButton(getText(R.string.te2027), null)
                    .show();
        } catch(Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * The choice is handled on a later looper pass than the list click that reported it.
     */
    private void onNotifiPatternItemClick(DialogInterface dialog, int which) {
        new Handler().postDelayed(() -> {
            onNotifiPatternChosen(which, dialog);
        }, 0);
    }

    /**
     * The list index plus one is stored. Choosing 1 starts NotifiService only if app_betsu is on,
     * choosing 2 only if enhance_dousatyuu is true, and choosing 3 stops it.
     */
    private void onNotifiPatternChosen(int which, DialogInterface dialog) {
        if (which == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("notifi_pattern", 1);
            editor.apply();
            notifiPatternText.setText(getString(R.string.te62));
            if (prefs.getBoolean("app_betsu", false)) {
                BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".NotifiService");
            }
        } else if (which == 1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("notifi_pattern", 2);
            editor.apply();
            notifiPatternText.setText(getString(R.string.te63));
            if (prefs.getBoolean("enhance_dousatyuu", false)) {
                BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".NotifiService");
            }
        } else if (which == 2) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("notifi_pattern", 3);
            editor.apply();
            notifiPatternText.setText(getString(R.string.te64));
            BrightnessHelper.stopServiceByName(VEMainActivityNew.this, ".NotifiService");
        }
        // Picking an item in a single-choice list does not close the dialog by itself, so it is
        // dismissed here.
        dialog.dismiss();
    }


	private void showPriorityDialogDelayed(View view) {
		new Handler().postDelayed(() -> {
			showPriorityDialog(view);
		}, 0);
	}

    private void showPriorityDialog(View view) {
        BrightnessHelper.performClickFeedback(view);
        try {
            String[] priorityArray = {
                    getString(R.string.te66),
                    getString(R.string.te67),
                    getString(R.string.te68),
                    getString(R.string.te69),
                    getString(R.string.te70)
            };
            // The stored value is one-based, so the default priority 5 pre-checks the last of the
            // five items.
            int priorityChosen = prefs.getInt("priority", 5) - 1;

            new AlertDialog.Builder(activity, R.style.MyDialogStyle)
                    .setTitle(getString(R.string.te65))
                    .setSingleChoiceItems(priorityArray, priorityChosen, (dialog, which) -> {
                        onPriorityItemClick(dialog, which);
                    })
                    .setNegativeButton(getText(R.string.te2027), null)
                    .show();
        } catch(Exception e) {
            e.getStackTrace();
        }
    }

    private void onPriorityItemClick(DialogInterface dialog, int which) {
        new Handler().postDelayed(() -> {
            onPriorityChosen(which, dialog);
        }, 0);
    }

    /**
     * Index 0 to 4 is stored as priority 1 to 5, along with the matching label.
     */
    private void onPriorityChosen(int which, DialogInterface dialog) {
        try {
            if (which == 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("priority", 1);
                editor.apply();
                priorityText.setText(getString(R.string.te66));
            } else if (which == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("priority", 2);
                editor.apply();
                priorityText.setText(getString(R.string.te67));
            } else if (which == 2) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("priority", 3);
                editor.apply();
                priorityText.setText(getString(R.string.te68));
            } else if (which == 3) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("priority", 4);
                editor.apply();
                priorityText.setText(getString(R.string.te69));
            } else if (which == 4) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("priority", 5);
                editor.apply();
                priorityText.setText(getString(R.string.te70));
            }
        } catch(Exception e) {
            e.getStackTrace();
        }

        // After any choice, NotifiService is started again when the notification pattern is not 3
        // and app_betsu is on.
        if (prefs.getInt("notifi_pattern", 1) != 3) {
            try {
                if (prefs.getBoolean("app_betsu", false)) {
                    BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".NotifiService");
                }
            } catch(Exception e) {
                e.getStackTrace();
            }
        }

        dialog.dismiss();
    }


    private void onToastMessageClick(View view) {
        // This reads with a default of false, while initViews sets the switch with a default of
        // true. Both agree because onCreate seeds the key.
        if (prefs.getBoolean("toast_message", false)) {
            toastSwitch.setChecked(false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("toast_message", false);
            editor.apply();
        } else {
            toastSwitch.setChecked(true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("toast_message", true);
            editor.apply();
        }
    }

	/**
	 * The stored app_betsu flag is flipped and the switch mirrors it. Turning the flag on starts
	 * ChangeBrightnessService at once, then DetectService 100 ms later, then NotifiService by the
	 * same pattern rules as onResume.
	 */
	public void toggleAppBetsu() {
		if (prefs.getBoolean("app_betsu", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("app_betsu", false);
			editor.apply();
			appBetsuSwitch.setChecked(false);
			// When turning off, RestoreBrightnessService starts only while "enhance_dousatyuu" is
			// true. NotifiService and DetectService are stopped.
			try {
				if (prefs.getBoolean("enhance_dousatyuu", false)) {
					BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".RestoreBrightnessService");
				}
			} catch(Exception e) {
				e.getStackTrace();
			}
			BrightnessHelper.stopServiceByName(VEMainActivityNew.this, ".NotifiService");
			BrightnessHelper.stopServiceByName(VEMainActivityNew.this, ".DetectService");
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("app_betsu", true);
			editor.apply();
			appBetsuSwitch.setChecked(true);
			try {
				BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".ChangeBrightnessService");
			} catch(Exception e) {
				e.getStackTrace();
			}
			try {
				// The 100 ms delay runs on the main looper, so DetectService starts after this
				// method has returned.
				new Handler().postDelayed(() -> startDetectService(), 100);
			} catch(Exception e) {
				e.getStackTrace();
			}
			if (prefs.getInt("notifi_pattern", 1) == 1) BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".NotifiService");
			else if (prefs.getInt("notifi_pattern", 1) == 2 && prefs.getBoolean("enhance_dousatyuu", false)) {
				BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".NotifiService");
			}
		}
		// WidgetService2 is started after either branch.
		BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".WidgetService2");
	}

	private void startDetectService() {
		BrightnessHelper.startServiceByName(VEMainActivityNew.this, ".DetectService");
	}

	/**
	 * Builds an information dialog from a custom title layout. Its only button has a null
	 * listener, so tapping it just closes the dialog.
	 */
	public void showAutoSaveDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View view = layoutInflater.inflate(R.layout.ve_dialog_auto_save_new, null);
		View title = layoutInflater.inflate(R.layout.dialog_custom_title, null);
		TextView textView = title.findViewById(R.id.title);
		textView.setText(getString(R.string.te500));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyDialogStyle);
		dialog.setView(view)
				.setCustomTitle(title)
				.setPositiveButton(getText(R.string.te2027), null);
		dialog.create().show();
	}

	/**
	 * Built the same way, with the quick panel layout and title te0005.
	 */
	public void showQuickPanelDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View view = layoutInflater.inflate(R.layout.ve_dialog_quick_panel, null);
		View title = layoutInflater.inflate(R.layout.dialog_custom_title, null);
		TextView textView = title.findViewById(R.id.title);
		textView.setText(getString(R.string.te0005));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyDialogStyle);
		dialog.setView(view)
				.setCustomTitle(title)
				.setPositiveButton(getText(R.string.te2027), null);
		dialog.create().show();
	}

	/**
	 * Built the same way, with the widget layout and title te0004.
	 */
	public void showWidgetDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View view = layoutInflater.inflate(R.layout.ve_dialog_widget, null);
		View title = layoutInflater.inflate(R.layout.dialog_custom_title, null);
		TextView textView = title.findViewById(R.id.title);
		textView.setText(getString(R.string.te0004));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyDialogStyle);
		dialog.setView(view)
				.setCustomTitle(title)
				.setPositiveButton(getText(R.string.te2027), null);
		dialog.create().show();
	}

	@Override
	public void onPause(){
			super.onPause();
			// Clearing main_hyoujityuu here pairs it with the write in onResume, so it is true
			// only between those two callbacks.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("main_hyoujityuu",false);
			editor.apply();
	}

}
