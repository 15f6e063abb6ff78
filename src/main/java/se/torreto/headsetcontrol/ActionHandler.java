package se.torreto.headsetcontrol;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import se.torreto.headsetcontrol.enums.Button;
import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;

/**
 * Tells clicks, multi-clicks and holds of the headset buttons apart and runs the option bound to
 * each pattern. Presses come from RemoteControlReceiver; the timing runs on the main thread.
 */
public class ActionHandler {

    /**
     * Pref suffixes by number of presses: a sequence of released presses, and one whose last press
     * is held.
     */
    private static final int[] CLICKS = {1, 3, 4, 5};
    private static final int[] HOLDS = {2, 6, 7};
    // Milliseconds between the volume steps of a hold
    private static final int REPEAT_DELAY = 300;
    private static final int BEEP_TIME = 100;
    // How long a launch keeps the screen on
    private static final int WAKE_TIME = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private Button button;
    private int presses = 0;
    private boolean down = false;
    private boolean holding = false;
    private long releaseTime;
    private Option volumeOption;
    private ToneGenerator tone;

    // The button has been held for Pref.DELAY: the hold's action starts while it is still down.
    private final Runnable hold = new Runnable() {
        @Override
        public void run() {
            holding = true;
            decide(HOLDS[Math.min(presses, HOLDS.length) - 1]);
        }
    };

    // No press followed the last release within Pref.DOUBLECLICK_DELAY.
    private final Runnable sequenceEnd = new Runnable() {
        @Override
        public void run() {
            decide(CLICKS[Math.min(presses, CLICKS.length) - 1]);
        }
    };

    private final Runnable volumeRepeat = new Runnable() {
        @Override
        public void run() {
            stepVolume();
            handler.postDelayed(this, REPEAT_DELAY);
        }
    };

    public void click(Context context, Button button, long eventTime) {
        // A held button repeats its down events; they are not new presses.
        if (down) return;
        this.context = context;
        PrefManager prefManager = PrefManager.getInstance(context);
        handler.removeCallbacks(sequenceEnd);
        // A press of another button, or one too late, ends the sequence before it.
        if (presses > 0 && (button != this.button || eventTime - releaseTime > prefManager.getPrefInt(Pref.DOUBLECLICK_DELAY))) {
            sequenceEnd.run();
        }
        this.button = button;
        presses++;
        down = true;
        handler.postDelayed(hold, prefManager.getPrefInt(Pref.DELAY));
    }

    public void release(long eventTime) {
        if (!down) return;
        down = false;
        handler.removeCallbacks(hold);
        if (holding) {
            release();
        } else {
            releaseTime = eventTime;
            handler.postDelayed(sequenceEnd, PrefManager.getInstance(context).getPrefInt(Pref.DOUBLECLICK_DELAY));
        }
    }

    /**
     * Ends whatever a hold started.
     */
    public void release() {
        handler.removeCallbacks(volumeRepeat);
        holding = false;
    }

    /**
     * Drops a sequence not yet decided.
     */
    public void cancel() {
        handler.removeCallbacks(hold);
        handler.removeCallbacks(sequenceEnd);
        presses = 0;
        down = false;
    }

    private void decide(int suffix) {
        presses = 0;
        Pref pref = Pref.valueOf((button == Button.NEXT ? "OPTION_NEXT_" : button == Button.PREV ? "OPTION_PREV_" : "OPTION_PP_") + suffix);
        MainService service = MainService.getInstance();
        service.addDebugMessage(context, pref);
        // A call action bound to the pattern replaces its option while the phone rings or a call is on.
        if (runCallAction(service, pref)) return;

        Option option = Option.findId(PrefManager.getInstance(context).getPrefInt(pref));
        switch (option) {
            case PLAY_PAUSE:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                break;
            case NEXT_TRACK:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                beep(Pref.FEEDBACK_TRACKS);
                break;
            case PREV_TRACK:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                beep(Pref.FEEDBACK_TRACKS);
                break;
            case VOL_UP:
            case VOL_DOWN:
            case VOL_RISE:
                volumeOption = option;
                if (holding) {
                    volumeRepeat.run();
                } else {
                    stepVolume();
                }
                break;
            case LAUNCH_APP:
                launchApp(pref);
                break;
            default:
                break;
        }
    }

    private boolean runCallAction(MainService service, Pref pref) {
        PrefManager prefManager = PrefManager.getInstance(context);
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (service.isRinging && pref.name().equals(prefManager.getPrefString(Pref.ACTION_ANSWER_CALL))) {
            telecom.acceptRingingCall();
        } else if (service.isRinging && pref.name().equals(prefManager.getPrefString(Pref.ACTION_DECLINE_CALL))) {
            telecom.endCall();
        } else if (service.isCalling && pref.name().equals(prefManager.getPrefString(Pref.ACTION_END_CALL))) {
            telecom.endCall();
        } else if (service.isCalling && pref.name().equals(prefManager.getPrefString(Pref.ACTION_MUTE_CALL))) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audio.setMicrophoneMute(!audio.isMicrophoneMute());
        } else {
            return false;
        }
        beep(Pref.FEEDBACK_PHONE);
        return true;
    }

    /**
     * Sends the key down and up to Pref.TARGET_APP where one is set, else to the playing app.
     */
    private void sendMediaKey(int keyCode) {
        String target = PrefManager.getInstance(context).getPrefString(Pref.TARGET_APP);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            KeyEvent event = new KeyEvent(now, now, action, keyCode, 0);
            if (target.equals("")) {
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).dispatchMediaKeyEvent(event);
            } else {
                // "ignr" makes this app's own receiver pass the key over.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(target)
                        .putExtra(Intent.EXTRA_KEY_EVENT, event).putExtra("ignr", true));
            }
        }
    }

    private void stepVolume() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (volumeOption == Option.VOL_RISE) {
            // The rise starts from VOL_MIN percent of the maximum when the volume is lower.
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int start = max * PrefManager.getInstance(context).getPrefInt(Pref.VOL_MIN) / 100;
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(max, Math.max(start, volume + 1)), 0);
        } else {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    volumeOption == Option.VOL_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        }
        beep(Pref.FEEDBACK_VOL);
    }

    private void launchApp(Pref pref) {
        MainService service = MainService.getInstance();
        PrefManager prefManager = PrefManager.getInstance(context);
        // The single button's apps are saved under its own prefs, as OptionsSettings lists them.
        if (prefManager.getPrefInt(Pref.REMOTE_MODE) == 1) {
            pref = Pref.valueOf(pref.name().replace("_PP_", "_SINGLE_"));
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(new AppManager().getPackageName(context, pref));
        if (launch == null) {
            service.showToast(context, R.string.app_not_found);
            return;
        }
        if (prefManager.getPrefBoolean(Pref.WAKE_SCREEN)) {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "headsetcontrol:launch").acquire(WAKE_TIME);
            // The receiver re-enables the keyguard when the screen goes off.
            if (prefManager.getPrefBoolean(Pref.UNLOCK_SCREEN) && service.lock == null) {
                service.lock = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("headsetcontrol");
                service.lock.disableKeyguard();
            }
        }
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        beep(Pref.FEEDBACK_LAUNCH);
    }

    private void beep(Pref feedback) {
        if (PrefManager.getInstance(context).getPrefBoolean(feedback)) {
            if (tone == null) {
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_TIME);
        }
    }
}
