package net.obvotra.connectionlistlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppHost host;

    @After
    public void stopService() throws InterruptedException {
        if (host != null) {
            host.stop();
        }
    }

    private View row(String daten) throws InterruptedException {
        return host.waitForRow(row -> AppHost.text(row, R.id.ipdaten).equals(daten));
    }

    private static void assertRow(View row, String state, String version, int background) {
        assertEquals(state, AppHost.text(row, R.id.ipstatus));
        assertTrue(AppHost.text(row, R.id.ipapp).matches(version + " / .+\n.+"));
        assertEquals(background, ((ColorDrawable) row.findViewById(R.id.listElement).getBackground()).getColor());
        assertEquals(0xFF000000, ((TextView) row.findViewById(R.id.ipstatus)).getCurrentTextColor());
    }

    @Test
    public void openingTheAppListsTheLoopbackSocketsOfThisMachine() throws Exception {
        try (Loopback loopback = new Loopback();
             ServerSocketChannel server6 = ServerSocketChannel.open(StandardProtocolFamily.INET6)) {
            server6.bind(new InetSocketAddress("127.0.0.1", 0));
            host = new AppHost();
            String listening = loopback.listening();
            String connecting = loopback.connecting();

            assertRow(row(listening + " \u2190 0.0.0.0:0"), "LISTEN", "IPv4", 0xFFEEEEFF);
            assertRow(row(connecting + " \u2192 " + listening), "ESTABLISHED", "IPv4", 0xFFEEFFEE);
            assertRow(row(listening + " \u2192 " + connecting), "ESTABLISHED", "IPv4", 0xFFEEFFEE);
            // An IPv6 socket bound to an IPv4 address shows the address in dotted form.
            String listening6 = "127.0.0.1:" + ((InetSocketAddress) server6.getLocalAddress()).getPort();
            assertRow(row(listening6 + " \u2190 :::0"), "LISTEN", "IPv6", 0xFFEEEEFF);
            assertEquals(View.GONE, host.activity.findViewById(R.id.progressBar1).getVisibility());
        }
    }
}
