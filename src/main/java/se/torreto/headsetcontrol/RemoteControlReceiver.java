/*
 * Dispatches the broadcasts this receiver gets (headset plug, media button, boot completed, screen
 * off, and any other action read as a phone state change) into the shared MainService singleton
 * and its ActionHandler. Media button presses are mapped to a Button value, and each key down or
 * up becomes a click or a release on the handler. Keys it does not map can be rebroadcast to other
 * receivers while this one is briefly unregistered. Phone state broadcasts update the service's
 * ringing, calling and idle flags and fetch an ITelephony instance by reflection.
 */
package se.torreto.headsetcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import se.torreto.headsetcontrol.enums.Button;
import se.torreto.headsetcontrol.enums.HeadsetState;
import se.torreto.headsetcontrol.enums.Pref;

public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctx, Intent intent) {

		// All state lives on the service singleton. The application context is kept because the
		// timer task below can run after onReceive has returned.
		final MainService service = MainService.getInstance();
        final ActionHandler handler = service.handler;
        final Context context = ctx.getApplicationContext();

        boolean running = service.isRunning(context);

        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // Any plug change first cancels and releases the handler, so a click that was pending
            // does not carry over to the new headset state.
            handler.cancel();
            handler.release();
            boolean hasMic = (intent.getIntExtra("microphone", 0) == 1);
            // A nonzero "state" extra counts as plugged, and a "microphone" extra of 1 sets
            // hasMic. A missing extra reads as 0.
            if (intent.getIntExtra("state", 0) != 0) {
                service.setHeadsetState(context, HeadsetState.PLUGGED, hasMic, running);
                HtcRedialFix.runHtcRedialFix(context);
            } else {
                service.setHeadsetState(context, HeadsetState.UNPLUGGED, hasMic, running);
            }
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {

            // An intent already marked with "ignr" is skipped. The intent this receiver
            // rebroadcasts below carries that mark, so it is not handled a second time.
            if (running && service.isAllowed(context) && !intent.getExtras().getBoolean("ignr")) {
                intent.putExtra("ignr", true);

                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                Button button = null;

                // next/previous are only handled in remote mode 2; handled keys fall through to the common click handling
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        // Outside mode 2 the break leaves button null, so the key takes the
                        // unhandled path further down. For example, NEXT in mode 1 ends with
                        // button still null.
                        if (PrefManager.getInstance(context).getPrefInt(Pref.REMOTE_MODE) != 2) break;
                        button = Button.NEXT;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (PrefManager.getInstance(context).getPrefInt(Pref.REMOTE_MODE) != 2) break;
                        // In mode 2, NEXT falls into this case. The null check keeps NEXT instead
                        // of overwriting it with PREV.
                        if (button == null) button = Button.PREV;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        // Fast forward is treated like the play and pause keys, as PLAY_PAUSE.
                        if (button == null) button = Button.PLAY_PAUSE;

                        long eventTime = event.getEventTime();
                        // Only down and up actions reach the handler. Any other action is ignored,
                        // but the broadcast is still aborted.
                        switch (event.getAction()) {
                            case KeyEvent.ACTION_DOWN:
                                service.addDebugMessage(context, button, eventTime, false);
                                handler.click(context, button, eventTime);
                                break;
                            case KeyEvent.ACTION_UP:
                                service.addDebugMessage(context, button, eventTime, true);
                                handler.release(eventTime);
                                break;
                        }
                        // Aborting stops lower-priority receivers from also acting on a key this
                        // receiver handled.
                        if (isOrderedBroadcast()) abortBroadcast();
                        break;
                    default:
                        break;
                }

                if (button == null) {
                    // With the register fix in use, the receiver unregisters itself and resends
                    // the intent as an ordered broadcast with its component cleared, so other
                    // receivers get it. It then re-registers after 250 ms. Cancelling the Timer
                    // ends its thread after that single run.
                    if (service.isNeedingRegisterFix()) {
                        service.unregisterReceiver();
                        context.sendOrderedBroadcast(intent.setComponent(null), null);
                        if (isOrderedBroadcast())
                            abortBroadcast();
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                service.registerReceiver(context);
                                timer.cancel();
                            }
                        }, 250);
                    }
                } else if (PrefManager.getInstance(context).getPrefBoolean(Pref.DEBUG)) {
                    String buttonText;
                    switch (button) {
                        case NEXT:
                            buttonText = context.getString(R.string.next);
                            break;
                        case PREV:
                            buttonText = context.getString(R.string.previous);
                            break;
                        case PLAY_PAUSE:
                            buttonText = context.getString(R.string.play_pause);
                            break;
                        // Any other Button value shows no toast.
                        default:
                            return;
                    }
                    service.showToast(context, buttonText + " " + context.getString(R.string._button) + " " + (event.getAction() == KeyEvent.ACTION_UP ? "up" : "down"));
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			context.startService(new Intent(context, MainService.class));
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // Screen off re-enables the keyguard held in the service's lock and drops the
            // reference, so this is done at most once per lock.
            if (service.lock != null) {
                service.lock.reenableKeyguard();
                service.lock = null;
            }
        } else {

            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (stateStr != null) {
                // Each known state sets exactly one flag. An unrecognised string sets all three to
                // false.
                service.isRinging = stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING);
                service.isCalling = stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK);
                service.isIdle = stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE);

                // Reflection on the TelephonyManager's runtime class fetches its getITelephony
                // result. Any error or exception leaves telephonyService unchanged.
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    Class<?> classTelephony = Class.forName(tm.getClass().getName());
                    Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
                    methodGetITelephony.setAccessible(true);
                    service.telephonyService = (ITelephony) methodGetITelephony.invoke(tm);
                } catch (Error | Exception ignored) { }
            }
        }
    }
}
