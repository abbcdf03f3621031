/*
 * Applies one brightness strength chosen from the notification buttons: 0 restores the saved
 * brightness, 1 to 3 raise it. Each start enters the foreground with the shared placeholder
 * notification and reads enhance_strength. When MainEmptyActivity has a live instance, it calls
 * restoreBrightness or applyEnhancement, stores the strength under the current package name and
 * stops. Both methods write the system brightness setting, set the same level as a fraction on
 * MainEmptyActivity's window, then restart or stop NotifiService so its buttons show the new
 * state. The enhance_dousatyuu, previous_brightness and previous_brightness_mode preferences let a
 * later restore return to the state saved at the first enhancement.
 */
package jp.gartenia.android.videoenhancerpro;

import common.BrightnessHelper;

import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class NotifiSwitchService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(111111, BrightnessHelper.getNotificationBuilder(getApplicationContext()).build());

		context = getApplicationContext();
		// A missing extra reads as 0, which takes the restore path.
		enhanceStrength = intent.getIntExtra("enhance_strength", 0);
		// Both brightness paths need MainEmptyActivity's window. The activity is launched and the
		// same strength is retried after 100 ms, and this repeats until an instance exists or
		// MAX_RETRIES retries have passed.
		if(!isMainEmptyRunning()) {
			try {
				// アプリの起動を試みる
				Intent appIntent = new Intent(getApplicationContext(), MainEmptyActivity.class);
				// NEW_TASK with CLEAR_TASK clears any existing task of the activity before
				// starting it fresh.
				appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(appIntent);
			} catch (Exception e) {
				e. getStackTrace();
			}

			// Counts relaunch rounds, starting at 0 on a button tap; once it reaches
			// BrightnessHelper.MAX_RETRIES the tap is dropped and brightness is left unchanged.
			final int retries = intent.getIntExtra("retries", 0);
			if (retries >= BrightnessHelper.MAX_RETRIES) {
				stopSelf();
				return START_NOT_STICKY;
			}
			// 遅延を導入してアプリの起動を待つ
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 同じ強度でサービスを再起動する
					Intent newIntent = new Intent(getApplicationContext(), NotifiSwitchService.class);
					newIntent.putExtra("enhance_strength", enhanceStrength);
					newIntent.putExtra("retries", retries + 1);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The new intent carries the same strength and the incremented count, so each
					// round re-checks for the activity.
					startService(newIntent);
				}
			}, 100);
		}else {
		// SharedPreferencesのインスタンスを取得
		prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
			try {

			// The strength is saved only after the brightness method returns, under the same
			// package-name key that NotifiService reads.
			if (enhanceStrength==0) {
                // 輝度を元に戻す処理を実行
                restoreBrightness();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(prefs.getString("current_package_name", "test"), 0);
				editor.apply();
            } else {
                // 輝度を高める処理を実行
                applyEnhancement(enhanceStrength);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(prefs.getString("current_package_name", "test"), enhanceStrength);
				editor.apply();
            }

			}catch (Exception e){
				e. getStackTrace();
			}
			// Reached whether or not the brightness work threw, so the service never stays up
			// after handling a tap.
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returns true only when MainEmptyActivity.getInstance() gives a non-null activity; any
	 * exception counts as not running.
	 */
	public final boolean isMainEmptyRunning() {
		boolean isRunning = false;
		try {
			Activity activity = MainEmptyActivity.getInstance();
			if (activity != null) {
				isRunning = true;
			}
		} catch (Exception ignored) {
		}
		return isRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}


	/**
	 * State shared by the two brightness methods: context, set in onStartCommand, feeds
	 * getMaxBrightness; window is MainEmptyActivity's window; brightness is the level being
	 * written.
	 */
	public Context context;
	public ContentResolver contentResolver;
	public Window window;
	public int brightness;
	//SharedPreferencesのインスタンス
	public SharedPreferences prefs = null;

	// 輝度を元に戻す処理
	public void restoreBrightness() {
		try {
			contentResolver = getContentResolver();
			window = MainEmptyActivity.getInstance().getWindow();


			// previous_brightness_mode holds the mode read at the first enhancement: 0 restores
			// manual, 1 automatic, and any other value leaves the mode as it is.
			if (prefs.getInt("previous_brightness_mode", 0) == 0) {
				Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			} else if (prefs.getInt("previous_brightness_mode", 0) == 1) {
				Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			}
			// Falls back to 220 when no original was saved.
			brightness = prefs.getInt("previous_brightness", 220);
			Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			// Window brightness is a 0..1 fraction, so 220 with a maximum of 255 gives about 0.86.
			layoutParams.screenBrightness = (float) brightness / (float) BrightnessHelper.getMaxBrightness(context);
			window.setAttributes(layoutParams);
			SharedPreferences.Editor editor = prefs.edit();
			// Clearing the flag makes the next applyEnhancement count as the first one and save a
			// fresh original.
			editor.putBoolean("enhance_dousatyuu", false);
			editor.apply();

			// 状態通知のUIを更新する
			if (prefs.getInt("notifi_pattern", 1)==1) {
				startService(new Intent(getApplicationContext(), NotifiService.class));
			}else if (prefs.getInt("notifi_pattern", 1)==2||prefs.getInt("notifi_pattern", 1)==3) {
				stopService(new Intent(getApplicationContext(), NotifiService.class));
			}
			// トースト表示
			if (prefs.getBoolean("toast_message", false)) {
				Toast.makeText(getApplicationContext(), getString(R.string.te128), Toast.LENGTH_SHORT).show();
			}


		}catch (Exception e){
			e. getStackTrace();
		}
	}

	public int enhanceStrength = 0;

	// 輝度を高める処理
	public void applyEnhancement(int enhanceStrength) {
		try {
			contentResolver = getContentResolver();
			window = MainEmptyActivity.getInstance().getWindow();
			// Only the first enhancement after a restore, with the flag still false, saves the
			// original mode and level, so switching between strengths 1 to 3 keeps that first
			// original for the later restore.
			try {
				// 最初の操作の場合は元の輝度モードと輝度を保存する
				if (!prefs.getBoolean("enhance_dousatyuu", false)) {
					// 端末の輝度モードを自動と手動で切り替えた時の処理の分岐用のSharedPreferences
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("previous_brightness_mode", Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
					editor.putBoolean("enhance_dousatyuu", true);
					editor.apply();

					// 輝度モードを手動に設定
					Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
					// 元に戻す時に使う輝度
					SharedPreferences.Editor editor2 = prefs.edit();
					editor2.putInt("previous_brightness", brightness);
					editor2.apply();
				} else {
					// 輝度モードを手動に設定
					Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
				}

			} catch (Settings.SettingNotFoundException e){
				e.printStackTrace();
			}

			// Absolute mode: 1 and 2 raise the level to a floor only when the saved original is
			// below it, and otherwise keep the original, and 3 uses the maximum. Example with a
			// maximum of 255: (int)(0.59*255)=150 and (int)(0.78*255)=198.
			if (!prefs.getBoolean("relative", false)) {
				// Both modes start from the saved original, not the level currently applied, so
				// choosing 1 after 3 lowers the brightness again.
				brightness = prefs.getInt("previous_brightness", 220);
				// 光量を絶対調整する
				switch (enhanceStrength) {
					case 0:
						break;
					case 1:
						if (prefs.getInt("previous_brightness", 220) < 0.59 * BrightnessHelper.getMaxBrightness(context)) {
							brightness = (int) (0.59 * BrightnessHelper.getMaxBrightness(context));
						}
						break;
					case 2:
						if (prefs.getInt("previous_brightness", 220) < 0.78 * BrightnessHelper.getMaxBrightness(context)) {
							brightness = (int) (0.78 * BrightnessHelper.getMaxBrightness(context));
						}
						break;
					case 3:
						brightness = BrightnessHelper.getMaxBrightness(context); // 強度3に対応する輝度値を設定
						break;
				}
			} else {
				// 光量を相対調整する
				switch (enhanceStrength) {
					// Relative mode moves the saved level a quarter, half or three quarters of the
					// way to the maximum: saved 100 with maximum 255 gives 100+155/4=138,
					// 100+155/2=177 and 100+(155/4)*3=100+38*3=214, because the integer division
					// truncates before the multiply.
					case 0:
						break;
					case 1:
						try{
							brightness = prefs.getInt("previous_brightness", 220) + (BrightnessHelper.getMaxBrightness(context) - prefs.getInt("previous_brightness", 220))/4;
						}catch (Exception e){
							brightness = BrightnessHelper.getMaxBrightness(context);
							e.getStackTrace();
						}
						// Only reached when the saved level is above the current maximum: the
						// added difference is then negative, but the result still lies above the
						// maximum.
						if (brightness > BrightnessHelper.getMaxBrightness(context)) {
							brightness = BrightnessHelper.getMaxBrightness(context);
						}
						break;
					case 2:
					try{
						brightness = prefs.getInt("previous_brightness", 220) + (BrightnessHelper.getMaxBrightness(context) - prefs.getInt("previous_brightness", 220))/2;
					}catch (Exception e){
						brightness = BrightnessHelper.getMaxBrightness(context);
						e.getStackTrace();
					}
						if (brightness > BrightnessHelper.getMaxBrightness(context)) {
							brightness = BrightnessHelper.getMaxBrightness(context);
						}
						break;
					case 3:
						try{
							brightness = prefs.getInt("previous_brightness", 220) + ((BrightnessHelper.getMaxBrightness(context) - prefs.getInt("previous_brightness", 220))/4) * 3; // 強度3に対応する輝度値を設定
						}catch (Exception e){
							brightness = BrightnessHelper.getMaxBrightness(context);
							e.getStackTrace();
						}
						if (brightness > BrightnessHelper.getMaxBrightness(context)) {
							brightness = BrightnessHelper.getMaxBrightness(context);
						}
						break;
				}
			}
			// The same level goes into the system setting and, as a fraction, into the window: 198
			// of 255 gives about 0.78.
			Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.screenBrightness = (float) brightness / (float) BrightnessHelper.getMaxBrightness(context);
			window.setAttributes(layoutParams);
			// 状態通知のUIを更新する
			if (prefs.getInt("notifi_pattern", 1)!=3) {
				startService(new Intent(getApplicationContext(), NotifiService.class));
			}
			// トースト表示
			if (prefs.getBoolean("toast_message", false)) {
				Toast.makeText(getApplicationContext(), getString(R.string.te127), Toast.LENGTH_SHORT).show();
			}

		}catch (Exception e){
			e. getStackTrace();
	}
	}

}
