package io.github.k7767c.adzen.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;

public class DnsPacketsTest {
    @Test
    public void blockedIpv4QueryIsAnsweredWithZeroAddress() throws Exception {
        byte[] query = query(0x1234, "Ads.Example.COM", 1);
        byte[] packet = ipv4(udp(40000, 53, query));
        DnsPackets.Question question = DnsPackets.read(packet, packet.length);
        assertEquals("ads.example.com", question.domain());
        assertArrayEquals(query, question.message());

        byte[] answer = DnsPackets.blocked(question);
        assertEquals(12 + 21 + 16, answer.length);
        assertArrayEquals(bytes(0x12, 0x34, 0x81, 0x80, 0, 1, 0, 1, 0, 0, 0, 0), Arrays.copyOf(answer, 12));
        assertArrayEquals(Arrays.copyOfRange(query, 12, 33), Arrays.copyOfRange(answer, 12, 33));
        assertArrayEquals(bytes(0xC0, 0x0C, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 0, 0, 0, 0), Arrays.copyOfRange(answer, 33, 49));

        byte[] reply = DnsPackets.reply(question, answer);
        assertEquals(20 + 8 + answer.length, reply.length);
        // Version/IHL, TOS, total length 77, id, DF, TTL, UDP, header checksum, 10.87.0.2 -> 10.87.0.1.
        assertArrayEquals(bytes(0x45, 0, 0, 77, 0, 0, 0x40, 0, 64, 17, 0x25, 0xF0, 10, 87, 0, 2, 10, 87, 0, 1),
                Arrays.copyOf(reply, 20));
        // Port 53 -> 40000, UDP length 57, checksum over the IPv4 pseudo header.
        assertArrayEquals(bytes(0, 53, 0x9C, 0x40, 0, 57, 0x56, 0x1E), Arrays.copyOfRange(reply, 20, 28));
        assertArrayEquals(answer, Arrays.copyOfRange(reply, 28, reply.length));
    }

    @Test
    public void allowedIpv6QueryRelaysTheUpstreamAnswer() throws Exception {
        byte[] query = query(0xBEEF, "example.org", 28);
        byte[] packet = ipv6(udp(5353, 53, query));
        DnsPackets.Question question = DnsPackets.read(packet, packet.length);
        assertEquals("example.org", question.domain());
        assertArrayEquals(query, question.message());

        byte[] upstream = response(query, 0xBEEF);
        assertTrue(DnsPackets.responseFor(question, upstream));
        byte[] reply = DnsPackets.reply(question, upstream);
        assertEquals(40 + 8 + upstream.length, reply.length);
        // Version 6, payload length 65, next header UDP, hop limit 64, fd87::2 -> fd87::1.
        assertArrayEquals(bytes(0x60, 0, 0, 0, 0, 65, 17, 64), Arrays.copyOf(reply, 8));
        assertArrayEquals(InetAddress.getByName("fd87::2").getAddress(), Arrays.copyOfRange(reply, 8, 24));
        assertArrayEquals(InetAddress.getByName("fd87::1").getAddress(), Arrays.copyOfRange(reply, 24, 40));
        // Port 53 -> 5353, UDP length 65, mandatory checksum over the IPv6 pseudo header.
        assertArrayEquals(bytes(0, 53, 0x14, 0xE9, 0, 65, 0xA2, 0x67), Arrays.copyOfRange(reply, 40, 48));
        assertArrayEquals(upstream, Arrays.copyOfRange(reply, 48, reply.length));

        // A blocked AAAA gets ::, any other type an empty answer.
        byte[] blocked = DnsPackets.blocked(question);
        assertEquals(1, blocked[7]);
        assertArrayEquals(new byte[16], Arrays.copyOfRange(blocked, blocked.length - 16, blocked.length));
        byte[] text = ipv6(udp(5353, 53, query(7, "example.org", 16)));
        byte[] empty = DnsPackets.blocked(DnsPackets.read(text, text.length));
        assertEquals(12 + 17, empty.length);
        assertEquals(0, empty[7]);
    }

