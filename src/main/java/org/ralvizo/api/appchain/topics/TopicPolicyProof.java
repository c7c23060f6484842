/*
 * Bundles what proves one topic's policy: the parent root to check against, the digest profile,
 * and one key proof per required key.
 */
package org.ralvizo.api.appchain.topics;

import java.util.ArrayList;
import java.util.List;

import org.ralvizo.api.appchain.AppChainConsensusProfileCommitment;

public record TopicPolicyProof(String topic, byte[] parentRoot, String profile, List<KeyProof> proofs) {

    public record KeyProof(byte[] key, String presence, byte[] value, byte[] proofWire) {

        public boolean present() {
            return "PRESENT".equals(presence);
        }
    }

    /**
     * For orders.eu the list is the profile marker, topics/config, topics/entry/orders.eu, then
     * topics/entry/orders, so parents follow the topic itself.
     */
    public static List<byte[]> requiredKeys(String topic) {
        List<byte[]> keys = new ArrayList<>();
        keys.add(AppChainConsensusProfileCommitment.markerKey());
        keys.add(TopicKeys.config());
        for (String name : TopicNames.applicableNames(topic)) {
            keys.add(TopicKeys.entry(name));
        }
        return keys;
    }
}
