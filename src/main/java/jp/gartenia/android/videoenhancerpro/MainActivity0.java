/*
 * On resume, reads a click_action extra: if present, it opens the store listing for that id;
 * otherwise it starts MainActivity. It finishes itself either way.
 */
package jp.gartenia.android.videoenhancerpro;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity0 extends AppCompatActivity {

    public String clickAction = null;

    @Override
    public void onResume() {
        super.onResume();
        try {
            clickAction = getIntent().getStringExtra("click_action");
        } catch (Exception e) {
            e.getStackTrace();
        }
        if(clickAction != null) {
            try {
                Uri uri = Uri.parse("market://details?id="+clickAction);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Finishing here keeps this activity off the back stack.
        finish();
    }
}
