/*
 * Plain value records for the decoded topic config, one topic entry, and the resolved outcome for
 * a topic.
 */
package org.ralvizo.api.appchain.topics;

public final class TopicWire {

    private TopicWire() {
    }

    public record Config(long maxMessageBytes) {
    }

    public record EntryRecord(String name, boolean open) {
    }

    public record EffectiveOutcome(String topic, boolean open, long maxMessageBytes) {
    }
}
