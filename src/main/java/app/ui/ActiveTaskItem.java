/*
 * Holds one active task as six strings, with value equality, hashing and a readable string form.
 * The main constructor checks every field except kind for null before storing it. copy$default
 * builds a new item from an existing one, keeping id, kind and uploadLocalId and taking cid, text
 * and usually agentName from its arguments. The constructor that takes a mask replaces chosen
 * fields with empty strings before the null checks run.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;

import runtime.Checks;

public final class ActiveTaskItem {
    public final String text;
    public final String agentName;
    public final String kind;
    public final String id;
    public final String uploadLocalId;
    public final String cid;

    /**
     * All fields except kind must be non-null here; kind is stored as given, even if it is null.
     */
    public ActiveTaskItem(String id, String kind, String cid, String text, String uploadLocalId, String agentName) {
        Checks.checkNotNullParameter("id", id);
        Checks.checkNotNullParameter("cid", cid);
        Checks.checkNotNullParameter("text", text);
        Checks.checkNotNullParameter("uploadLocalId", uploadLocalId);
        Checks.checkNotNullParameter("agentName", agentName);
        this.id = id;
        this.kind = kind;
        this.cid = cid;
        this.text = text;
        this.uploadLocalId = uploadLocalId;
        this.agentName = agentName;
    }

    /**
     * id, kind and uploadLocalId always come from d, and cid and text always come from the
     * arguments. agentName comes from the argument unless bit 32 is set in mask; for example, mask
     * 32 with agentName "x" keeps d.agentName and ignores "x".
     */
    public static ActiveTaskItem copy$default(
            ActiveTaskItem d, String cid, String text, String agentName, int mask) {
        // 32 is the same bit as 0x20 in the masked constructor, so both give agentName its default
        // from the same flag.
        if ((mask & 32) != 0) {
            agentName = d.agentName;
        }
        String id = d.id;
        Checks.checkNotNullParameter("id", id);
        String kind = d.kind;
        // kind is null-checked on this path even though the main constructor accepts a null kind,
        // so copying an item whose kind is null throws here.
        Checks.checkNotNullParameter("kind", kind);
        Checks.checkNotNullParameter("cid", cid);
        Checks.checkNotNullParameter("text", text);
        String uploadLocalId = d.uploadLocalId;
        Checks.checkNotNullParameter("uploadLocalId", uploadLocalId);
        Checks.checkNotNullParameter("agentName", agentName);
        return new ActiveTaskItem(id, kind, cid, text, uploadLocalId, agentName);
    }

    /**
     * Compares the six fields in declaration order with Checks.areEqual and returns false at the
     * first field that differs.
     */
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ActiveTaskItem)) return false;
        ActiveTaskItem d = (ActiveTaskItem) obj;
        if (Checks.areEqual(this.id, d.id)) {
            if (Checks.areEqual(this.kind, d.kind)) {
                if (Checks.areEqual(this.cid, d.cid)) {
                    if (Checks.areEqual(this.text, d.text)) {
                        if (Checks.areEqual(this.uploadLocalId, d.uploadLocalId)) {
                            return Checks.areEqual(this.agentName, d.agentName);
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        // Starts from id's hash times 31, folds in kind, cid, text and uploadLocalId in turn
        // through SharedHelpers.hashStringStep with factor 31, then adds agentName's hash. id and
        // agentName are dereferenced directly, which relies on the constructor's null checks.
        return this.agentName.hashCode() + SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(this.id.hashCode() * 31, 31, this.kind), 31, this.cid), 31, this.text), 31, this.uploadLocalId);
    }

    public final String toString() {
        return "DaniActiveTaskItem(id=" + this.id + ", kind=" + this.kind + ", cid=" + this.cid + ", text=" + this.text + ", uploadLocalId=" + this.uploadLocalId + ", agentName=" + this.agentName + ")";
    }

    // Bits 0x10 and 0x20 of the mask default uploadLocalId and agentName to "".
    public ActiveTaskItem(String id, String kind, String cid, String text, String uploadLocalId, String agentName, int mask) {
        // Setting a bit also lets a null argument through: mask 0x10 with uploadLocalId null
        // stores "", so the main constructor's null check passes. With mask 0 both arguments are
        // passed on unchanged.
        this(id, kind, cid, text, (mask & 0x10) != 0 ? "" : uploadLocalId, (mask & 0x20) != 0 ? "" : agentName);
    }
}