    @Test
    public void responseForRefusesAnotherQuery() throws Exception {
        byte[] query = query(0xBEEF, "example.org", 28);
        byte[] packet = ipv4(udp(5353, 53, query));
        DnsPackets.Question question = DnsPackets.read(packet, packet.length);
        assertFalse(DnsPackets.responseFor(question, response(query, 0xBEEE)));
        assertFalse(DnsPackets.responseFor(question, query));
        assertFalse(DnsPackets.responseFor(question, response(query(0xBEEF, "example.net", 28), 0xBEEF)));
        assertFalse(DnsPackets.responseFor(question, Arrays.copyOf(response(query, 0xBEEF), 20)));
    }

    @Test
    public void malformedOrNonDnsPacketsGiveNull() throws Exception {
        byte[] query = query(1, "example.org", 1);
        byte[] good = ipv4(udp(40000, 53, query));
        assertNull(DnsPackets.read(good, good.length - 1));
        assertNull(DnsPackets.read(good, 10));
        byte[] tcp = good.clone();
        tcp[9] = 6;
        assertNull(DnsPackets.read(tcp, tcp.length));
        byte[] fragment = good.clone();
        fragment[6] = 0x20;
        assertNull(DnsPackets.read(fragment, fragment.length));
        byte[] web = ipv4(udp(40000, 80, query));
        assertNull(DnsPackets.read(web, web.length));
        byte[] answer = ipv6(udp(40000, 53, response(query, 1)));
        assertNull(DnsPackets.read(answer, answer.length));
        byte[] two = query.clone();
        two[5] = 2;
        byte[] twoQuestions = ipv6(udp(40000, 53, two));
        assertNull(DnsPackets.read(twoQuestions, twoQuestions.length));
        byte[] overrun = query.clone();
        overrun[12] = 40;
        byte[] longLabel = ipv4(udp(40000, 53, overrun));
        assertNull(DnsPackets.read(longLabel, longLabel.length));
        byte[] pointer = Arrays.copyOf(query, 18);
        pointer[12] = (byte) 0xC0;
        pointer[13] = 12;
        byte[] compressed = ipv4(udp(40000, 53, pointer));
        assertNull(DnsPackets.read(compressed, compressed.length));
    }

    private static byte[] query(int id, String name, int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes(id >> 8, id, 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0));
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes());
        }
        out.writeBytes(bytes(0, type >> 8, type, 0, 1));
        return out.toByteArray();
    }

    /** An upstream answer to the query: one AAAA record 2001:db8::1 with TTL 300. */
    private static byte[] response(byte[] query, int id) throws Exception {
        ByteBuffer out = ByteBuffer.allocate(query.length + 28).put(query);
        out.putShort(0, (short) id).putShort(2, (short) 0x8180).putShort(6, (short) 1);
        out.putShort((short) 0xC00C).putShort((short) 28).putShort((short) 1).putInt(300).putShort((short) 16)
                .put(InetAddress.getByName("2001:db8::1").getAddress());
        return out.array();
    }

    private static byte[] udp(int from, int to, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putShort((short) from).putShort((short) to)
                .putShort((short) (8 + payload.length)).putShort((short) 0).put(payload).array();
    }

    private static byte[] ipv4(byte[] udp) {
        return ByteBuffer.allocate(20 + udp.length).put((byte) 0x45).put((byte) 0).putShort((short) (20 + udp.length))
                .putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0)
                .put(bytes(10, 87, 0, 1, 10, 87, 0, 2)).put(udp).array();
    }

    private static byte[] ipv6(byte[] udp) throws Exception {
        return ByteBuffer.allocate(40 + udp.length).putInt(0x60000000).putShort((short) udp.length)
                .put((byte) 17).put((byte) 64).put(InetAddress.getByName("fd87::1").getAddress())
                .put(InetAddress.getByName("fd87::2").getAddress()).put(udp).array();
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int index = 0; index < values.length; index++) result[index] = (byte) values[index];
        return result;
    }
}
