/*
 * Checks, as plain JUnit with no Android runtime, how IPKlasse turns the hex address and port
 * fields of the kernel's socket tables into text, and how it names wildcard addresses without a
 * lookup.
 */
package net.obvotra.connectionlistlite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IPKlasseTest {

    private static String ip(String hex, boolean ipv6) {
        // The port is fixed at "0000" because these cases only check the address.
        return new IPKlasse(hex, "0000", ipv6).getIp();
    }

    @Test
    public void ipv4IsReadInReverseByteOrderAndPortsInDecimal() {
        IPKlasse address = new IPKlasse("0102A8C0", "01BB", false);
        assertEquals("192.168.2.1", address.getIp());
        assertEquals("443", address.getPort());
    }

    @Test
    public void ipv6ShowsItsShortFormsGroupsAndMappedIpv4() {
        assertEquals("::", ip("00000000000000000000000000000000", true));
        // The kernel writes each 32-bit word of the address in little-endian order.
        assertEquals("::1", ip("00000000000000000000000001000000", true));
        // The words B80D0120, 01000000, CDAB0000 and 0100A8C0 become 20010DB8, 00000001, 0000ABCD
        // and C0A80001, and the last word is shown dotted.
        assertEquals("2001:0db8:0:0001:0:abcd:192.168.0.1", ip("B80D012001000000CDAB00000100A8C0", true));
        assertEquals("127.0.0.1", ip("0000000000000000FFFF00000100007F", true));
    }

    @Test
    public void wildcardAddressesNeedNoLookup() {
        assertEquals("*", new IPKlasse("0.0.0.0").getHostName());
        assertEquals("[::]", new IPKlasse("::").getHostName());
    }
}
