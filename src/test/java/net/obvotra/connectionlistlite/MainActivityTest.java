/*
 * Drives MainActivity end to end, with AppHost creating and binding FileService, starting its
 * loop, and offering helpers that read the drawn rows, open the menu and idle the main looper
 * until a condition holds. Some tests open real sockets with Loopback, so their rows come from
 * this machine's socket tables. Others stop the loop and push decoded rows through show(), which
 * makes the drawing and the sort order predictable. Settings such as sortby, resolving and
 * tracking are fields of the service, and the activity reads them when the menu opens. Every test
 * keeps its AppHost in host so that the @After method can end the service's thread.
 */
package net.obvotra.connectionlistlite;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @After
    public void stopService() throws InterruptedException {
        if (host != null) {
            host.stop();
        }
    }

    private static void assertRow(View row, String state, String version, int background) {
        assertEquals(state, AppHost.text(row, R.id.ipstatus));
        // The app text must start with the IP version, then " / ", a name, a line break and at
        // least one more character.
        assertTrue(AppHost.text(row, R.id.ipapp).matches(version + " / .+\n.+"));
        assertEquals(background, ((ColorDrawable) row.findViewById(R.id.listElement).getBackground()).getColor());
        assertEquals(0xFF000000, ((TextView) row.findViewById(R.id.ipstatus)).getCurrentTextColor());
    }

    /** A decoded row of the service's list whose state text is name, so the screen shows the name. */
    private static String[] connection(String name, String state, String uid, String appName, long time) {
        // Holds 19 fields: the version at 0, the state code at 13, the name shown as state text at
        // 14, then uid, app name, the time in seconds, and a time label.
        return new String[] {"4", "0100007F", "0001", "127.0.0.1", "1", "", "", "00000000", "0000", "0.0.0.0",
                "0", "", "", state, name, uid, appName, "" + time, "time " + time};
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<String>();
        for (View row : host.rows()) {
            statuses.add(AppHost.text(row, R.id.ipstatus));
        }
        return statuses;
    }

    private ListView list() {
        return (ListView) host.activity.findViewById(R.id.listConn);
    }

    @Test
    public void openingTheAppListsTheLoopbackSocketsOfThisMachine() throws Exception {
        try (Loopback loopback = new Loopback();
             ServerSocketChannel server6 = Loopback.listen(StandardProtocolFamily.INET6, "127.0.0.1")) {
            // A row of an app whose label is styled text, not a String.
            AppHost.install("net.example.owner");
            // The label is a SpannableString, so the row must not rely on the label being a
            // String.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("net.example.owner")
                    .applicationInfo.nonLocalizedLabel = new SpannableString("Owner");
            shadowOf(app.getPackageManager()).setPackagesForUid(10123, "net.example.owner");
            // This row is put into conList before the loop starts; its uid 10123 belongs to
            // net.example.owner.
            host = new AppHost(service -> service.conList.add(connection("owned", "01", "10123", "", 1700000000)));
            String listening = loopback.listening();
            String connecting = loopback.connecting();

            assertRow(host.waitForRow(listening + " \u2190 0.0.0.0:0"), "LISTEN", "IPv4", 0xFFEEEEFF);
            assertRow(host.waitForRow(connecting + " \u2192 " + listening), "ESTABLISHED", "IPv4", 0xFFEEFFEE);
            assertRow(host.waitForRow(listening + " \u2192 " + connecting), "ESTABLISHED", "IPv4", 0xFFEEFFEE);
            // An IPv6 socket bound to an IPv4 address shows the address in dotted form.
            String listening6 = Loopback.address(server6);
            assertRow(host.waitForRow(listening6 + " \u2190 :::0"), "LISTEN", "IPv6", 0xFFEEEEFF);
            // The seeded row has an empty app name, yet it shows Owner, the label that the package
            // manager gives for its uid.
            assertTrue(AppHost.text(host.waitForRow("127.0.0.1:1 \u2192 0.0.0.0:0"), R.id.ipapp).startsWith("IPv4 / Owner\n"));
            // Once rows are drawn, the progress bar is gone.
            assertEquals(View.GONE, host.activity.findViewById(R.id.progressBar1).getVisibility());
        }
    }

    @Test
    public void anEmptyListShowsOneNoConnectionsRowThatATapLeavesAlone() throws Exception {
        host = new AppHost();
        // show() with no rows stops the loop and broadcasts an empty list.
        host.show();

        List<View> rows = host.rows();
        assertEquals(1, rows.size());
        assertEquals("No connections", AppHost.text(rows.get(0), R.id.ipstatus));
        assertEquals("", AppHost.text(rows.get(0), R.id.ipdaten));
        // The placeholder row is at position 0, and tapping it must raise no toast, unlike a real
        // row.
        list().performItemClick(rows.get(0), 0, 0);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tappingARowExplainsItsState() throws Exception {
        try (Loopback loopback = new Loopback()) {
            host = new AppHost();
            int position = host.waitForPosition(loopback.listening() + " \u2190 0.0.0.0:0");

            // A tap on a real row toasts the explanation of that row's state.
            list().performItemClick(host.rows().get(position), position, position);
            assertEquals("LISTEN: represents waiting for a connection request from any remote TCP and port.",
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void hostnamesShowNamesAndWildcardsUntilTurnedOff() throws Exception {
        try (Loopback loopback = new Loopback();
             ServerSocketChannel any6 = Loopback.listen(StandardProtocolFamily.INET6, "::")) {
            host = new AppHost();
            host.waitForRow(loopback.listening() + " \u2190 0.0.0.0:0");

            host.select(R.id.menu_toggle);
            assertEquals("Resolving hosts is enabled", ShadowToast.getTextOfLatestToast());
            host.waitForRow("localhost:" + Loopback.port(loopback.server) + " \u2190 *:*");
            host.waitForRow("[::]:" + Loopback.port(any6) + " \u2190 [::]:*");

            host.select(R.id.menu_toggle);
            assertEquals("Resolving hosts is disabled", ShadowToast.getTextOfLatestToast());
            // Turning resolving off again brings back the numeric form.
            host.waitForRow(loopback.listening() + " \u2190 0.0.0.0:0");
        }
    }

    @Test
    public void trackingKeepsAClosedSocketAsAGreyRowUntilTurnedOff() throws Exception {
        host = new AppHost();
        // The server is opened after the host, so the running loop has to pick it up.
        ServerSocketChannel server = Loopback.listen(StandardProtocolFamily.INET, "127.0.0.1");
        String listening = Loopback.address(server);
        host.waitForRow(listening + " \u2190 0.0.0.0:0");

        // After the close, tracking, which is on by default, keeps the row as CLOSED with its
        // arrow turned to →.
        server.close();
        View closed = host.waitForRow(listening + " \u2192 0.0.0.0:0");
        assertEquals("CLOSED", AppHost.text(closed, R.id.ipstatus));
        assertEquals(0xFFF6F6F6, ((ColorDrawable) closed.findViewById(R.id.listElement).getBackground()).getColor());

        host.select(R.id.menu_track);
        assertEquals("Track closed connections is disabled", ShadowToast.getTextOfLatestToast());
        // Only the tracked closed row goes away when tracking is turned off.
        host.waitUntil(() -> host.position(listening + " \u2192 0.0.0.0:0") < 0);

        host.select(R.id.menu_track);
        assertEquals("Track closed connections is enabled", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The sort dialog maps its neutral button to type, its negative button to time and its
     * positive button to app, as the toasts below confirm.
     */
    private void clickSortButton(Menu menu, int button) {
        host.select(menu, R.id.menu_sortby);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sortByTypeAndTimeReordersTheListAndTitlesTheMenu() throws Exception {
        try (ServerSocketChannel older = Loopback.listen(StandardProtocolFamily.INET, "127.0.0.1")) {
            host = new AppHost();
            String listening = Loopback.address(older) + " \u2190 0.0.0.0:0";
            host.waitForRow(listening);
            // The list's times are in seconds.
            Thread.sleep(1100);
            try (Loopback loopback = new Loopback()) {
                String established = loopback.connecting() + " \u2192 " + loopback.listening();
                host.waitForRow(established);
                // The default order puts the newer established row above the older listening one.
                assertTrue(host.position(established) < host.position(listening));

                Menu menu = host.menu();
                clickSortButton(menu, DialogInterface.BUTTON_NEUTRAL);
                assertEquals("Sorting by connection-type", ShadowToast.getTextOfLatestToast());
                // The menu passed in shows the new title, because the handler retitles that same
                // Menu object.
                assertEquals("Sort by: Type", menu.findItem(R.id.menu_sortby).getTitle().toString());
                host.waitUntil(() -> host.position(listening) < host.position(established));

                clickSortButton(menu, DialogInterface.BUTTON_NEGATIVE);
                assertEquals("Sorting by time", ShadowToast.getTextOfLatestToast());
                assertEquals("Sort by: Time", menu.findItem(R.id.menu_sortby).getTitle().toString());
                host.waitUntil(() -> host.position(established) < host.position(listening));

                clickSortButton(menu, DialogInterface.BUTTON_POSITIVE);
                assertEquals("Sorting by app-id", ShadowToast.getTextOfLatestToast());
                assertEquals("Sort by: App", menu.findItem(R.id.menu_sortby).getTitle().toString());
            }
        }
    }

    @Test
    public void printDataSortsByTimeTypeOrAppWithTheirTieBreaks() throws Exception {
        host = new AppHost();
        String[][] rows = {
            connection("r1", "01", "0", "b", 1700000200),
            connection("r2", "0A", "0", "b", 1700000100),
            connection("r3", "01", "0", "a", 1700000100),
            connection("r4", "06", "0", "a", 1700000200),
            connection("r5", "0A", "0", "c", 1700000200),
        };

        // Time: newest first, then listening sockets first and the other states in order.
        host.service.sortby = 1;
        host.show(rows);
        // Time order: r1, r4 and r5 share 200, with r5 (0A) first, then r1 (01), then r4 (06); r2
        // (0A) and r3 (01) share 100.
        assertEquals(asList("r5", "r1", "r4", "r2", "r3"), statuses());
        // Type: listening sockets first, then the state codes in order, then newest first.
        host.service.sortby = 2;
        host.show(rows);
        // Type order: the 0A rows r5 (200) and r2 (100) come first, then the 01 rows r1 and r3,
        // then r4 (06).
        assertEquals(asList("r5", "r2", "r1", "r3", "r4"), statuses());
        // App: by app name, then newest first.
        host.service.sortby = 3;
        host.show(rows);
        // App order: a gives r4 (200) then r3 (100), b gives r1 (200) then r2 (100), and c gives
        // r5.
        assertEquals(asList("r4", "r3", "r1", "r2", "r5"), statuses());
    }

    @Test
    public void theMenuShowsTheServicesSettingsWhenItOpens() {
        host = new AppHost();
        // The fields are set directly on the service, and each host.menu() call rebuilds and
        // prepares the menu from them.
        host.service.resolving = true;
        host.service.tracking = false;
        host.service.sortby = 3;
        Menu menu = host.menu();
        assertTrue(menu.findItem(R.id.menu_toggle).isChecked());
        assertFalse(menu.findItem(R.id.menu_track).isChecked());
        assertEquals("Sort by: App", menu.findItem(R.id.menu_sortby).getTitle().toString());

        host.service.sortby = 2;
        // A new menu is needed for each check, because the title is set while the menu is
        // prepared.
        assertEquals("Sort by: Type", host.menu().findItem(R.id.menu_sortby).getTitle().toString());

        host.service.sortby = 1;
        assertEquals("Sort by: Time", host.menu().findItem(R.id.menu_sortby).getTitle().toString());
    }

    @Test
    public void exportIsAProFeature() {
        host = new AppHost();
        host.select(R.id.menu_export);
        assertEquals("This is a pro-feature. Please use the standard version from the Google Play Store.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goBackClosesTheScreenAndLeavesTheService() {
        host = new AppHost();
        host.select(R.id.menu_goback);
        assertTrue(host.activity.isFinishing());
        // The screen finishes, but the service is neither stopped nor loses its notification.
        assertNull(shadowOf(app).getNextStoppedService());
        assertNotNull(host.notification());
    }

    @Test
    public void closeEndsNotificationServiceScreenAndProcess() throws Exception {
        host = new AppHost();
        // The process kill ends the service's loop on a phone; here it is ended first, so that it
        // posts no notification after the cancel.
        host.stop();
        host.select(R.id.menu_close);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is left, the service has been stopped, the screen is finishing and the
        // process was killed.
        assertEquals(0, shadowOf(manager).size());
        assertEquals(FileService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(host.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void leavingTheScreenUnbindsAndFinishesButTheServiceGoesOn() {
        host = new AppHost();
        Intent broadcast = new Intent(Intent.ACTION_MAIN);
        // The broadcast receiver is registered only while the screen is in front.
        assertTrue(shadowOf(app).hasReceiverForIntent(broadcast));

        host.controller.pause();
        assertFalse(shadowOf(app).hasReceiverForIntent(broadcast));
        // Pausing unregisters the receiver, unbinds the service and finishes the screen, but the
        // service is not stopped.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(host.activity.isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());
        assertNotNull(host.notification());
        // Unbound, the screen has no service to act on, so the menu does nothing.
        host.select(R.id.menu_export);
        assertNull(ShadowToast.getLatestToast());
    }

    private List<AdView> banners() {
        // Each AdView child of mainLayout counts as a banner, including hidden ones.
        ViewGroup layout = (ViewGroup) host.activity.findViewById(R.id.mainLayout);
        List<AdView> banners = new ArrayList<AdView>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AdView) {
                banners.add((AdView) layout.getChildAt(i));
            }
        }
        return banners;
    }

    /** A touch on the list, then the layout that follows. */
    private void touchList() {
        // The down event goes through dispatchTouchEvent, and idling the main looper runs the
        // layout pass that follows.
        long now = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theBannerSitsAboveTheListAndIsRebuiltOnRotation() {
        host = new AppHost();
        // The banner is 50 dp, converted to pixels with the screen density.
        int bannerHeight = Math.round(50 * app.getResources().getDisplayMetrics().density);
        touchList();
        AdView banner = banners().get(0);
        assertEquals(0, banner.getTop());
        assertEquals(bannerHeight, banner.getHeight());
        assertEquals(bannerHeight, list().getTop());

        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.controller.configurationChange(landscape);
        ShadowLooper.idleMainLooper();
        touchList();
        // The activity instance stays the same, so it handles the rotation itself rather than
        // being recreated.
        assertSame(host.activity, host.controller.get());
        assertEquals(2, banners().size());
        // The rotation adds a second banner and hides the first, and the list still starts right
        // below the visible one.
        assertEquals(View.GONE, banners().get(0).getVisibility());
        assertEquals(View.VISIBLE, banners().get(1).getVisibility());
        assertEquals(bannerHeight, banners().get(1).getHeight());
        assertEquals(bannerHeight, list().getTop());
    }

    @Test
    public void aRowShowsTheIconOfTheOnlyAppOfItsUid() throws Exception {
        host = new AppHost();
        Drawable icon = AppHost.install("net.example.owner");
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "net.example.owner");

        host.show(connection("owned", "01", "10123", "Owner", 1700000000));
        ImageView shown = (ImageView) host.rows().get(0).findViewById(R.id.ipicon);
        // The row shows the very drawable instance that install registered for the package.
        assertSame(icon, shown.getDrawable());
    }
}
