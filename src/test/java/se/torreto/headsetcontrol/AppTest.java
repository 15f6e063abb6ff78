package se.torreto.headsetcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import se.torreto.headsetcontrol.enums.Pref;
import se.torreto.headsetcontrol.settings.SettingsAdapter;

/** Runs each test on a fresh install, with the app's static instances made anew. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshInstall() {
        ReflectionHelpers.setStaticField(PrefManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MainService.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopTimers() {
        MainService.getInstance().unregisterReceiver();
    }

    protected PrefManager prefs() {
        return PrefManager.getInstance(app);
    }

    /** Starts MainService as Android does when a screen asks for it. */
    protected MainService startService() {
        return Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds: some screens animate on threads of their own. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps a dialog's OK button; the dialog hands the click on through the main looper. */
    protected void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a list row as a user does; index counts the adapter's rows, not the list's headers. */
    protected View clickRow(ListView list, int index) {
        int position = index + list.getHeaderViewsCount();
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
        return row;
    }

    /** The adapter index of a pref's row, or -1 where the screen has none. */
    protected int rowOf(SettingsAdapter adapter, Pref pref) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == pref.ordinal()) return i;
        }
        return -1;
    }

    /** A headset key event, sent as Android sends it to the registered receiver. */
    protected void key(int keyCode, int action) {
        long now = SystemClock.uptimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, keyCode, 0)));
        idle();
    }

    protected void press(int keyCode, long holdMs) {
        key(keyCode, KeyEvent.ACTION_DOWN);
        idleFor(holdMs);
        key(keyCode, KeyEvent.ACTION_UP);
    }

    /** Installs another app, launchable and/or taking the media button. */
    protected void installApp(String packageName, String label, boolean launcher, boolean mediaButton) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
        if (mediaButton) {
            ComponentName receiver = new ComponentName(packageName, packageName + ".Buttons");
            packages.addReceiverIfNotPresent(receiver);
            packages.addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        }
    }
}
