/*
 * Builds the UTF-8 state keys for the topic config and for each topic entry; an entry key is the
 * entry prefix followed by the topic name.
 */
package org.ralvizo.api.appchain.topics;

import java.nio.charset.StandardCharsets;

public final class TopicKeys {

    private TopicKeys() {
    }

    public static byte[] config() {
        return "topics/config".getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] entry(String name) {
        return ("topics/entry/" + name).getBytes(StandardCharsets.UTF_8);
    }
}
