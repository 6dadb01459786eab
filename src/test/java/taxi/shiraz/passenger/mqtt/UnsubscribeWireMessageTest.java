/*
 * Builds an unsubscribe body by hand: a two-byte big-endian message id followed by length-prefixed
 * topic names. It then checks that UnsubscribeWireMessage reads the id and names back. It also
 * checks that the message writes the same bytes behind the expected fixed header.
 */
package taxi.shiraz.passenger.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The unsubscribe wire message reads its topic names and writes them back. */
public class UnsubscribeWireMessageTest {

    /**
     * writeShort is big-endian and writeUTF puts a two-byte length before each name, which is the
     * framing this message parses.
     */
    private static byte[] packet(int msgId, String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(msgId);
        for (String name : names) {
            out.writeUTF(name);
        }
        return bytes.toByteArray();
    }

    @Test
    public void readsTheNamesAndWritesHeaderAndPayloadBack() throws Exception {
        byte[] data = packet(513, "passenger/7", "news");
        // The body is 2 + 13 + 6 = 21 bytes, below 128, so the remaining length fits in the single
        // byte that the header check expects.
        UnsubscribeWireMessage message = new UnsubscribeWireMessage((byte) 0, data);

        // 513 is 0x0201, so the variable header holds the bytes 2 and 1.
        assertEquals(513, message.getMessageId());
        assertTrue(message.toString().endsWith("names:[\"passenger/7\", \"news\"]"));
        assertArrayEquals(new byte[]{2, 1}, message.getVariableHeader());
        // Variable header plus payload must give back the input bytes exactly, so no name is
        // altered, dropped or reordered.
        assertArrayEquals(packet(513, "passenger/7", "news"), concat(message.getVariableHeader(), message.getPayload()));
        // fixed header (type 10 with the QoS 1 flags, then the remaining length), then the variable header
        assertArrayEquals(new byte[]{(byte) 0xA2, (byte) data.length, 2, 1}, message.getHeader());
    }

    @Test
    public void aDuplicateSetsTheFlagInTheMessageInfo() throws Exception {
        UnsubscribeWireMessage message = new UnsubscribeWireMessage((byte) 0, packet(1, "a"));
        message.setDuplicate(true);
        // 0xA2 with bit 0x08 set is 0xAA, so the duplicate flag shows in the first byte of the
        // fixed header.
        assertEquals((byte) 0xAA, message.getHeader()[0]);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
