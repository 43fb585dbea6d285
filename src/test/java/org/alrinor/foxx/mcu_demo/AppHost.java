package org.alrinor.foxx.mcu_demo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for the README's start command (start.sh), with Robolectric in Android's place:
 * it launches MainActivity, runs its main looper until the server has greeted it, prints the three
 * labels and the call button's state, and stops the activity. The app then ends the process itself
 * once its connection has closed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(AppHost.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(1);
    }

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int waited = 0; waited < 1000 && !activity.fab.isEnabled(); waited++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(activity.tv_identity.getText() + "\n" + activity.tv_room.getText() + "\n"
                + activity.tv_name.getText() + "\ncall button enabled: " + activity.fab.isEnabled());
        controller.stop();
        for (int waited = 0; waited < 1000; waited++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
