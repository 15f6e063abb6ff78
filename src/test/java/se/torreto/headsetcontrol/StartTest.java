/*
 * Follows a first launch end to end. The launch intent opens RemoteChoice, tapping the
 * three-button remote leads to MainSettings, and MainSettings asks for MainService. Native
 * graphics mode lets the real screen be drawn into a PNG under target for inspection. The service
 * is then started from the intent the screen sent. It must hold one media-button receiver and a
 * headset-plug receiver, lose the media-button receiver when destroyed, and survive a late tick of
 * its timer task.
 */
package se.torreto.headsetcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimerTask;

import se.torreto.headsetcontrol.settings.MainSettings;
import se.torreto.headsetcontrol.settings.RemoteChoice;

/** The start: the launcher opens RemoteChoice on a fresh install, and the service runs with its receiver. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void launcherShowsRemoteChoiceThenTheServiceTakesTheButtons() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(RemoteChoice.class.getName(), launch.getComponent().getClassName());
        RemoteChoice choice = Robolectric.buildActivity(RemoteChoice.class, launch).setup().get();
        View screen = choice.getWindow().getDecorView();
        assertEquals(View.VISIBLE, choice.findViewById(R.id.remote_single).getVisibility());
        assertEquals(View.VISIBLE, choice.findViewById(R.id.remote_three).getVisibility());

        // The decor view is drawn at its laid-out size. With NATIVE graphics the pixels are real,
        // so the PNG shows the screen as laid out.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/remotechoice.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("RemoteChoice as shown: " + file.getAbsolutePath());

        choice.findViewById(R.id.remote_three).performClick();
        // Polled, because the next screen is not started within a single idle after the tap.
        waitFor(() -> shadowOf(choice).peekNextStartedActivity() != null);
        Intent settings = shadowOf(choice).getNextStartedActivity();
        assertEquals(MainSettings.class.getName(), settings.getComponent().getClassName());
        MainSettings main = Robolectric.buildActivity(MainSettings.class, settings).setup().get();

        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        // Starting from the exact intent MainSettings sent means the service gets what Android
        // would hand it.
        ServiceController<MainService> started = Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
        // The screens registered before the service existed; the service takes over, so each press arrives once.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)).size());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));

        // The task is kept before destroy so it can still be run once the service is gone.
        TimerTask tick = started.get().timerTask;
        started.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)));
        // A tick that was already running when the service went must not throw on the released session.
        tick.run();
    }
}
