/*
 * Immutable value describing the orb animation (particle speed, drift scale, halo intensity), the
 * idle capsule hint, the empty-screen title and subtitle, a banner text and a patch sequence
 * number. Two instances are equal only when all eight fields match, and hashCode mixes the same
 * eight fields, so equal states always hash alike. Only four fields have getters; the rest are
 * read through the public final fields.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;
import runtime.Checks;

/** Value snapshot of orb and empty-screen UI state. */
public final class OrbState {
    public final int patchSeq;
    public final float particleSpeed;
    public final float particleDriftScale;
    public final float haloIntensity;
    public final String capsuleIdleHint;
    public final String emptyTitle;
    public final String emptySubtitle;
    public final String banner;

    public OrbState(int patchSeq, float particleSpeed, float particleDriftScale, float haloIntensity,
                  String capsuleIdleHint, String emptyTitle, String emptySubtitle, String banner) {
        // The four text values pass through Checks.checkParam before assignment. hashCode calls
        // banner.hashCode() directly, so it relies on banner being non-null.
        Checks.checkParam("capsuleIdleHint", capsuleIdleHint);
        Checks.checkParam("emptyTitle", emptyTitle);
        Checks.checkParam("emptySubtitle", emptySubtitle);
        Checks.checkParam("banner", banner);
        this.patchSeq = patchSeq;
        this.particleSpeed = particleSpeed;
        this.particleDriftScale = particleDriftScale;
        this.haloIntensity = haloIntensity;
        this.capsuleIdleHint = capsuleIdleHint;
        this.emptyTitle = emptyTitle;
        this.emptySubtitle = emptySubtitle;
        this.banner = banner;
    }

    public final String getCapsuleIdleHint() {
        return this.capsuleIdleHint;
    }

    public final float getHaloIntensity() {
        return this.haloIntensity;
    }

    public final float getParticleDriftScale() {
        return this.particleDriftScale;
    }

    public final float getParticleSpeed() {
        return this.particleSpeed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrbState)) {
            return false;
        }
        OrbState state = (OrbState) obj;
        if (this.patchSeq != state.patchSeq) {
            return false;
        }
        // Float.compare is used rather than ==, so NaN equals NaN and 0.0f stays distinct from
        // -0.0f, matching Float.hashCode below.
        if (Float.compare(this.particleSpeed, state.particleSpeed) != 0 || Float.compare(this.particleDriftScale, state.particleDriftScale) != 0 || Float.compare(this.haloIntensity, state.haloIntensity) != 0) {
            return false;
        }
        if (!Checks.equal(this.capsuleIdleHint, state.capsuleIdleHint)) {
            return false;
        }
        if (!Checks.equal(this.emptyTitle, state.emptyTitle)) {
            return false;
        }
        if (!Checks.equal(this.emptySubtitle, state.emptySubtitle)) {
            return false;
        }
        if (!Checks.equal(this.banner, state.banner)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // For patchSeq and the three floats, the running value is multiplied by 31 before each
        // addition. The three strings are then folded in through hashStringStep, and
        // banner.hashCode() is added last.
        return this.banner.hashCode() + SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((Float.hashCode(this.haloIntensity) + ((Float.hashCode(this.particleDriftScale) + ((Float.hashCode(this.particleSpeed) + (Integer.hashCode(this.patchSeq) * 31)) * 31)) * 31)) * 31, 31, this.capsuleIdleHint), 31, this.emptyTitle), 31, this.emptySubtitle);
    }

    @Override
    public final String toString() {
        return "State(patchSeq=" + this.patchSeq + ", particleSpeed=" + this.particleSpeed + ", particleDriftScale=" + this.particleDriftScale + ", haloIntensity=" + this.haloIntensity + ", capsuleIdleHint=" + this.capsuleIdleHint + ", emptyTitle=" + this.emptyTitle + ", emptySubtitle=" + this.emptySubtitle + ", banner=" + this.banner + ")";
    }
}
