/*
 * Checks how CustomListViewAdapter draws a single RowItem. The draw helper replaces the only entry
 * of items and asks the adapter for position 0, optionally handing it a row to reuse. One test
 * switches a single reused row between the closed state and each other state, so a colour left
 * over from the previous state would fail. The other test checks that a row falls back to the
 * platform's default app icon unless its uid maps to exactly one package.
 */
package net.obvotra.connectionlistlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomListViewAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<RowItem> items = new ArrayList<RowItem>();
    /**
     * The tests change items after the adapter is built and expect the next getView to draw the
     * new entry.
     */
    private final CustomListViewAdapter adapter = new CustomListViewAdapter(app, R.layout.list_conn, items);
    private final FrameLayout parent = new FrameLayout(app);

    /**
     * A null recycled view makes the adapter build a fresh row; passing an earlier row checks that
     * every colour is set again when a row is reused.
     */
    private View draw(String state, String uid, View recycled) {
        items.clear();
        items.add(new RowItem("status", "daten", "app", state, uid));
        return adapter.getView(0, recycled, parent);
    }

    /**
     * The background is read from the listElement view's ColorDrawable, and all three text views
     * must share the same text colour.
     */
    private static void assertColours(View row, int text, int background) {
        assertEquals(background, ((ColorDrawable) row.findViewById(R.id.listElement).getBackground()).getColor());
        for (int id : new int[] {R.id.ipstatus, R.id.ipdaten, R.id.ipapp}) {
            assertEquals(text, ((TextView) row.findViewById(id)).getCurrentTextColor());
        }
    }

    @Test
    public void eachStateSetsItsColoursOnARecycledRow() {
        // Starts closed ("FF", grey 0xFF999999 text on 0xFFF6F6F6) and returns to FF between each
        // other state, so every switch is checked in both directions.
        View row = draw("FF", "0", null);
        assertColours(row, 0xFF999999, 0xFFF6F6F6);
        assertColours(draw("06", "0", row), 0xFF000000, 0xFFDDDDDD);
        assertColours(draw("FF", "0", row), 0xFF999999, 0xFFF6F6F6);
        assertColours(draw("01", "0", row), 0xFF000000, 0xFFEEFFEE);
        assertColours(draw("FF", "0", row), 0xFF999999, 0xFFF6F6F6);
        assertColours(draw("0A", "0", row), 0xFF000000, 0xFFEEEEFF);
    }

    @Test
    public void aUidWithoutExactlyOnePackageShowsTheDefaultIcon() {
        // Each of the shared UID's packages has an icon of its own, and none of them is shown.
        AppHost.install("net.example.one");
        AppHost.install("net.example.two");
        // uid 10200 now has two packages, each with its own icon from install, so the adapter
        // cannot pick one of them.
        shadowOf(app.getPackageManager()).setPackagesForUid(10200, "net.example.one", "net.example.two");
        // Covers 10200 with two packages, 10201 with none, "0" and an empty uid, and each must
        // show the drawable made from sym_def_app_icon.
        for (String uid : new String[] {"10200", "10201", "0", ""}) {
            Drawable shown = ((ImageView) draw("01", uid, null).findViewById(R.id.ipicon)).getDrawable();
            // The uid is the assertion message, so a failure names the case that failed.
            assertEquals(uid, android.R.drawable.sym_def_app_icon, shadowOf(shown).getCreatedFromResId());
        }
    }
}
