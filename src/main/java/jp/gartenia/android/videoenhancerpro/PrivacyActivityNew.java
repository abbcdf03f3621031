/*
 * Shows the privacy policy screen. onCreate inflates the layout, wires the back arrow to
 * closeActivity and loads a fixed web page into the WebView. The WebViewClient keeps link
 * navigation inside the view instead of handing it to another app.
 */
package jp.gartenia.android.videoenhancerpro;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivityNew extends AppCompatActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_activity_new);
		ImageButton backButton = findViewById(R.id.arrow_back);
		WebView webView = findViewById(R.id.webview);

		backButton.setOnClickListener(view -> closeActivity(view)
		);
		try {
			// WebViewClientを設定します。
			webView.setWebViewClient(new WebViewClient());

			// 表示するURLを指定します。
			webView.loadUrl("https://vendor.example/privacy/");
		}catch (Exception e){
			e. getStackTrace();
		}


	}

	private void closeActivity(View ignoredView) {
		// A 0 ms postDelayed queues finish, so it runs after the current click handling returns.
		new Handler().postDelayed(this::finish,0);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
