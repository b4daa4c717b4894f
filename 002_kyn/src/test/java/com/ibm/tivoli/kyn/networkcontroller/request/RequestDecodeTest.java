/*
 * Encodes tag/value pairs with DataOutputStream in the layout buildData reads: an int count, then
 * for each value an int tag, a kind byte and either a long or a writeUTF string. It checks that
 * ping and poll requests built from such streams return each value through its getter. It also
 * checks that a broken stream raises IOException.
 */
package com.ibm.tivoli.kyn.networkcontroller.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNEncodedDataInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

/** J18: ping and poll requests decoded from the encoded stream. */
public class RequestDecodeTest {
    /** Writes tag/value pairs: a count, then tag, kind and a long or a writeUTF string. */
    static KYNEncodedDataInputStream encode(int count, Object... tagsAndValues) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is written as given rather than taken from the pairs, so a stream can claim
        // more values than follow.
        out.writeInt(count);
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            // Each even position must hold an Integer tag; the cast unboxes it.
            out.writeInt((Integer) tagsAndValues[i]);
            Object value = tagsAndValues[i + 1];
            if (value instanceof String) {
                out.writeByte(KYNEncodedDataInputStream.STRING_VALUE);
                out.writeUTF((String) value);
            } else if (value instanceof Long) {
                out.writeByte(KYNEncodedDataInputStream.NUMERIC_VALUE);
                out.writeLong((Long) value);
            } else {
                // Any other value type writes kind 9 with no payload, which buildData rejects as
                // an unknown kind.
                out.writeByte(9);
            }
        }
        return new KYNEncodedDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void pingDecodesToItsGetters() throws Exception {
        // Ten pairs match the count of 10; the assertions tie tags to getters, such as 3 to the
        // port number and 4 to the process id.
        KYNPingRequest ping = (KYNPingRequest) KYNPingRequest.build(encode(10, 3, 9080L, 4, 4711L, 22, 17L,
                655, "-Xmx512m", 657, "/etc/httpd.conf", 26, "WASSRV1", 29, "BE0F1A2B", 25, 7L,
                27, (long) KYNPingRequest.MVS_WAS5_MODE, 850, "cell/node/server1"));
        // Joining the getters into one string checks five numeric values in one comparison.
        assertEquals("9080 4711 17 7 4", ping.getPortNumber() + " " + ping.getProcessId() + " " + ping.getASID()
                + " " + ping.getWABuildLevel() + " " + ping.getServerMode());
        assertEquals("-Xmx512m /etc/httpd.conf WASSRV1 BE0F1A2B cell/node/server1",
                ping.getPlatformSpecificStartupParms() + " " + ping.getHttpdConfParms() + " "
                        + ping.getAddressSpaceName() + " " + ping.getAddressSpaceStartSTCK() + " "
                        + ping.getServerIdentity());
    }

    @Test
    public void pollDecodesToItsGetters() throws Exception {
        // The encoder writes the type as a numeric value only if Heap | GC yields a long, because
        // an Integer would take the unknown-kind branch.
        KYNPollRequest poll = (KYNPollRequest) KYNPollRequest.build(encode(4, 1, KYNPollRequest.Heap | KYNPollRequest.GC,
                2, 42L, 1005, 0x100000001L, 10, "java.lang.String"));
        assertEquals(KYNPollRequest.Heap | KYNPollRequest.GC, poll.getType());
        assertEquals(42, poll.getThreadId());
        // 0x100000001L has a bit set above the low 32 bits, so the object key must keep the full
        // long.
        assertEquals(0x100000001L, poll.getObjectKey());
        assertEquals("java.lang.String", poll.getClassName());
    }

    /** An unknown kind, and a stream that ends before its count of values, fail the decode. */
    @Test
    public void brokenStreamFailsTheDecode() throws Exception {
        // The first stream has a Boolean value and so gets kind 9; the second claims two values
        // but holds one, so reading runs past its end.
        KYNEncodedDataInputStream[] broken = {encode(1, 1, Boolean.TRUE), encode(2, 1, 5L)};
        for (int i = 0; i < broken.length; i++) {
            try {
                KYNPollRequest.build(broken[i]);
                fail("stream " + i);
            } catch (IOException expected) {
                // the stream is broken
            }
        }
    }
}
