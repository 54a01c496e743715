/*
 * Checks that IPState maps each hex TCP state code from the socket tables to its name, and that a
 * code outside the table gives "undefined".
 */
package net.obvotra.connectionlistlite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IPStateTest {

    @Test
    public void eachStateCodeHasItsNameAndAnUnknownOneIsUndefined() {
        // "0C" follows "0B" but is not a known code, so it takes the fallback name.
        String[][] names = {
            {"01", "ESTABLISHED"}, {"02", "SYN_SENT"}, {"03", "SYN_RECV"}, {"04", "FIN_WAIT1"},
            {"05", "FIN_WAIT2"}, {"06", "TIME_WAIT"}, {"07", "CLOSE"}, {"08", "CLOSE_WAIT"},
            {"09", "LAST_ACK"}, {"0A", "LISTEN"}, {"0B", "CLOSING"}, {"FF", "CLOSED"}, {"0C", "undefined"},
        };
        for (String[] name : names) {
            assertEquals(name[1], new IPState(name[0]).getStatus());
        }
    }
}
