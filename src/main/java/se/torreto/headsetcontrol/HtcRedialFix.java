package se.torreto.headsetcontrol;

import android.content.Context;

import java.util.TimerTask;

import se.torreto.headsetcontrol.enums.Pref;

/**
 * Some HTC phones redial the last number when a headset press reaches their own handler. With the
 * fix on, the media button is claimed for this app at once instead of at the next tick of
 * MainService's registration timer.
 */
public class HtcRedialFix {

    public static void runHtcRedialFix(Context context) {
        TimerTask registration = MainService.getInstance().timerTask;
        // No registration task runs while the button handling is off; then there is nothing to claim.
        if (PrefManager.getInstance(context).getPrefBoolean(Pref.HTC_REDIAL_FIX) && registration != null) {
            registration.run();
        }
    }
}
