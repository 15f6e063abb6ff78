/*
 * Covers the settings screens in turn: the first-start remote choice, the main screen's mode
 * wheel, general settings, the delay dial and the options menu. advanced() stores remote mode 2
 * and UI mode 2 and starts MainService before building a screen, since several checks read the
 * running service. Turning the wheel to Off stops the service's timer, task and media session.
 * Turning it back to Advanced schedules the task again.
 */
package se.torreto.headsetcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.TimerTask;

import se.torreto.headsetcontrol.AppTest;
import se.torreto.headsetcontrol.MainService;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;
import se.torreto.headsetcontrol.enums.Pref;

public class ScreensTest extends AppTest {

    private <T extends SettingsBase> T advanced(Class<T> screen) {
        prefs().setPrefInt(Pref.REMOTE_MODE, 2);
        prefs().setPrefInt(Pref.UI_MODE, 2);
        startService();
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void firstStartStoresTheTappedRemoteAndLaterStartsSkipTheChoice() throws Exception {
        RemoteChoice choice = Robolectric.buildActivity(RemoteChoice.class).setup().get();
        ImageView single = choice.findViewById(R.id.remote_single);
        single.performClick();
        // The tapped image switches to its highlighted drawable, and remote mode 1 is stored
        // before the next screen starts.
        assertEquals(R.drawable.remote_single_h, shadowOf(single.getDrawable()).getCreatedFromResId());
        assertEquals(1, prefs().getPrefInt(Pref.REMOTE_MODE));
        waitFor(() -> shadowOf(choice).peekNextStartedActivity() != null);
        assertEquals(MainSettings.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());

        // With a remote already stored, create alone finishes RemoteChoice and forwards to
        // MainSettings.
        RemoteChoice again = Robolectric.buildActivity(RemoteChoice.class).create().get();
        assertTrue(again.isFinishing());
        assertEquals(MainSettings.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wheelButtonsTurnTheKnobStoreTheModeAndRebuildTheList() throws Exception {
        MainService service = startService();
        prefs().setPrefInt(Pref.REMOTE_MODE, 2);
        MainSettings main = Robolectric.buildActivity(MainSettings.class).setup().get();
        // On a fresh install, row 1 uses the easy-mode layout with its header.
        assertEquals(ListItemType.UIMODE_EASY.ordinal(), main.adapter.getItemViewType(1));
        assertNotNull(main.adapter.getView(1, null, main.listView).findViewById(R.id.header1));

        // The old Timer is kept to show later that it was cancelled.
        Timer claims = service.timer;
        main.findViewById(R.id.wheelbuttonOff).performClick();
        waitFor(() -> prefs().getPrefInt(Pref.UI_MODE) == 0);
        // Off leaves the knob at 100 degrees and switches row 1 to the Off layout with a link.
        assertEquals(100f, (float) ReflectionHelpers.getField(main, "imageRotation"), 0.01f);
        assertEquals("Off", main.adapter.getItem(0).toString());
        assertEquals(ListItemType.UIMODE_OFF.ordinal(), main.adapter.getItemViewType(1));
        assertNotNull(main.adapter.getView(1, null, main.listView).findViewById(R.id.link));
        assertFalse(service.isRunning(main));
        assertNull(service.timerTask);
        // java.util.Timer throws IllegalStateException on schedule only once it has been
        // cancelled.
        assertThrows(IllegalStateException.class, () -> claims.schedule(new TimerTask() {
            public void run() {}
        }, 0));
        assertFalse(service.session.isActive());

        // A second tap before the knob arrives takes over: the knob stops on the mode it applies.
        main.findViewById(R.id.wheelbuttonEasy).performClick();
        main.findViewById(R.id.wheelbuttonAdvanced).performClick();
        waitFor(() -> prefs().getPrefInt(Pref.UI_MODE) == 2);
        // The sleep and idle let any leftover knob step run, so the check after them shows the
        // Easy tap did not win.
        Thread.sleep(100);
        idle();
        assertEquals(2, prefs().getPrefInt(Pref.UI_MODE));
        float knob = ReflectionHelpers.getField(main, "imageRotation");
        // Comparing the cosine with 1 accepts any angle equal to -82 modulo 360, such as -82 or
        // 278.
        assertEquals("Advanced's marker at -82, taken either way round", 1, Math.cos(Math.toRadians(knob + 82)), 1e-5);
        // Advanced mode lists five rows. Rows 1 to 4 open the options, general, delay and extras
        // screens, in that order.
        assertEquals(5, main.adapter.getCount());
        Class<?>[] screens = {OptionsSettings.class, GeneralSettings.class, DelaySettings.class, ExtrasSettings.class};
        for (int i = 0; i < screens.length; i++) {
            clickRow(main.listView, i + 1);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Leaving Off gives the service a scheduled task again.
        assertNotNull(service.timerTask);
    }

    @Test
    public void generalSettingsStoreTheirPrefsAndShowTheNotification() {
        GeneralSettings general = advanced(GeneralSettings.class);
        SettingsAdapter adapter = general.adapter;
        MainService service = MainService.getInstance();

        clickRow(general.listView, rowOf(adapter, Pref.FEEDBACK_TRACKS));
        assertTrue(prefs().getPrefBoolean(Pref.FEEDBACK_TRACKS));

        // With unlock on, turning wake off disables the row after it and shows that row's value as
        // false.
        prefs().setPrefBoolean(Pref.UNLOCK_SCREEN, true);
        int wake = rowOf(adapter, Pref.WAKE_SCREEN);
        clickRow(general.listView, wake);
        assertFalse(prefs().getPrefBoolean(Pref.WAKE_SCREEN));
        assertFalse(adapter.isEnabled(wake + 1));
        assertEquals("false", adapter.getExtra(wake + 1)[0]);

        // The volume row is found by its view type rather than by rowOf; the last match wins.
        int volume = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) == ListItemType.VOLUMERESET.ordinal()) volume = i;
        }
        SeekBar slider = adapter.getView(volume, null, general.listView).findViewById(R.id.seekbardialog_slider);
        slider.setProgress(7);
        // Slider progress 7 is stored as 35, so the pref does not hold the raw position.
        assertEquals(35, prefs().getPrefInt(Pref.VOL_MIN));

        // The first tap puts the service in the foreground with a notification, and the second tap
        // stops the foreground.
        clickRow(general.listView, rowOf(adapter, Pref.NOTIFICATION));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        clickRow(general.listView, rowOf(adapter, Pref.NOTIFICATION));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The redial-fix row is absent by default and appears on a newly built screen once the
        // build's manufacturer string is changed.
        assertEquals(-1, rowOf(adapter, Pref.HTC_REDIAL_FIX));
        ShadowBuild.setManufacturer("HTC");
        assertTrue(rowOf(Robolectric.buildActivity(GeneralSettings.class).setup().get().adapter, Pref.HTC_REDIAL_FIX) > 0);
    }

    @Test
    public void delayDialShowsAndStoresTheChosenDelayAndCloses() throws Exception {
        prefs().setPrefInt(Pref.DOUBLECLICK_DELAY, 300);
        prefs().setPrefInt(Pref.DELAY, 761);
        prefs().setPrefInt(Pref.UI_MODE, 2);
        ActivityController<DelaySettings> controller = Robolectric.buildActivity(DelaySettings.class).setup();
        DelaySettings delay = controller.get();
        TextView current = delay.findViewById(R.id.currentms);
        // Before any toggle, the text shows the double-click delay, 300.
        assertEquals("300", current.getText().toString());

        // Tapped twice, the dial still turns once to the stored delay, which a release keeps as it is.
        delay.findViewById(R.id.toggle_right).performClick();
        delay.findViewById(R.id.toggle_right).performClick();
        // The right toggle moves the switch to 100 and the text to the stored DELAY, 761.
        assertEquals(100, ((SeekBar) delay.findViewById(R.id.delay_toggle)).getProgress());
        assertEquals("761", current.getText().toString());
        // 661/700 of 268 degrees, plus 4.5, is about 257.6 degrees.
        float dial = (661f / 700) * 268 + 4.5f;
        waitFor(() -> Math.abs((float) ReflectionHelpers.getField(delay, "imageRotation") - dial) < 0.01f);
        // After the pause the dial is still at that angle, so the two taps turned it only once.
        Thread.sleep(100);
        assertEquals(dial, (float) ReflectionHelpers.getField(delay, "imageRotation"), 0.01f);
        delay.listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(761, prefs().getPrefInt(Pref.DELAY));
        assertEquals(300, prefs().getPrefInt(Pref.DOUBLECLICK_DELAY));

        // Activity.onDestroy tells the application's lifecycle callbacks; a screen that skips it is refused by Android.
        boolean[] destroyed = {false};
        // A proxy implements every lifecycle callback and only records whether onActivityDestroyed
        // was called.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> destroyed[0] |= method.getName().equals("onActivityDestroyed")));
        controller.pause().stop().destroy();
        assertTrue(destroyed[0]);
    }

    @Test
    public void optionsMenuHasFiveItemsAndDebugTogglesThePressToasts() {
        MainSettings main = advanced(MainSettings.class);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Five menu items. Item 1 toggles DEBUG.
        assertEquals(5, menu.size());

        shadowOf(main).clickMenuItem(1);
        assertTrue(prefs().getPrefBoolean(Pref.DEBUG));
        press(KeyEvent.KEYCODE_HEADSETHOOK, 50);
        // With debug on, a short press toasts the key release. After the second toggle and a toast
        // reset, a press shows no toast.
        assertEquals("Play/Pause button up", ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(1);
        assertFalse(prefs().getPrefBoolean(Pref.DEBUG));
        ShadowToast.reset();
        press(KeyEvent.KEYCODE_HEADSETHOOK, 50);
        assertNull(ShadowToast.getLatestToast());
    }
}
