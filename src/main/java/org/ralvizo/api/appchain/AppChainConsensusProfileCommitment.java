/*
 * Names the state key that holds the consensus profile and reads its value, decimal UTF-8 text, as
 * the profile's maximum message size in bytes.
 */
package org.ralvizo.api.appchain;

import java.nio.charset.StandardCharsets;

public record AppChainConsensusProfileCommitment(long maxMessageBytes) {

    public static byte[] markerKey() {
        return "appchain/consensus-profile".getBytes(StandardCharsets.UTF_8);
    }

    public static AppChainConsensusProfileCommitment decode(byte[] bytes) {
        return new AppChainConsensusProfileCommitment(Long.parseLong(new String(bytes, StandardCharsets.UTF_8)));
    }
}
