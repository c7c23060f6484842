package org.ralvizo.appchain.proof;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Sparse Merkle proofs of one key. With H the profile's digest of n bytes, the key's path is the bits of H(key),
 * most significant first; the leaf is H(key || value) when present, n zero bytes when absent; the proof wire is the
 * 8n siblings of n bytes along the path, root first.
 */
public final class AppChainProofVerifier {

    public enum Presence { PRESENT, ABSENT }

    private AppChainProofVerifier() {
    }

    /**
     * An unknown profile name or a wire of the wrong length gives false rather than an exception.
     */
    public static boolean verify(String profile, Presence presence, byte[] root, byte[] key, byte[] value,
            byte[] proofWire) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(profile);
        } catch (NoSuchAlgorithmException unknown) {
            return false;
        }
        int n = digest.getDigestLength();
        // The wire holds 8n siblings of n bytes each; for SHA-256, n is 32, so it must be 8192
        // bytes.
        if (proofWire.length != 8 * n * n) {
            return false;
        }
        byte[] path = digest.digest(key);
        byte[] node = new byte[n];
        if (presence == Presence.PRESENT) {
            // digest() resets the MessageDigest, so an update followed by a digest hashes the
            // concatenation, here key then value.
            digest.update(key);
            node = digest.digest(value);
        }
        // Climbs from the deepest sibling, index 8n-1, up to the one next to the root. Bit i of
        // the path picks the side: i = 9 reads bit 6 of byte 1, and a 1 places the current node on
        // the right.
        for (int i = 8 * n - 1; i >= 0; i--) {
            byte[] sibling = Arrays.copyOfRange(proofWire, i * n, (i + 1) * n);
            boolean right = (path[i / 8] >> (7 - i % 8) & 1) == 1;
            digest.update(right ? sibling : node);
            node = digest.digest(right ? node : sibling);
        }
        return Arrays.equals(node, root);
    }
}
