/*
 * Holds a language's code, short code and native name, compared and hashed on all three.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;

import runtime.Checks;

public final class LangSpec {
    public final String code;
    public final String shortCode;
    public final String nativeName;

    public LangSpec(final String value, final String section, final String label) {
        this.code = value;
        this.shortCode = section;
        this.nativeName = label;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LangSpec)) {
            return false;
        }
        final LangSpec langSpec = (LangSpec) other;
        return Checks.areEqual(this.code, langSpec.code) && Checks.areEqual(this.shortCode, langSpec.shortCode) && Checks.areEqual(this.nativeName, langSpec.nativeName);
    }

    @Override
    public int hashCode() {
        // code and nativeName are dereferenced here, so both must be non-null before hashing; the
        // constructor does not check them. shortCode goes through the helper instead.
        return this.nativeName.hashCode() + SharedHelpers.hashStringStep(this.code.hashCode() * 31, 31, this.shortCode);
    }

    @Override
    public String toString() {
        return "LangSpec(code=" + this.code + ", shortCode=" + this.shortCode + ", nativeName=" + this.nativeName + ")";
    }
}
