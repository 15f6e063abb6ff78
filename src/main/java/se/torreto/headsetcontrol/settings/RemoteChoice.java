/*
 * Asks once which headset remote is used. If a remote mode is already stored, it forwards to
 * MainSettings and finishes; otherwise it shows two remote images. Tapping one highlights it,
 * stores 1 for single or 2 for three buttons, and schedules MainSettings to start after a short
 * delay on a timer thread. onResume rebuilds the images and click listeners each time the screen
 * comes back.
 */
package se.torreto.headsetcontrol.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import se.torreto.headsetcontrol.PrefManager;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.Pref;

// The activity to choose what headset you use (single or three buttons)
public class RemoteChoice extends Activity {

    // The view where remotes are shown
    ImageView remoteSingle;
    ImageView remoteThree;

    // Typefaces for fancy fonts
    public Typeface fontDefault;
    public Typeface fontHeader;

    /**
     * Kept so the anonymous listeners and the timer task can build intents and reach the
     * preferences.
     */
    private final Context context = this;

    /**
     * Milliseconds between a tap and the launch of MainSettings.
     */
    private final static int LAUNCH_DELAY = 500;
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If check for remote mode has been made, launch main settings activity
        if (PrefManager.getInstance(this).getPrefInt(Pref.REMOTE_MODE) > 0) {
            startActivity(new Intent(context, MainSettings.class));
            // Calling finish() inside onCreate skips onResume, so the image views left unset on
            // this path are not used.
            finish();
        } else {
            // Fancy fonts!
            fontDefault = Typeface.createFromAsset(getAssets(), getText(R.string.font_default).toString());
            fontHeader = Typeface.createFromAsset(getAssets(), getText(R.string.font_header).toString());

            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.header_remotechoice);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

            // Fonts!
            TextView remoteChoiceText = findViewById(R.id.remote_choice_text);
            remoteChoiceText.setTypeface(fontDefault);
            remoteChoiceText.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

            remoteSingle = findViewById(R.id.remote_single);
            remoteThree = findViewById(R.id.remote_three);
        }
    }

    @Override
    protected void onResume() {
        // Also restores the click listeners that the timer task cleared before leaving.
        resetImages();
        super.onResume();
    }

    // Making sure the active remote button is highlighted correctly
    private void resetImages() {
        remoteSingle.setImageResource(R.drawable.remote_single);
        remoteThree.setImageResource(R.drawable.remote_three);
        remoteSingle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Re-registers both listeners before highlighting.
                resetImages();
                remoteSingle.setImageResource(R.drawable.remote_single_h);
                remoteThree.setImageResource(R.drawable.remote_three);
                PrefManager.getInstance(context).setPrefInt(Pref.REMOTE_MODE, 1);
                goToMainSettings();
            }
        });
        remoteThree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                remoteSingle.setImageResource(R.drawable.remote_single);
                remoteThree.setImageResource(R.drawable.remote_three_h);
                PrefManager.getInstance(context).setPrefInt(Pref.REMOTE_MODE, 2);
                goToMainSettings();
            }
        });
    }

    // Launch the main settings activity after a small delay
    private void goToMainSettings() {
        // Cancelling a pending timer means two quick taps launch MainSettings once, from the later
        // tap.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Listeners are dropped so taps during the launch do nothing until onResume
                // restores them.
                remoteSingle.setOnClickListener(null);
                remoteThree.setOnClickListener(null);
                startActivity(new Intent(context, MainSettings.class));
                // Cancelling stops this one-shot timer's thread.
                timer.cancel();
            }
        }, LAUNCH_DELAY);
    }
}
