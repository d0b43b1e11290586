/*
 * Shows the intro layout and records in preferences that the intro has been seen.
 */
package zennenia.photoseekerandroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import global.GlobalConstant;

/**
 * Shown once, on the first run: FeedActivity opens it while INFO_KEY is not yet stored.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // The flag is stored as soon as the screen is created, not when Start is tapped, so
        // leaving by any route still counts. apply writes it in the background.
        SharedPreferences.Editor editor = getSharedPreferences(GlobalConstant.PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(GlobalConstant.INFO_KEY, true);
        editor.apply();

        // Start only closes this screen and returns to whatever opened it.
        findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
