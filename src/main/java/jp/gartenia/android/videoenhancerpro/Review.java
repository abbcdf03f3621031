package jp.gartenia.android.videoenhancerpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.gc.materialdesign.views.LayoutRipple;

public class Review extends FragmentActivity {
    /**
     * Loaded in onCreate before the click listeners are set, and read back by them through
     * getPrefs.
     */
    public SharedPreferences prefs = null;
    public LinearLayout layoutFirst = null, layoutSecond = null;
    public LayoutRipple buttonFirst = null, buttonSecond = null;
    public SharedPreferences.Editor editor;
    public TextView description;
    public LottieAnimationView starAnimation;

    /**
     * Left empty so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature has to come before setContentView; the framework rejects it
            // once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.review);
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            buttonFirst = findViewById(R.id.button1);
            buttonSecond = findViewById(R.id.button2);
            layoutFirst = findViewById(R.id.layout1);
            layoutSecond = findViewById(R.id.layout2);
            starAnimation = findViewById(R.id.star);
            description = findViewById(R.id.setsumei);
            // te603 takes the app name as its format argument.
            description.setText(getString(R.string.te603,getString(R.string.app_name)));
            // The runnable has its own try because it runs after onCreate, and so after the outer
            // try, has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        starAnimation.playAnimation();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 1000);
            buttonFirst.setRippleSpeed(120);
            buttonSecond.setRippleSpeed(120);
            buttonFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor = getPrefs(Review.this).edit();
                    editor.putBoolean("reviewzumi",true);
                    editor.apply();
                    finish();
                }
            });
            buttonSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is written before the store is opened, so it stays set even if the
                    // launch fails.
                    editor = getPrefs(Review.this).edit();
                    editor.putBoolean("reviewzumi",true);
                    editor.apply();
                    try {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    finish();
                }
            });
        }catch(Exception e){
            e.getStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns the prefs field of the given activity, which onCreate assigns.
     */
    public static SharedPreferences getPrefs(Review review){
        return review.prefs;
    }
}
