/*
 * Tests topic policy proofs against a small SHA-256 sparse Merkle tree built over a text state
 * with the same layout AppChainProofVerifier checks. The expected outcomes follow the resolver's
 * rules, and a wrong root or a bad entry gives no outcome.
 */
package org.ralvizo.appchain.proof;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;
import org.ralvizo.api.appchain.topics.TopicPolicyProof;
import org.ralvizo.api.appchain.topics.TopicWire;
import org.ralvizo.api.appchain.topics.TopicWireCodec;

public class TopicPolicyProofVerifierTest {

    /**
     * orders is open and orders.eu is closed; the config cap of 65536 is below the profile's
     * 1048576.
     */
    private static final Map<String, String> STATE = Map.of("appchain/consensus-profile", "1048576",
            "topics/config", "65536", "topics/entry/orders", "orders\ntrue",
            "topics/entry/orders.eu", "orders.eu\nfalse");

    @Test
    public void verifyResolvesTheOutcome() throws Exception {
        // orders.us has no entry of its own, so orders opens it, while orders.eu closes
        // orders.eu.fr before orders is reached.
        assertEquals(outcome("orders.us", true, 65536), verify(STATE, "orders.us"));
        assertEquals(outcome("orders.eu.fr", false, 65536), verify(STATE, "orders.eu.fr"));
        Map<String, String> state = new HashMap<>(STATE);
        state.remove("topics/config");
        // Without a config, the profile cap of 1048576 applies, and audit, which has no entry, is
        // closed.
        assertEquals(outcome("audit", false, 1048576), verify(state, "audit"));
    }

    @Test
    public void verifyDigestMatchesOnlyTheOutcome() throws Exception {
        TopicPolicyProof proof = proof(STATE, "orders");
        assertTrue(TopicPolicyProofVerifier.verifyDigest(proof, proof.parentRoot(),
                TopicWireCodec.outcomeDigest(outcome("orders", true, 65536).get())));
        // Changing only the open flag must change the digest enough to fail.
        assertFalse(TopicPolicyProofVerifier.verifyDigest(proof, proof.parentRoot(),
                TopicWireCodec.outcomeDigest(outcome("orders", false, 65536).get())));
    }

    @Test
    public void verifyRejectsAnotherRootAndMalformedEntries() throws Exception {
        // The root of an empty state, paired with proofs built from STATE, must not verify.
        byte[] root = proof(Map.of(), "orders").parentRoot();
        TopicPolicyProof proof = new TopicPolicyProof("orders", root, "SHA-256", proof(STATE, "orders").proofs());
        assertEquals(Optional.empty(), TopicPolicyProofVerifier.verify(proof, root));
        Map<String, String> state = new HashMap<>(STATE);
        // The stored name differs from the key's name here, and then a one-field record fails
        // decoding.
        state.put("topics/entry/orders", "audit\ntrue");
        assertEquals(Optional.empty(), verify(state, "orders"));
        state.put("topics/entry/orders", "orders");
        assertEquals(Optional.empty(), verify(state, "orders"));
    }

    private static Optional<TopicWire.EffectiveOutcome> outcome(String topic, boolean open, long maxMessageBytes) {
        return Optional.of(new TopicWire.EffectiveOutcome(topic, open, maxMessageBytes));
    }

    private static Optional<TopicWire.EffectiveOutcome> verify(Map<String, String> state, String topic)
            throws Exception {
        TopicPolicyProof proof = proof(state, topic);
        return TopicPolicyProofVerifier.verify(proof, proof.parentRoot());
    }

    /** The app-chain node's part: proofs in a SHA-256 sparse Merkle tree of the state, keys and values as text. */
    static TopicPolicyProof proof(Map<String, String> state, String topic) throws Exception {
        List<TopicPolicyProof.KeyProof> proofs = new ArrayList<>();
        for (byte[] key : TopicPolicyProof.requiredKeys(topic)) {
            String name = new String(key, UTF_8), path = path(name);
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            // Sibling i is the subtree whose prefix is the path's first i bits with bit i flipped,
            // so index 0 sits next to the root.
            for (int i = 0; i < 256; i++) {
                wire.write(node(state, path.substring(0, i) + (path.charAt(i) == '0' ? "1" : "0")));
            }
            String value = state.get(name);
            proofs.add(new TopicPolicyProof.KeyProof(key, value == null ? "ABSENT" : "PRESENT",
                    value == null ? null : value.getBytes(UTF_8), wire.toByteArray()));
        }
        return new TopicPolicyProof(topic, node(state, ""), "SHA-256", proofs);
    }

    /** The subtree of the keys whose paths begin with prefix, a string of bits. */
    private static byte[] node(Map<String, String> state, String prefix) throws Exception {
        Map<String, String> under = new HashMap<>();
        String leaf = null;
        for (String key : state.keySet()) {
            if (path(key).startsWith(prefix)) {
                under.put(key, state.get(key));
                leaf = key + state.get(key);
            }
        }
        // At depth 256 the node is a leaf: 32 zero bytes when empty, otherwise SHA-256 of the key
        // text followed by the value text.
        if (prefix.length() == 256) {
            return leaf == null ? new byte[32] : sha(leaf.getBytes(UTF_8));
        }
        byte[] left = node(under, prefix + "0");
        // Both children of an empty subtree are equal, so the left one is reused, and an empty
        // branch costs one call per level.
        return sha(left, under.isEmpty() ? left : node(under, prefix + "1"));
    }

    private static String path(String key) throws Exception {
        // setBit(256) puts a 1 above the 256 digest bits so that toString(2) keeps leading zeros;
        // dropping that first character leaves exactly 256 bits.
        return new BigInteger(1, sha(key.getBytes(UTF_8))).setBit(256).toString(2).substring(1);
    }

    private static byte[] sha(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }
}
