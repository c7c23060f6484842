/*
 * Computes a topic's effective policy from its decoded config, the profile's message cap, and the
 * entries keyed by name.
 */
package org.ralvizo.api.appchain.topics;

import java.util.Map;

public final class TopicPolicyResolver {

    private TopicPolicyResolver() {
    }

    public static TopicWire.EffectiveOutcome resolve(String topic, TopicWire.Config config, long maxMessageBytes,
            Map<String, TopicWire.EntryRecord> entries) {
        // The cap is the smaller of the two limits, or the profile limit alone when there is no
        // config, e.g. 1048576 and 65536 give 65536.
        long cap = config == null ? maxMessageBytes : Math.min(maxMessageBytes, config.maxMessageBytes());
        // The most specific name that has an entry decides openness; with no entry at all, the
        // topic is closed.
        for (String name : TopicNames.applicableNames(topic)) {
            TopicWire.EntryRecord entry = entries.get(name);
            if (entry != null) {
                return new TopicWire.EffectiveOutcome(topic, entry.open(), cap);
            }
        }
        return new TopicWire.EffectiveOutcome(topic, false, cap);
    }
}
