/*
 * Checks that the extras screen, while in front, lists each headset key down and up with its
 * timing and ends with the action decided for the presses. It also checks that the screen adds no
 * rows once it is paused.
 */
package se.torreto.headsetcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.torreto.headsetcontrol.enums.Pref;
import se.torreto.headsetcontrol.settings.ExtrasSettings;
import se.torreto.headsetcontrol.settings.SettingsAdapter;

public class ExtrasSettingsTest extends AppTest {

    @Test
    public void testListShowsPressesAndTheDecidedActionWhileInFront() {
        prefs().setPrefInt(Pref.REMOTE_MODE, 2);
        prefs().setPrefInt(Pref.UI_MODE, 2);
        startService();
        ActivityController<ExtrasSettings> controller = Robolectric.buildActivity(ExtrasSettings.class).setup();
        SettingsAdapter list = (SettingsAdapter) controller.get().getListAdapter();
        assertEquals(app.getString(R.string.testing_default), list.getItem(1));

        // Two 80 ms clicks, then a 500 ms wait. The list ends up with six rows: the rows from 1
        // hold the key events, timed from the first event (0ms, then +Nms), and the last row holds
        // the decided double-click.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 80);
        press(KeyEvent.KEYCODE_HEADSETHOOK, 80);
        idleFor(500);
        assertEquals("Play/Pause down", list.getItem(1));
        assertEquals("0ms", list.getExtra(1)[0]);
        assertEquals("Play/Pause up", list.getItem(2));
        assertTrue(list.getExtra(2)[0].matches("\\+\\d+ms"));
        assertEquals("Doubleclick play/pause", list.getItem(list.getCount() - 1));
        assertEquals(6, list.getCount());

        // After pause, a further press adds nothing, so the count stays at six.
        controller.pause();
        press(KeyEvent.KEYCODE_HEADSETHOOK, 80);
        idleFor(500);
        assertEquals(6, list.getCount());
    }
}
