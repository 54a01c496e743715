package net.obvotra.connectionlistlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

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
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<FileService> serviceController = Robolectric.buildService(FileService.class, started).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
        serviceController.startCommand(0, 1);
        activity = controller.start().postCreate(null).resume().visible().get();
    }

    /** The list's rows as the adapter draws them. */
    List<View> rows() {
        ListView list = (ListView) activity.findViewById(R.id.listConn);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** Idles the main looper, where the service's broadcasts arrive, until a drawn row matches. */
    View waitForRow(Predicate<View> match) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            for (View row : rows()) {
                if (match.test(row)) {
                    return row;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such row within 30 s");
    }

    /** The title and text of the service's notification, or null while there is none. */
    String notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(13931);
        if (notification == null) {
            return null;
        }
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The service's loop ends only when its thread is interrupted. */
    void stop() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[FileService]")) {
                thread.interrupt();
                thread.join(10000);
            }
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
