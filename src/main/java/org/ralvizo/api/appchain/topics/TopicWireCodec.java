/*
 * Decodes the UTF-8 text stored under topic keys and hashes a resolved outcome into hex, so that
 * outcomes can be compared by digest.
 */
package org.ralvizo.api.appchain.topics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class TopicWireCodec {

    private TopicWireCodec() {
    }

    public static TopicWire.Config decodeConfig(byte[] bytes) {
        return new TopicWire.Config(Long.parseLong(new String(bytes, StandardCharsets.UTF_8)));
    }

    public static TopicWire.EntryRecord decodeEntryRecord(byte[] bytes) {
        // The -1 limit keeps trailing empty fields, so a name followed by a newline gives two
        // fields with an empty second one, while a bare name gives one field and is rejected.
        String[] fields = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
        if (fields.length != 2) {
            throw new IllegalArgumentException("entry record needs 2 fields");
        }
        // Boolean.parseBoolean yields true only for the text true, in any case; any other text
        // reads as false.
        return new TopicWire.EntryRecord(fields[0], Boolean.parseBoolean(fields[1]));
    }

    public static String outcomeDigest(TopicWire.EffectiveOutcome outcome) {
        // The fields are joined with newlines, e.g. orders, true, 65536 on three lines, and
        // SHA-256 of that text is returned as 64 lowercase hex characters.
        String wire = outcome.topic() + "\n" + outcome.open() + "\n" + outcome.maxMessageBytes();
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(sha.digest(wire.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
