/*
 * Encodes private chat control packets as big-endian byte arrays made of a four-byte ASCII tag, a
 * version byte, then int fields or a UTF-8 text body. Invite, accept and leave share one fixed
 * 17-byte layout.
 */
package com.cytelin.loader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class PrivateChatProtocol {
    static byte[] invite(final int from, final int target, final int channel) { return packet("VCIV", from, target, channel); }
    /**
     * The unused third field is 0 so accept keeps the 17-byte layout.
     */
    static byte[] accept(final int player, final int channel) { return packet("VCIA", player, channel, 0); }
    static byte[] leave(final int from, final int target, final int channel) { return packet("VCLV", from, target, channel); }

    static byte[] message(final int from, final int target, final String text) {
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // 13 bytes cover tag, version and two ints, so "hi" gives a 15-byte packet; the text
        // length is not encoded, so the body runs to the end.
        final ByteBuffer packet = header("VCMS", 13 + body.length);
        return packet.putInt(from).putInt(target).put(body).array();
    }

    private static byte[] packet(final String magic, final int first,
                                 final int second, final int third) {
        // 4 + 1 + three 4-byte ints = 17 bytes.
        return header(magic, 17).putInt(first).putInt(second).putInt(third).array();
    }

    // Four-byte magic followed by protocol version 1.
    private static ByteBuffer header(final String magic, final int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN)
                .put(magic.getBytes(StandardCharsets.US_ASCII)).put((byte) 1);
    }
}
