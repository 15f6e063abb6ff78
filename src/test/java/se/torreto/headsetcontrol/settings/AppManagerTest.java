/*
 * Checks the app pickers built on AppManager and the package manager: the target-app dialog, the
 * launch app stored for each pref, and the conflict check. Fake apps are installed through
 * installApp as launchable, media-button receivers or both. general() stores the advanced UI mode
 * and builds a fresh GeneralSettings each time, so a reopened screen shows only what was stored.
 */
package se.torreto.headsetcontrol.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import se.torreto.headsetcontrol.AppManager;
import se.torreto.headsetcontrol.AppTest;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.Pref;

public class AppManagerTest extends AppTest {

    private GeneralSettings general() {
        prefs().setPrefInt(Pref.UI_MODE, 2);
        return Robolectric.buildActivity(GeneralSettings.class).setup().get();
    }

    @Test
    public void targetAppDialogStoresTheChosenMediaApp() {
        installApp("com.example.player", "Player", true, true);
        installApp("com.example.podcasts", "Podcasts", false, true);
        GeneralSettings screen = general();
        int row = rowOf(screen.adapter, Pref.TARGET_APP);
        clickRow(screen.listView, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Three entries: None first, then the two installed media-button apps, whether launchable
        // or not.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("None", dialog.getListView().getAdapter().getItem(0).toString());

        // The pick is stored at once, with no OK step, and the row's extra text follows it.
        shadowOf(dialog).clickOnItem(2);
        assertEquals("com.example.podcasts", prefs().getPrefString(Pref.TARGET_APP));
        assertEquals("Targeted: Podcasts", screen.adapter.getExtra(row)[0]);
        // A newly built screen renders the same text in its row view, so the label comes from the
        // stored package.
        GeneralSettings reopened = general();
        TextView shown = reopened.adapter.getView(row, null, reopened.listView).findViewById(R.id.listextra);
        assertEquals("Targeted: Podcasts", shown.getText().toString());

        clickRow(reopened.listView, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choosing None stores an empty string.
        assertEquals("", prefs().getPrefString(Pref.TARGET_APP));
    }

    @Test
    public void launchAppsAreSortedAndKeptForEachPref() {
        installApp("com.example.zebra", "zebra", true, false);
        installApp("com.example.alpha", "Alpha", true, false);
        prefs().setPrefInt(Pref.UI_MODE, 2);
        AppManager apps = new AppManager();
        CharSequence[][] installed = apps.getInstalledApps(app);
        // The result is two parallel arrays, package names then labels, in label order ignoring
        // case: Alpha, Headset buttons, zebra. This app is included. By package name, zebra would
        // come before this app.
        assertArrayEquals(new CharSequence[] {"com.example.alpha", app.getPackageName(), "com.example.zebra"}, installed[0]);
        assertArrayEquals(new CharSequence[] {"Alpha", "Headset buttons", "zebra"}, installed[1]);

        apps.saveLaunchApps(app, Pref.OPTION_PP_2, "com.example.alpha");
        apps.saveLaunchApps(app, Pref.OPTION_NEXT_6, "com.example.zebra");
        // A second save for OPTION_PP_2 replaces its app. Each pref keeps its own app, and a pref
        // never saved gives an empty string.
        apps.saveLaunchApps(app, Pref.OPTION_PP_2, "com.example.zebra");
        assertEquals("com.example.zebra", apps.getPackageName(app, Pref.OPTION_PP_2));
        assertEquals("com.example.zebra", apps.getPackageName(app, Pref.OPTION_NEXT_6));
        assertEquals("", apps.getPackageName(app, Pref.OPTION_PREV_6));
        // A package that is not installed gets the short not-found text instead of a label.
        assertEquals(app.getString(R.string.app_not_found_short), apps.getApplicationLabel(app, "com.example.gone"));
    }

    @Test
    public void conflictCheckNamesTheOtherMediaAppsAndTogglesTheStartupCheck() {
        GeneralSettings screen = general();
        shadowOf(screen).clickMenuItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no other media-button apps the check reports no conflicts, and confirming turns the
        // startup check off.
        assertEquals(app.getString(R.string.no_conflicts), shadowOf(dialog).getMessage().toString());
        ok(dialog);
        assertFalse(prefs().getPrefBoolean(Pref.CHECK_CONFLICTS));

        installApp("com.example.player", "Player", false, true);
        installApp("com.example.podcasts", "Podcasts", false, true);
        shadowOf(screen).clickMenuItem(0);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Each other media-button app is listed by label on a line of its own.
        assertTrue(message, message.contains("\nPlayer\nPodcasts\n"));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Confirming the report this time turns the startup check back on.
        assertTrue(prefs().getPrefBoolean(Pref.CHECK_CONFLICTS));
    }
}
