/*
 * Waits for the user to grant either usage-stats access or the write-settings permission, then
 * reopens VEMainActivityNew. onStartCommand enters the foreground with the shared placeholder
 * notification, reads the usage and system extras and starts one polling loop; usage takes
 * precedence when both are set. Each loop ticks every 700 ms on a Timer thread and posts its check
 * to a Handler created on the main thread. Once the permission is granted it cancels the timer,
 * launches the activity and stops the service. onDestroy cancels any timer that is still running.
 */
package jp.gartenia.android.videoenhancerpro;

import common.BrightnessHelper;

import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import java.util.Timer;
import java.util.TimerTask;

public class PermissionAutobackService extends Service {


	//SharedPreferencesのインスタンス
	public SharedPreferences prefs = null;

	/**
	 * サービス起動時の制御
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// フォアグラウンドプロセスを開始して通知を表示
		startForeground(111111, BrightnessHelper.getNotificationBuilder(getApplicationContext()).build());

		prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
		try {
			// With a null intent this call throws and the flag keeps its earlier value, which is
			// false on the first start.
			usageRequested = intent.getBooleanExtra("usage", false);
		}catch (Exception e){
			e.getStackTrace();
		}
		try {
			// システム変更権限のリクエストがあるか
			systemRequested = intent.getBooleanExtra("system", false);
		}catch (Exception e){
			e.getStackTrace();
		}

		// 実行
		if (usageRequested) {
			// With neither flag set, no polling starts and nothing here stops the service.
			startUsagePolling();
		} else if (systemRequested) {
			startSystemPolling();
		}

		return START_NOT_STICKY;
	}

	/**
	 * システム権限の許諾状態を確認
	 */
	public final boolean canWriteSettings() {
		return Settings.System.canWrite(this);
	}

	/**
	 * 使用状況へのアクセスの許諾状態を確認
	 */
	public boolean hasUsageStatsPermission() {
		AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
		// Only MODE_ALLOWED counts as granted; default, ignored and error modes all return false.
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	// Handlerインスタンスを保持するための変数
	public Handler handler;
	public boolean usageRequested = false; // 使用状況へのアクセスのリクエストフラグ
	public boolean systemRequested = false; // システム変更権限のリクエストフラグ
	public Timer pollTimer; // 監視用のTimerインスタンスを保持する変数

	/**
	 * 使用状況へのアクセスの許諾状態を監視
	 */
	public void startUsagePolling() {
		try {
			// Created on the thread that calls this method, which is the main thread when called
			// from onStartCommand, so posted checks run there.
			handler = new Handler();
			// A second request replaces the polling of the first.
			if (pollTimer != null) {
				pollTimer.cancel();
			}
			pollTimer = new Timer();
			// No initial delay and a 700 ms period; the TimerTask only posts to the handler, so
			// the permission check, the timer cancel and startActivity all run on the main thread.
			pollTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// UIの更新を行うためのメインスレッドのHandlerを使用
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (hasUsageStatsPermission()) {
									// 状態が変化した場合の処理
									permissionPending = false;
									// タイマーの停止
									if (pollTimer != null) {
										pollTimer.cancel();
										pollTimer = null; // インスタンスをnullに設定
									}

									try {
										// アプリの起動を試みる
										Intent appIntent = new Intent(getApplicationContext(), VEMainActivityNew.class);
										appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(appIntent);
										stopSelf();
									} catch (Exception e) {
										e.getStackTrace();
									}
								}

							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					});
				}
			}, 0, 700); // 700ミリ秒間隔で実行

		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * システム変更権限の許諾状態を監視
	 */
	public void startSystemPolling() {
		try {
			handler = new Handler();
			// A second request replaces the polling of the first.
			if (pollTimer != null) {
				pollTimer.cancel();
			}
			pollTimer = new Timer();
			pollTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// UIの更新を行うためのメインスレッドのHandlerを使用
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// Goes through the static helper, which calls canWriteSettings on
								// this service instance.
								if (checkSystemPermission(PermissionAutobackService.this)) {
									// 状態が変化した場合の処理
									permissionPending = false;
									// タイマーの停止
									if (pollTimer != null) {
										pollTimer.cancel();
										pollTimer = null; // インスタンスをnullに設定
									}
									try {
										// アプリの起動を試みる
										Intent appIntent = new Intent(getApplicationContext(), VEMainActivityNew.class);
										appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(appIntent);
										stopSelf();
									} catch (Exception e) {
										e.getStackTrace();
									}

								}
							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					});
				}
			}, 0, 700); // 700ミリ秒間隔で実行

		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	public static boolean permissionPending = false;

	// 許諾状態を監視
	public static boolean checkSystemPermission(PermissionAutobackService permissionAutobackService) {
		return permissionAutobackService.canWriteSettings();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * サービス起動時に呼ばれる
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		//SharedPreferencesのインスタンスを取得
		prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
	}

	/**
	 * サービス終了時に呼ばれる
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Stops polling if the service is destroyed before the permission is granted.
			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer = null; // インスタンスをnullに設定
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}


}
