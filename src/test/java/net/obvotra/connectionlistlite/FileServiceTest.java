/*
 * Checks two things FileService does on its own, with the service run through AppHost. The first
 * is the foreground notification, whose title and text must match the number of ESTABLISHED and
 * LISTEN rows drawn on screen. The second is that host and port names are resolved for a row the
 * service was given before its loop started. The notification test opens real sockets with
 * Loopback so that the counts change, and the naming test fills conList through AppHost's
 * beforeStart hook.
 */
package net.obvotra.connectionlistlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {

    private AppHost host;

    @After
    public void stopService() throws InterruptedException {
        // host stays null if the AppHost constructor threw; otherwise the service's thread is
        // ended so that its loop does not outlive the test.
        if (host != null) {
            host.stop();
        }
    }

    /** The notification's text for the open and listening sockets that the screen shows. */
    private String countsOnScreen() {
        int open = 0;
        int listening = 0;
        for (View row : host.rows()) {
            String state = AppHost.text(row, R.id.ipstatus);
            open += state.equals("ESTABLISHED") ? 1 : 0;
            listening += state.equals("LISTEN") ? 1 : 0;
        }
        // Built in the same "title / text" form that AppHost.notification joins; for example, two
        // ESTABLISHED rows and one LISTEN row give "Open connections: 2 / Listening sockets: 1".
        return "Open connections: " + open + " / Listening sockets: " + listening;
    }

    @Test
    public void theForegroundNotificationCountsOpenAndListeningSocketsAndOpensTheScreen() throws Exception {
        host = new AppHost();
        // Taken away here, the notification is back only if the service posts it on the change.
        NotificationManager manager = (NotificationManager) host.service.getSystemService(Context.NOTIFICATION_SERVICE);
        // 13931 is the id that AppHost.notification reads, so the wait below can only succeed once
        // the service posts the notification again.
        manager.cancel(13931);
        try (Loopback loopback = new Loopback()) {
            // Waits until the client's row is on screen, so that the loop has seen the new sockets
            // before the counts are compared.
            host.waitForRow(loopback.connecting() + " \u2192 " + loopback.listening());
            host.waitUntil(() -> countsOnScreen().equals(host.notification()));
        }
        // The notification must also be the one passed to startForeground, with the same id.
        assertEquals(13931, shadowOf(host.service).getLastForegroundNotificationId());
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        // The content intent names MainActivity, so tapping the notification opens the list
        // screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void resolvingNamesWellKnownPorts() {
        // A row for 127.0.0.1:443 to 127.0.0.1:22, not in the socket tables, so kept as closed.
        String[] row = new String[19];
        // Empty strings rather than nulls in the unused fields; 01BB is port 443 and 0016 is port
        // 22, which resolve to https and ssh.
        Arrays.fill(row, "");
        row[0] = "4";
        row[1] = "0100007F";
        row[2] = "01BB";
        row[7] = "0100007F";
        row[8] = "0016";
        row[13] = "01";
        row[15] = "0";
        row[17] = "1700000000";
        // Index 13 holds the state, 15 the uid and 17 the time, the same slots that
        // MainActivityTest's connection helper fills.
        host = new AppHost(service -> service.conList.add(row));

        host.select(R.id.menu_toggle);
        View shown = host.waitForRow("localhost:https \u2192 localhost:ssh");
        // The row's state field says 01, yet the row is shown as CLOSED because no live socket
        // matches it.
        assertEquals("CLOSED", AppHost.text(shown, R.id.ipstatus));
    }
}
