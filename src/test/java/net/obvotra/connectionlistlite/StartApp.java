package net.obvotra.connectionlistlite;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way a user does and prints what its screen shows each time that changes: not a
 * test, and left out of `mvn test` by its name. Run it with `mvn -q test -Dtest=StartApp`; the
 * system property start.seconds sets how long it runs (10 seconds unless given).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws InterruptedException {
        AppHost host = new AppHost();
        // Long.getLong gives 10 when start.seconds is unset or not a number; 10 becomes an end
        // 10000 ms from now.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 10);
        String shown = "";
        try {
            while (System.currentTimeMillis() < end) {
                // Runs the UI work queued on the paused main looper; without it, posted updates
                // would never reach the screen.
                ShadowLooper.idleMainLooper();
                StringBuilder screen = new StringBuilder("notification: " + host.notification() + "\n");
                for (View row : host.rows()) {
                    screen.append(AppHost.text(row, R.id.ipstatus)).append(" | ")
                            .append(AppHost.text(row, R.id.ipdaten)).append(" | ")
                            .append(AppHost.text(row, R.id.ipapp).replace('\n', ' ')).append('\n');
                }
                // Prints only on change, so a screen that stays the same for many 100 ms passes
                // prints once.
                if (!screen.toString().equals(shown)) {
                    shown = screen.toString();
                    System.out.println(shown);
                }
                Thread.sleep(100);
            }
        } finally {
            // Stops the app even when a pass throws or the sleep is interrupted.
            host.stop();
        }
    }
}
