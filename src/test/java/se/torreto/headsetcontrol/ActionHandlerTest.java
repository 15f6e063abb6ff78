/*
 * Drives ActionHandler through MainService with simulated headset key events and simulated time,
 * checking the decided patterns, media keys and broadcasts, volume changes, app launches with the
 * keyguard, call actions and the drop of an undecided sequence. Each test starts the service with
 * remote and UI mode 2 and sends its debug messages to a local SettingsAdapter, whose rows serve
 * as the record of what was decided.
 */
package se.torreto.headsetcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;
import se.torreto.headsetcontrol.settings.SettingsAdapter;

/**
 * The shadow applies to every test here, so each TelecomManager call ActionHandler makes lands in
 * the recording list.
 */
@Config(shadows = ActionHandlerTest.RecordingTelecom.class)
public class ActionHandlerTest extends AppTest {
    private static final int PP = KeyEvent.KEYCODE_HEADSETHOOK;
    private MainService service;
    private SettingsAdapter decided;
    private ShadowAudioManager audio;

    /** Robolectric's TelecomManager records neither call; this one does. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        /**
         * Static because Robolectric creates the shadow itself; running() clears it before each
         * test.
         */
        static List<String> calls = new ArrayList<>();

        @Implementation
        protected void acceptRingingCall() {
            calls.add("accept");
        }

