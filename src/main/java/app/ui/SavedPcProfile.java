/*
 * An immutable record of a saved PC connection: an id, a display name, three URL strings, a token,
 * an E2EE key string and a last-seen time in milliseconds. Equality and hashing cover all eight
 * fields.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;

import runtime.Checks;

public final class SavedPcProfile {
    public final String pcId;
    public final String name;
    public final String lanUrl;
    public final String tsUrl;
    public final String extUrl;
    public final String token;
    public final String e2eeKey;
    public final long lastSeenMs;

    /**
     * Every string except name must pass the non-null check, so name is the only field that may be
     * null. The key is stored as the given text and is not decoded or validated here.
     */
    public SavedPcProfile(final String pcId, final String name, final String lanUrl, final String tsUrl, final String extUrl, final String token, final String e2eeKeyB64, final long lastSeenMs) {
        Checks.checkNotNullParameter("pcId", pcId);
        Checks.checkNotNullParameter("lanUrl", lanUrl);
        Checks.checkNotNullParameter("tsUrl", tsUrl);
        Checks.checkNotNullParameter("extUrl", extUrl);
        Checks.checkNotNullParameter("token", token);
        Checks.checkNotNullParameter("e2eeKeyB64", e2eeKeyB64);
        this.pcId = pcId;
        this.name = name;
        this.lanUrl = lanUrl;
        this.tsUrl = tsUrl;
        this.extUrl = extUrl;
        this.token = token;
        this.e2eeKey = e2eeKeyB64;
        this.lastSeenMs = lastSeenMs;
    }

    @Override
    public String toString() {
        return "SavedPcProfile(pcId=" + this.pcId + ", name=" + this.name + ", lanUrl=" + this.lanUrl + ", tsUrl=" + this.tsUrl + ", extUrl=" + this.extUrl + ", token=" + this.token + ", e2eeKeyB64=" + this.e2eeKey + ", lastSeenMs=" + this.lastSeenMs + ")";
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SavedPcProfile)) {
            return false;
        }
        final SavedPcProfile savedPcProfile = (SavedPcProfile) obj;
        // lastSeenMs is part of equality, so two profiles with the same pcId and URLs still differ
        // once their last-seen times differ.
        return Checks.areEqual(this.pcId, savedPcProfile.pcId) && Checks.areEqual(this.name, savedPcProfile.name) && Checks.areEqual(this.lanUrl, savedPcProfile.lanUrl) && Checks.areEqual(this.tsUrl, savedPcProfile.tsUrl) && Checks.areEqual(this.extUrl, savedPcProfile.extUrl) && Checks.areEqual(this.token, savedPcProfile.token) && Checks.areEqual(this.e2eeKey, savedPcProfile.e2eeKey) && this.lastSeenMs == savedPcProfile.lastSeenMs;
    }

    @Override
    public int hashCode() {
        // Chains the string fields from pcId to e2eeKey in the order equals uses, with multiplier
        // 31, then adds the hash of lastSeenMs. pcId is dereferenced directly, while name may be
        // null at this point.
        final int d = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(this.pcId.hashCode() * 31, 31, this.name), 31, this.lanUrl), 31, this.tsUrl), 31, this.extUrl), 31, this.token), 31, this.e2eeKey);
        return Long.hashCode(this.lastSeenMs) + d;
    }
}
