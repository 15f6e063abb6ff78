/*
 * Exercises the button-options screen for the single remote (mode 1) and the three-button remote
 * (mode 2). It covers the rows, the option dialog a row opens, picking a launch app, and the
 * call-action dialog. open() stores the remote mode and the advanced UI mode before building the
 * screen, optionally with an intent that names another button. touchHalf() sends a down event at
 * the list's left or right edge; the row click after it opens the option dialog after a left touch
 * and the call dialog after a right touch.
 */
package se.torreto.headsetcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import se.torreto.headsetcontrol.AppManager;
import se.torreto.headsetcontrol.AppTest;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;

public class OptionsSettingsTest extends AppTest {

    private OptionsSettings open(int remoteMode, Intent intent) {
        prefs().setPrefInt(Pref.REMOTE_MODE, remoteMode);
        prefs().setPrefInt(Pref.UI_MODE, 2);
        return Robolectric.buildActivity(OptionsSettings.class, intent).setup().get();
    }

    private List<String> items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    private void touchHalf(OptionsSettings screen, boolean right) {
        int width = screen.listView.getWidth();
        // x is 0 or the list's full width, so the down lands at the very edge of that half.
        screen.listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right ? width : 0, 1, 0));
    }

    @Test
    public void singleRemoteListsSixRowsAndStoresThePickedOption() {
        OptionsSettings screen = open(1, null);
        SettingsAdapter adapter = screen.adapter;
        // Eight rows: the six press kinds at positions 1 to 6, with one row before them and one
        // after.
        assertEquals(8, adapter.getCount());
        String[] labels = {"Click", "Doubleclick", "Tripleclick", "Long press", "Double long press", "Triple long press"};
        for (int i = 0; i < labels.length; i++) assertEquals(labels[i], adapter.getItem(i + 1));
        assertEquals(app.getString(R.string.option_play_pause), adapter.getExtra(1)[0]);

        touchHalf(screen, false);
        // Row 2, Doubleclick, opens with next track checked. Picking volume down stores its id in
        // OPTION_SINGLE_3 and updates the row's extra.
        clickRow(screen.listView, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(items(dialog).indexOf(app.getString(R.string.option_next_track)), dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(items(dialog).indexOf(app.getString(R.string.option_vol_down)));
        assertEquals(Option.VOL_DOWN.getId(), prefs().getPrefInt(Pref.OPTION_SINGLE_3));
        assertEquals(app.getString(R.string.option_vol_down), adapter.getExtra(2)[0]);
    }

    @Test
    public void threeButtonRemoteShowsTheMiddleButtonAndOnlyHoldRowsOfferVolumeRise() {
        OptionsSettings screen = open(2, null);
        // Without an intent the screen opens on the middle button, whose first row is OPTION_PP_1.
        assertEquals(Pref.OPTION_PP_1.ordinal(), screen.adapter.getItemId(1));
        String rise = app.getString(R.string.option_vol_rise);
        clickRow(screen.listView, 1);
        // Row 1's list leaves volume rise out, while row 4, the long press, offers it.
        assertFalse(items(ShadowAlertDialog.getLatestAlertDialog()).contains(rise));
        clickRow(screen.listView, 4);
        assertTrue(items(ShadowAlertDialog.getLatestAlertDialog()).contains(rise));

        // The upper button starts a new options screen and finishes this one. Opened with that
        // intent, the screen's first row is OPTION_PREV_1.
        screen.findViewById(R.id.remote_upper).performClick();
        Intent upper = shadowOf(screen).getNextStartedActivity();
        assertTrue(screen.isFinishing());
        assertEquals(Pref.OPTION_PREV_1.ordinal(), open(2, upper).adapter.getItemId(1));
    }

    @Test
    public void launchAppPicksAnAppForTheRow() throws Exception {
        installApp("com.example.radio", "Radio", true, false);
        OptionsSettings screen = open(2, null);
        clickRow(screen.listView, 4);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(items(options).indexOf(app.getString(R.string.option_launch_app)));
        // Polls until the app list has replaced the options dialog and holds Radio, as it does not
        // appear within one idle.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && items(ShadowAlertDialog.getLatestAlertDialog()).contains("Radio"));
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(apps).clickOnItem(items(apps).indexOf("Radio"));

        // The pick stores LAUNCH_APP for the row's pref and the package for that same pref, and
        // the row reads "Launch: " plus the label.
        assertEquals(Option.LAUNCH_APP.getId(), prefs().getPrefInt(Pref.OPTION_PP_2));
        assertEquals("com.example.radio", new AppManager().getPackageName(app, Pref.OPTION_PP_2));
        assertEquals("Launch: Radio", screen.adapter.getExtra(4)[0]);
        assertEquals("Launch: Radio", Option.findPrefText(app, Pref.OPTION_PP_2));
    }

    @Test
    public void callActionsExcludeTheirPartnerAndSwapOnOk() {
        // A right-half click on row 1 opens the call dialog, with entry 0 already selected for
        // this row.
        OptionsSettings screen = open(1, null);
        touchHalf(screen, true);
        clickRow(screen.listView, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        MultiChoiceDialogAdapter calls = (MultiChoiceDialogAdapter) dialog.getListView().getAdapter();
        assertTrue(calls.getSelected(0));
        // Selecting entry 2 deselects entry 0, so the two actions exclude each other within the
        // dialog.
        shadowOf(dialog).clickOnItem(2);
        assertFalse(calls.getSelected(0));
        assertTrue(calls.getSelected(2));
        // OK stores each call action under a pref's name: decline under OPTION_PP_1, answer under
        // OPTION_PP_3, and the two rows swap their phone texts.
        ok(dialog);

        assertEquals("OPTION_PP_1", prefs().getPrefString(Pref.ACTION_DECLINE_CALL));
        assertEquals("OPTION_PP_3", prefs().getPrefString(Pref.ACTION_ANSWER_CALL));
        assertEquals("End call/Decline call", screen.adapter.getExtra(1)[1]);
        assertEquals("Answer call/Mute call", screen.adapter.getExtra(2)[1]);
        // The row view's phone field shows the same text as the adapter's second extra.
        TextView phone = screen.adapter.getView(2, null, screen.listView).findViewById(R.id.listphone);
        assertEquals("Answer call/Mute call", phone.getText().toString());
    }
}