        @Implementation
        public boolean endCall() {
            calls.add("end");
            return true;
        }
    }

    @Before
    public void running() {
        prefs().setPrefInt(Pref.REMOTE_MODE, 2);
        prefs().setPrefInt(Pref.UI_MODE, 2);
        service = startService();
        decided = new SettingsAdapter(LayoutInflater.from(app), app);
        // With an adapter set, MainService writes each event and decided pattern into it, as it
        // does for the Extras screen.
        service.debugAdapter = decided;
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        RecordingTelecom.calls.clear();
    }

    /** The last decided pattern, as the Extras list shows it. */
    private String lastDecided() {
        String last = null;
        for (int i = 0; i < decided.getCount(); i++) {
            // Only rows whose second extra is "a" count; the last such row is the newest decision.
            if ("a".equals(decided.getExtra(i)[1])) last = decided.getItem(i).toString();
        }
        return last;
    }

    /**
     * Each press lasts 50 ms with 100 ms between presses, and the closing 500 ms lets the sequence
     * end and be decided.
     */
    private void clicks(int keyCode, int count) {
        for (int i = 0; i < count; i++) {
            press(keyCode, 50);
            idleFor(100);
        }
        idleFor(500);
    }

    @Test
    public void patternsAreToldApart() {
        // Counts map to prefs through CLICKS: one press is suffix 1, two presses 3, three 4, four
        // 5.
        clicks(PP, 1);
        assertEquals("Click play/pause", lastDecided());
        clicks(PP, 2);
        assertEquals("Doubleclick play/pause", lastDecided());
        clicks(KeyEvent.KEYCODE_MEDIA_NEXT, 3);
        assertEquals("Tripleclick next", lastDecided());
        clicks(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 4);
        assertEquals("Quadrupleclick previous", lastDecided());

        // A hold is decided while the button is down; repeated downs are not new presses.
        press(PP, 50);
        // The second press of a sequence; the extra down 300 ms later is ignored because the
        // button is still down, and by 550 ms the hold fires with two presses, HOLDS[1], suffix 6.
        key(PP, KeyEvent.ACTION_DOWN);
        idleFor(300);
        key(PP, KeyEvent.ACTION_DOWN);
        idleFor(250);
        assertEquals("Double long press play/pause", lastDecided());
        // The up ends the hold without posting a sequence end, so nothing new is decided in the
        // next 500 ms.
        key(PP, KeyEvent.ACTION_UP);
        idleFor(500);
        assertEquals("Double long press play/pause", lastDecided());

        // Past the doubleclick delay a press starts a new sequence.
        press(PP, 50);
        // The next press comes 460 ms after the release, ending the first sequence; held 600 ms it
        // alone is a one-press hold, HOLDS[0], suffix 2.
        idleFor(460);
        press(PP, 600);
        assertEquals("Long press play/pause", lastDecided());
    }

    @Test
    public void mediaKeysGoToThePlayingAppOrTheTargetApp() {
        prefs().setPrefBoolean(Pref.FEEDBACK_TRACKS, true);
        // The test expects a double click to send next track: one down and one up reach
        // AudioManager, and with track feedback on one beep plays.
        clicks(PP, 2);
        List<KeyEvent> keys = audio.getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        prefs().setPrefString(Pref.TARGET_APP, "com.example.player");
        clicks(PP, 1);
        // The up event is sent last, so the newest broadcast carries it; the dispatched count
        // staying at 2 shows nothing went through AudioManager.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.example.player", sent.getPackage());
        assertTrue(sent.getBooleanExtra("ignr", false));
        KeyEvent up = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, up.getKeyCode());
        assertEquals(2, audio.getDispatchedMediaKeyEvents().size());
    }

    @Test
    public void volumeStepsRepeatWhileHeldAndRiseStartsFromTheMinimum() {
        AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        prefs().setPrefInt(Pref.OPTION_PP_2, Option.VOL_UP.getId());
        // The hold fires at 500 ms and steps at once, then every 300 ms at 800, 1100 and 1400; the
        // release at 1410 stops the repeat, so volume 2 becomes 6.
        press(PP, 500 + 3 * 300 + 10);
        idleFor(1000);
        assertEquals(6, manager.getStreamVolume(AudioManager.STREAM_MUSIC));

        manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // With VOL_MIN 50 the rise starts from max * 50 / 100: the step at 500 ms lifts volume 0
        // to max / 2, the step at 800 ms adds one, and none follows the release at 810 ms.
        prefs().setPrefInt(Pref.VOL_MIN, 50);
        prefs().setPrefInt(Pref.OPTION_PP_2, Option.VOL_RISE.getId());
        key(PP, KeyEvent.ACTION_DOWN);
        idleFor(510);
        assertEquals(max / 2, manager.getStreamVolume(AudioManager.STREAM_MUSIC));
        idleFor(300);
        key(PP, KeyEvent.ACTION_UP);
        idleFor(1000);
        assertEquals(max / 2 + 1, manager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void launchWakesAndUnlocksOrSaysTheAppIsGone() {
        prefs().setPrefInt(Pref.OPTION_PP_4, Option.LAUNCH_APP.getId());
        // Three clicks decide suffix 4; with no app saved for OPTION_PP_4 the package is "" and no
        // launch intent exists, so the not-found toast shows.
        clicks(PP, 3);
        assertEquals(app.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());

        installApp("com.example.radio", "Radio", true, false);
        new AppManager().saveLaunchApps(app, Pref.OPTION_PP_4, "com.example.radio");
        prefs().setPrefBoolean(Pref.UNLOCK_SCREEN, true);
        clicks(PP, 3);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.radio", started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNotNull(service.lock);
        assertFalse(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(service.lock)).isEnabled());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(service.lock);
    }

    @Test
    public void callActionsReplaceTheBoundOptions() {
        // While ringing a click answers and a double click declines; in a call a click ends it and
        // a double click toggles the mute, so no media key is sent.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        clicks(PP, 1);
        clicks(PP, 2);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        clicks(PP, 1);
        clicks(PP, 2);
        assertEquals(List.of("accept", "end", "end"), RecordingTelecom.calls);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        assertEquals(0, audio.getDispatchedMediaKeyEvents().size());
    }

    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void pluggingDropsAnUndecidedSequence() {
        key(PP, KeyEvent.ACTION_DOWN);
        idleFor(50);
        key(PP, KeyEvent.ACTION_UP);
        // The plug broadcast arrives before the single click is decided, and nothing is decided
        // afterwards.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idleFor(1000);
        assertNull(lastDecided());
    }

    @Test
    public void htcRedialFixClaimsTheButtonAtOnceOnlyWhenOn() {
        // Cancelling the timer keeps the registration task from claiming the button on its own;
        // with the fix off, running it leaves the session inactive.
        service.timer.cancel();
        service.session.setActive(false);
        HtcRedialFix.runHtcRedialFix(app);
        assertFalse(service.session.isActive());
        prefs().setPrefBoolean(Pref.HTC_REDIAL_FIX, true);
        assertTrue(service.session.isActive());
    }
}
