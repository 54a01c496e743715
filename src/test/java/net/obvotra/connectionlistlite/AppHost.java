package net.obvotra.connectionlistlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does Android's part of a run that Robolectric leaves out: the service that MainActivity starts is
 * created and started, and its binder is handed to bindService, before the activity resumes.
 */
final class AppHost {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final FileService service;

    AppHost() {
        this(service -> { });
    }

    /** beforeStart sees the created service before its loop starts. */
    AppHost(Consumer<FileService> beforeStart) {
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity starts the service in onCreate, so the started intent can be read only
        // after create().
        controller = Robolectric.buildActivity(MainActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<FileService> serviceController = Robolectric.buildService(FileService.class, started).create();
        service = serviceController.get();
        // This is registered before controller.start(), so the activity's bindService gets this
        // service's binder and not none.
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
        beforeStart.accept(service);
        // Flags 0 and start id 1, as for a first start; this begins the service's loop, so
        // beforeStart must already have run.
        serviceController.startCommand(0, 1);
        activity = controller.start().postCreate(null).resume().visible().get();
        // The loop resets the service's settings as it starts, then posts the notification.
        waitUntil(() -> notification() != null);
    }

    /** Idles the main looper, where the service's broadcasts arrive, until the condition holds. */
    void waitUntil(BooleanSupplier condition) {
        // Polls every 50 ms for up to 30 s; a condition that never holds fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // The service runs on its own thread, so the main looper is idled on each pass to
            // deliver whatever it posted meanwhile.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not seen within 30 s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The list's rows as the adapter draws them. */
    List<View> rows() {
        ListView list = (ListView) activity.findViewById(R.id.listConn);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes each row a fresh view, so the returned views do not share
            // one recycled view.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** Waits for a drawn row whose middle text is daten, and gives its position. */
    int waitForPosition(String daten) {
        int[] position = new int[1];
        // The one-element array carries the position out of the lambda, which cannot assign a
        // local.
        waitUntil(() -> (position[0] = position(daten)) >= 0);
        return position[0];
    }

    /** The position of the drawn row whose middle text is daten, or -1. */
    int position(String daten) {
        List<View> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (text(rows.get(i), R.id.ipdaten).equals(daten)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for a drawn row whose middle text is daten. */
    View waitForRow(String daten) {
        int position = waitForPosition(daten);
        // rows() draws the list again, so this is a fresh view of that position and not the one
        // that was matched.
        return rows().get(position);
    }

    /** Stops the service's loop, gives it these rows, and sends the broadcast that it would send. */
    void show(String[]... rows) throws InterruptedException {
        // The loop is ended before conList is touched, so the list is changed from this thread
        // alone.
        stop();
        service.conList.clear();
        service.conList.addAll(Arrays.asList(rows));
        // Sent through the service's context as an ACTION_MAIN intent, which the screen's receiver
        // listens for.
        service.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("net.obvotra.connectionlistlite.NewData", 1));
        // Delivers the broadcast before returning, so callers can read the rows at once.
        ShadowLooper.idleMainLooper();
    }

    /** The options menu as the window has the activity build and prepare it when the user opens it. */
    Menu menu() {
        // The PopupMenu only supplies an empty Menu; it is never shown.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.listConn)).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Prepare is where the activity sets checks and titles from the service's settings, so a
        // menu that only went through create would show stale state.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Selects an item of the menu as the window does on the user's tap. */
    void select(Menu menu, int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        // Delivers the toasts and other work that the selection posted.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the menu and selects an item of it. */
    void select(int id) {
        select(menu(), id);
    }

    /** The title and text of the service's notification, or null while there is none. */
    String notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 13931 is the id the service posts under, as FileServiceTest checks.
        Notification notification = shadowOf(manager).getNotification(13931);
        if (notification == null) {
            return null;
        }
        // For example "Open connections: 1 / Listening sockets: 2".
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * The service's loop ends only when its thread is interrupted; the thread's looper, quit, then
     * ends the thread.
     */
    void stop() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // IntentService names its worker thread "IntentService[" plus the service's name; if
            // no such thread exists, nothing happens, so stop() may be called twice.
            if (thread.getName().equals("IntentService[FileService]")) {
                ((HandlerThread) thread).quit();
                // The interrupt is repeated every 100 ms until the thread ends, since one
                // interrupt may come before the loop reaches a point that sees it.
                while (thread.isAlive()) {
                    thread.interrupt();
                    thread.join(100);
                }
            }
        }
    }

    /** Installs a package with an icon of its own, and gives the icon. */
    static Drawable install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        // A drawable of its own, so tests can tell it apart from the default icon by identity.
        Drawable icon = new ColorDrawable(0xFF00AA00);
        shadowOf(pm).setUnbadgedApplicationIcon(packageName, icon);
        return icon;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
