/*
 * Keeps a foreground notification that shows whether enhancement is on, with four strength buttons
 * and a tap target that opens the main screen. onStartCommand first checks for a live
 * MainEmptyActivity instance. If there is none, it posts the shared placeholder notification,
 * launches that activity and stops. Otherwise it loads the shared "app" preferences into prefs and
 * calls showNotification, which reads the priority, the enhancing flag and the per-app strength,
 * then builds a custom RemoteViews notification and posts it in the foreground under id 777222.
 * onConfigurationChanged rebuilds it when night mode flips, and onDestroy cancels that id.
 */
package jp.gartenia.android.videoenhancerpro;

import common.BrightnessHelper;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class NotifiService extends Service {



	/**
	 * Fetched again on every showNotification call and used there to create the notification
	 * channels.
	 */
	public NotificationManager notificationManager;

	/**
	 * Rebuilt on every showNotification call, bound to whichever channel the priority preference
	 * selects.
	 */
	public NotificationCompat.Builder notificationBuilder;
	public RemoteViews remoteViews;


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Without a live MainEmptyActivity the real notification is not built; the service
			// still enters the foreground with the placeholder notification (id 111111) before
			// opening the activity and stopping itself.
			if(!isMainEmptyRunning()) {
				// フォアグラウンドサービスを開始して通知を表示
				startForeground(111111, BrightnessHelper.getNotificationBuilder(getApplicationContext()).build());
				try {
					// アプリの起動を試みる
					Intent appIntent = new Intent(this, MainEmptyActivity.class);
					appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(appIntent);
					stopSelf();
				} catch (Exception e) {
					e.getStackTrace();
				}
			} else {
				// SharedPreferencesのインスタンスを取得
				prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
				// prefs must be assigned before this call, because showNotification reads it on
				// its first line of logic.
				showNotification(); // 通知を表示
			}
		}catch (Exception e){
			e.getStackTrace();
		}

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand again.
		return START_STICKY;
	}

	/**
	 * Returns true only when MainEmptyActivity.getInstance() gives a non-null activity; any
	 * exception from that call counts as not running.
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
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Removes the notification that showNotification posted under id 777222; the
			// placeholder id 111111 is not cancelled here.
			NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(777222);

		}catch (Exception e){
			e. getStackTrace();
		}
	}

	/**
	 * uiMode keeps only the night bits; lastUiMode starts at 0, while both UI_MODE_NIGHT_NO and
	 * UI_MODE_NIGHT_YES are non-zero, so the first configuration change always counts as a mode
	 * change and rebuilds the notification.
	 */
	public int uiMode = 0;
	public int lastUiMode = 0;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 端末のダークモードの状態を取得する
		try {
			// Reads the live configuration rather than newConfig, and the mask drops other uiMode
			// bits, so only a day/night switch triggers a rebuild.
			Configuration configuration = getResources().getConfiguration();
			uiMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
			// stopForeground(true) removes the current notification before showNotification posts
			// a new one, so colors resolved from resources can follow the new mode.
			if (uiMode != lastUiMode) {
				lastUiMode = uiMode;
				//uiModeが変化した場合はフォアグラウンドプロセスを一旦停止
				stopForeground(true);
				//再度フォアグラウンドプロセスを開始して再度通知を表示する
				showNotification();
			}
		}catch (Exception e){
			e.getStackTrace();
		}
		super.onConfigurationChanged(newConfig);
	}


	//SharedPreferencesのインスタンス
	public SharedPreferences prefs = null;
	/**
	 * The min channel is used only when priority is 1; every other value, including the default 5,
	 * uses the default channel.
	 */
	public String minPriorityChannelId = "ve_my_channel_id_02";
	public String defaultChannelId = "ve_my_channel_id_01";

	public void showNotification() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Android keeps the importance a channel id was first created with, so later calls with
		// the same id do not change it.
		if (prefs.getInt("priority", 5)!=1) {
			// デフォルトチャンネル
			NotificationChannel defaultChannel = new NotificationChannel(defaultChannelId, "Video Enhancer", NotificationManager.IMPORTANCE_LOW);
			defaultChannel.setDescription("Video Enhancer");

			// 通知ランプを奇麗消す
			defaultChannel.enableLights(false);

			// 通知ランプの色を赤に設定
			defaultChannel.setLightColor(Color.RED);

			// 通知バイブの時間を指定する
			defaultChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});

			// 通知バイブを消す
			defaultChannel.enableVibration(false);

			// アプリアイコンのバッジを消す
			defaultChannel.setShowBadge(false);

			// 通知チャンネルを作成
			notificationManager.createNotificationChannel(defaultChannel);
		}

		if (prefs.getInt("priority", 5)==1) {
			// 最低優先度チャンネル
			NotificationChannel minPriorityChannel = new NotificationChannel(minPriorityChannelId, "Video Enhancer", NotificationManager.IMPORTANCE_MIN);
			minPriorityChannel.setDescription("Video Enhancer");

			// 通知ランプを奇麗消す
			minPriorityChannel.enableLights(false);

			// 通知ランプの色を赤に設定
			minPriorityChannel.setLightColor(Color.RED);

			// 通知バイブの時間を指定する
			minPriorityChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});

			// 通知バイブを消す
			minPriorityChannel.enableVibration(false);

			// アプリアイコンのバッジを消す
			minPriorityChannel.setShowBadge(false);

			// 通知チャンネルを作成
			notificationManager.createNotificationChannel(minPriorityChannel);
		}

		// The two checks cover every int, so the builder is always reassigned here and matches the
		// channel created above.
		if (prefs.getInt("priority", 5)!=1) {
			notificationBuilder = new NotificationCompat.Builder(this, defaultChannelId);
		}
		if (prefs.getInt("priority", 5)==1) {
			notificationBuilder = new NotificationCompat.Builder(this, minPriorityChannelId);
		}

		// Follows the flag that NotifiSwitchService sets in applyEnhancement and clears in
		// restoreBrightness.
		isEnhancing = prefs.getBoolean("enhance_dousatyuu", false);

		// Priority 1..5 maps to PRIORITY_MIN..PRIORITY_MAX. Values outside 1..5 set no priority.
		if (prefs.getInt("priority", 5)==1) {
			// 最低
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
		}else if (prefs.getInt("priority", 5)==2) {
			// 小
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
		}else if (prefs.getInt("priority", 5)==3) {
			// 中
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		}else if (prefs.getInt("priority", 5)==4) {
			// 高
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		}else if (prefs.getInt("priority", 5)==5) {
			// 最高
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		}


		// 通知の閉じるタイムアウトの設定
		notificationBuilder.setTimeoutAfter(0);
		// 通知の内容を指定
		notificationBuilder.setContentText(getString(R.string.full8));
		// 通知を消せないようにするか
		notificationBuilder.setOngoing(true);
		// Ongoing with auto-cancel off means a tap on the notification does not dismiss it.
		notificationBuilder.setAutoCancel(false);
		// 通知のグループ化
		notificationBuilder.setGroup("ve_notifi_service");
		// Android 13以降のみの設定
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Only on API 33 and up is the custom view wrapped in the system decoration; older
			// versions show the custom content view without this style.
			notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
		}

		// Strength is stored per app: the key is the value of current_package_name, so if that is
		// com.foo, the entry com.foo holds 0 to 3; "test" is the key when no package name is
		// stored.
		enhanceStrength = prefs.getInt(prefs.getString("current_package_name", "test"), 0);

		// ボタンがタップされたときの処理をセット
		Intent strength0Intent = new Intent(getApplicationContext(), NotifiSwitchService.class);
		strength0Intent.putExtra("enhance_strength", 0);
		// Each button gets its own request code, 0 to 3. The four intents differ only in their
		// extras, which Intent.filterEquals ignores, so equal codes would make them share one
		// PendingIntent and every button would send the same strength.
		PendingIntent strength0PendingIntent = PendingIntent.getService(getApplicationContext(), 0, strength0Intent, PendingIntent.FLAG_MUTABLE);

		Intent strength1Intent = new Intent(getApplicationContext(), NotifiSwitchService.class);
		strength1Intent.putExtra("enhance_strength", 1);
		PendingIntent strength1PendingIntent = PendingIntent.getService(getApplicationContext(), 1, strength1Intent, PendingIntent.FLAG_MUTABLE);

		Intent strength2Intent = new Intent(getApplicationContext(), NotifiSwitchService.class);
		strength2Intent.putExtra("enhance_strength", 2);
		PendingIntent strength2PendingIntent = PendingIntent.getService(getApplicationContext(), 2, strength2Intent, PendingIntent.FLAG_MUTABLE);

		Intent strength3Intent = new Intent(getApplicationContext(), NotifiSwitchService.class);
		strength3Intent.putExtra("enhance_strength", 3);
		PendingIntent strength3PendingIntent = PendingIntent.getService(getApplicationContext(), 3, strength3Intent, PendingIntent.FLAG_MUTABLE);

		Intent mainIntent = new Intent(getApplicationContext(), VEMainActivityNew.class);
		// Tapping view3 (bound below) opens VEMainActivityNew.
		PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), 4, mainIntent, PendingIntent.FLAG_MUTABLE);


		// Remote Viewsを作成
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		// API 31 and up use a separate layout; both layouts must contain every view id set below.
		remoteViews = new RemoteViews(getPackageName(), R.layout.ve_notification_layout2_sdk31);
		}else {
			remoteViews = new RemoteViews(getPackageName(), R.layout.ve_notification_layout2);
		}
		remoteViews.setOnClickPendingIntent(R.id.button0, strength0PendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.button1, strength1PendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.button2, strength2PendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.button3, strength3PendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.view3, mainPendingIntent);

		// ボタンの色をセット
		if (isEnhancing) {
			// While enhancing, the label of the selected strength (1 to 3) gets color32 and the
			// others textColor; a stored strength outside 1..3 sets only text0's color and leaves
			// the button labels as the layout has them.
			remoteViews.setTextColor(R.id.text0,Color.parseColor("#3790d8"));
			//選択中のみアイコン表示を濃くする
			if (enhanceStrength==1) {
				remoteViews.setTextViewText(R.id.text0, getString(R.string.te127));
				remoteViews.setTextColor(R.id.button_text0, ContextCompat.getColor(this, R.color.textColor));
				remoteViews.setTextColor(R.id.button_text1, ContextCompat.getColor(this, R.color.color32));
				remoteViews.setTextColor(R.id.button_text2, ContextCompat.getColor(this, R.color.textColor));
				remoteViews.setTextColor(R.id.button_text3, ContextCompat.getColor(this, R.color.textColor));
			}else
			if (enhanceStrength==2) {
				remoteViews.setTextViewText(R.id.text0, getString(R.string.te127));
				remoteViews.setTextColor(R.id.button_text0, ContextCompat.getColor(this, R.color.textColor));
				remoteViews.setTextColor(R.id.button_text1, ContextCompat.getColor(this, R.color.textColor));
				remoteViews.setTextColor(R.id.button_text2, ContextCompat.getColor(this, R.color.color32));
				remoteViews.setTextColor(R.id.button_text3, ContextCompat.getColor(this, R.color.textColor));
			}else
			if (enhanceStrength==3) {
				remoteViews.setTextViewText(R.id.text0, getString(R.string.te127));
				remoteViews.setTextColor(R.id.button_text0, ContextCompat.getColor(this, R.color.textColor));
				remoteViews.setTextColor(R.id.button_text1, ContextCompat.getColor(this, R.color.textColor));
				remoteViews.setTextColor(R.id.button_text2, ContextCompat.getColor(this, R.color.textColor));
				remoteViews.setTextColor(R.id.button_text3, ContextCompat.getColor(this, R.color.color32));
			}
		}else {
			// When not enhancing, button 0 is highlighted whatever strength is stored.
			remoteViews.setTextColor(R.id.text0,Color.parseColor("#9d9d9d"));
			remoteViews.setTextViewText(R.id.text0, getString(R.string.te128));
			remoteViews.setTextColor(R.id.button_text0, ContextCompat.getColor(this, R.color.color32));
			remoteViews.setTextColor(R.id.button_text1, ContextCompat.getColor(this, R.color.textColor));
			remoteViews.setTextColor(R.id.button_text2, ContextCompat.getColor(this, R.color.textColor));
			remoteViews.setTextColor(R.id.button_text3, ContextCompat.getColor(this, R.color.textColor));
		}

		//通知アイコン
		notificationBuilder.setSmallIcon(R.drawable.ve_statusbar_app);

		//通知にアプリのアイコンを表示
		try {
			// Looks up the icon of the app named by current_package_name; if that package is not
			// installed the lookup throws and the icon view keeps its layout content.
			Drawable drawable = getPackageManager().getApplicationIcon(prefs.getString("current_package_name", "test"));
			remoteViews.setImageViewBitmap(R.id.current_app_icon, drawableToBitmap(drawable));
		}catch (Exception e){
			e.getStackTrace();
		}

		// The custom view replaces the standard content; startForeground then posts the
		// notification under id 777222, which onDestroy cancels.
		notificationBuilder.setCustomContentView(remoteViews);

		// サービスをフォアグラウンドにする
		startForeground(777222, notificationBuilder.build());
	}

	public boolean isEnhancing = false;
	public int enhanceStrength = 0;

	/**
	 * Draws the drawable at its intrinsic size into a new ARGB bitmap that RemoteViews can carry;
	 * a drawable reporting no intrinsic size (-1) makes createBitmap throw, and showNotification's
	 * catch absorbs that.
	 */
	public final Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}


}
