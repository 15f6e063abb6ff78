/*
 * Drives export, import and restore-defaults through the general settings screen's options menu:
 * item 2 exports, 3 imports and 4 restores. Before the screen is built, external storage is
 * mounted and the advanced UI mode (2) is stored. change() writes two prefs, so a later import or
 * reset can be told apart from the values that were saved. export() opens the name dialog, types a
 * name unless given null, and confirms.
 */
package se.torreto.headsetcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;
import se.torreto.headsetcontrol.settings.GeneralSettings;
import se.torreto.headsetcontrol.settings.RemoteChoice;

public class SettingsExporterTest extends AppTest {
    private GeneralSettings screen;

    @Before
    public void openScreen() {
        // The refusal test unmounts the storage itself, later on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs().setPrefInt(Pref.UI_MODE, 2);
        screen = Robolectric.buildActivity(GeneralSettings.class).setup().get();
    }

    private void change(int option, int delay) {
        prefs().setPrefInt(Pref.OPTION_PP_2, option);
        prefs().setPrefInt(Pref.DOUBLECLICK_DELAY, delay);
    }

    private AlertDialog export(String name) {
        shadowOf(screen).clickMenuItem(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's own view is the name field; with null, the name it proposes is kept.
        EditText field = (EditText) shadowOf(dialog).getView();
        if (name != null) field.setText(name);
        ok(dialog);
        // The second idle runs whatever the confirm posted in turn.
        idle();
        return dialog;
    }

    @Test
    public void exportThenImportBringsTheSettingsBack() {
        change(Option.VOL_RISE.getId(), 300);
        export(null);
        assertEquals(app.getString(R.string.exported), ShadowToast.getTextOfLatestToast());
        // Changing both values after the export means the import can be seen bringing back 300 and
        // volume rise.
        change(Option.NEXT_TRACK.getId(), 700);

        shadowOf(screen).clickMenuItem(3);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // An unnamed export is listed under a timestamp-shaped name: four digits, two, two, a
        // space, then three dash-joined pairs.
        assertTrue(choose.getListView().getAdapter().getItem(0).toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d"));
        shadowOf(choose).clickOnItem(0);
        ok(choose);
        assertEquals(Option.VOL_RISE.getId(), prefs().getPrefInt(Pref.OPTION_PP_2));
        assertEquals(300, prefs().getPrefInt(Pref.DOUBLECLICK_DELAY));
        assertEquals(app.getString(R.string.imported), ShadowToast.getTextOfLatestToast());
        // A successful import also finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void exportDialogRefusesBadNamesAndAnUnmountedCard() {
        AlertDialog refused = export("a/b");
        assertEquals(app.getString(R.string.invalid_chars), ShadowToast.getTextOfLatestToast());
        // The invalid-chars toast comes with a fresh dialog, so the refused one is no longer the
        // latest.
        assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        export("");
        assertEquals(app.getString(R.string.name_is_empty), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        export("saved");
        assertEquals(app.getString(R.string.sd_error), ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts wrote an export.
        assertEquals(0, new SettingsExporter().getExports().length);
    }

    @Test
    public void withoutExportsImportAndRestoreSaySo() {
        shadowOf(screen).clickMenuItem(3);
        assertEquals(app.getString(R.string.no_exports), ShadowToast.getTextOfLatestToast());
        // The reset keeps the first toast from answering the second check.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(4);
        assertEquals(app.getString(R.string.no_exports), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreDefaultsResetsTheSettingsAndRestartsTheLauncher() {
        // An export is made first, since without one the restore only says there are no exports.
        export("saved");
        change(Option.VOL_RISE.getId(), 300);
        shadowOf(screen).clickMenuItem(4);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Pref.OPTION_PP_2.getDefaultInt(), prefs().getPrefInt(Pref.OPTION_PP_2));
        assertEquals(Pref.DOUBLECLICK_DELAY.getDefaultInt(), prefs().getPrefInt(Pref.DOUBLECLICK_DELAY));
        assertEquals(app.getString(R.string.defaults_restored), ShadowToast.getTextOfLatestToast());
        Intent launcher = shadowOf(screen).getNextStartedActivity();
        assertEquals(RemoteChoice.class.getName(), launcher.getComponent().getClassName());
        // The restore restarts RemoteChoice with FLAG_ACTIVITY_CLEAR_TOP, dropping the screens
        // above it.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
