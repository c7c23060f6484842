package org.ralvizo.appchain.proof;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.ralvizo.api.appchain.AppChainConsensusProfileCommitment;
import org.ralvizo.api.appchain.topics.TopicKeys;
import org.ralvizo.api.appchain.topics.TopicNames;
import org.ralvizo.api.appchain.topics.TopicPolicyProof;
import org.ralvizo.api.appchain.topics.TopicPolicyResolver;
import org.ralvizo.api.appchain.topics.TopicWire;
import org.ralvizo.api.appchain.topics.TopicWireCodec;

/**
 * Offline verifier for a {@link TopicPolicyProof} against a trusted parent root.
 *
 * <p>Verification:
 * <ol>
 *   <li>every bundled key proof verifies under the trusted parent root via
 *       {@link AppChainProofVerifier}, and the bundle covers exactly the
 *       required keys;</li>
 *   <li>{@link TopicPolicyResolver#resolve} is re-run over the proven topic
 *       config, every present entry record, and the {@code maxMessageBytes}
 *       value from the consensus profile, yielding the effective outcome.</li>
 * </ol>
 */
public final class TopicPolicyProofVerifier {

    private TopicPolicyProofVerifier() {
    }

    /**
     * Verify the proof against the trusted parent root and return the
     * effective outcome it binds.
     *
     * @return the resolved effective outcome, or empty when the proof does
     * not verify against the trusted root
     */
    public static Optional<TopicWire.EffectiveOutcome> verify(TopicPolicyProof proof, byte[] trustedParentRoot) {
        // Content comparison: the proof must be built over the exact trusted root, not just any
        // root that verifies.
        if (proof == null || trustedParentRoot == null
                || !Arrays.equals(proof.parentRoot(), trustedParentRoot)
                || !TopicNames.isValidTopic(proof.topic())) {
            return Optional.empty();
        }
        // the proven set must be exactly the required keys -- no omission, no
        // duplicate path, no extra keys outside the bundle
        List<byte[]> required = TopicPolicyProof.requiredKeys(proof.topic());
        // A matching count, no duplicate keys and every required key found together mean the
        // bundle holds exactly the required set, with nothing extra.
        if (proof.proofs().size() != required.size()) {
            return Optional.empty();
        }
        Map<String, TopicPolicyProof.KeyProof> byKey = new HashMap<>();
        for (TopicPolicyProof.KeyProof keyProof : proof.proofs()) {
            AppChainProofVerifier.Presence presence;
            try {
                // Enum valueOf throws IllegalArgumentException for an unknown name.
                presence = AppChainProofVerifier.Presence.valueOf(keyProof.presence());
            } catch (IllegalArgumentException unknown) {
                // an unrecognized presence marker ends verification
                return Optional.empty();
            }
            if (!AppChainProofVerifier.verify(proof.profile(), presence, trustedParentRoot,
                    keyProof.key(), keyProof.value(), keyProof.proofWire())) {
                return Optional.empty();
            }
            // Byte arrays compare by identity, so the key's content string serves as map key; a
            // second proof for the same key ends verification.
            if (byKey.put(Arrays.toString(keyProof.key()), keyProof) != null) {
                return Optional.empty();
            }
        }
        for (byte[] key : required) {
            if (!byKey.containsKey(Arrays.toString(key))) {
                return Optional.empty();
            }
        }
        try {
            // the config and consensus profile come only from the proven
            // bundle; a missing consensus profile ends verification
            byte[] profile = present(byKey, AppChainConsensusProfileCommitment.markerKey());
            if (profile == null) {
                return Optional.empty();
            }
            long maxMessageBytes = AppChainConsensusProfileCommitment.decode(profile).maxMessageBytes();
            byte[] configBytes = present(byKey, TopicKeys.config());
            // A proven-absent config reaches the resolver as null rather than ending verification.
            TopicWire.Config config = configBytes == null ? null : TopicWireCodec.decodeConfig(configBytes);
            Map<String, TopicWire.EntryRecord> entries = new HashMap<>();
            for (String name : TopicNames.applicableNames(proof.topic())) {
                byte[] record = present(byKey, TopicKeys.entry(name));
                if (record != null) {
                    TopicWire.EntryRecord entry = TopicWireCodec.decodeEntryRecord(record);
                    // The decoded record must name the entry it was proven under, so a record
                    // cannot stand in for another name's key.
                    if (!entry.name().equals(name)) {
                        return Optional.empty();
                    }
                    entries.put(name, entry);
                }
            }
            return Optional.of(TopicPolicyResolver.resolve(proof.topic(), config, maxMessageBytes, entries));
        } catch (IllegalArgumentException malformed) {
            // malformed proven bytes are reported as non-verification
            return Optional.empty();
        }
    }

    /**
     * Verify the proof and compare the resolved outcome's digest with the
     * expected effective policy digest.
     */
    public static boolean verifyDigest(TopicPolicyProof proof, byte[] trustedParentRoot, String effectivePolicyDigest) {
        // A proof that does not verify yields false, never a digest comparison.
        return verify(proof, trustedParentRoot)
                .map(outcome -> TopicWireCodec.outcomeDigest(outcome).equals(effectivePolicyDigest))
                .orElse(false);
    }

    /**
     * Returns null both when the key is proven absent and when it is not in the bundle.
     */
    private static byte[] present(Map<String, TopicPolicyProof.KeyProof> byKey, byte[] key) {
        TopicPolicyProof.KeyProof proof = byKey.get(Arrays.toString(key));
        return proof != null && proof.present() ? proof.value() : null;
    }
}
