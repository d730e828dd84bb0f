/*
 * Holds one chat message as an immutable value: identity and timing, role and source, text, media
 * and file references, edit flags and reply context. The primary constructor null-checks the
 * string and list fields and stores them as given. A second constructor fills defaults for a new
 * user message under a bit mask, and copy derives an edited message from an existing one with
 * another mask. getFiles and getImageIds merge each list with its single-value fallback, so
 * readers see one list either way, while equals and hashCode cover every raw field.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;

import java.util.List;

import collections.EmptyList;
import math.MathUtils;
import runtime.Checks;
import text.StringChecks;
import common.ThemeColors;

/**
 * Immutable chat message.
 */
public final class ChatMessage {
    public final int messageId;
    public final double timestamp;
    public final String role;
    public final String source;
    public final String text;
    public final String cid;
    public final int ttsId;

    /**
     * Single-image fallback: getImageIds uses it only when imageIds is empty and this is
     * non-empty.
     */
    public final String imageId;
    /**
     * Stored as passed with no copy, so later changes to the caller's list show through here and
     * in getImageIds.
     */
    public final List imageIds;

    public final String videoId;

    /**
     * These four single-file fields are a fallback. getFiles turns them into one FileAttachment only
     * when files is empty and fileId is non-empty.
     */
    public final String fileId;
    public final String fileName;
    public final long fileSize;
    public final String fileMime;

    /**
     * Takes precedence over the single-file fields in getFiles; stored as passed, like imageIds.
     */
    public final List files;

    public final String originalText;
    public final boolean autoCorrected;
    public final boolean userEdited;
    public final String agentName;
    public final int replyToId;

    public final String replyToSender;
    public final String replyToText;
    public final boolean replyToIsIde;

    /**
     * The checked arguments must be non-null, because getFiles and getImageIds call isEmpty and
     * length on them without further checks.
     */
    public ChatMessage(int messageId, double timestamp, String role, String source, String text, String cid, int ttsId, String imageId, List imageIds, String videoId, String fileId, String fileName, long fileSize, String fileMime, List files, String originalText, boolean autoCorrected, boolean userEdited, String agentName, int replyToId, String replyToSender, String replyToText, boolean replyToIsIde) {
        Checks.checkNotNullParameter("text", text);
        Checks.checkNotNullParameter("cid", cid);
        Checks.checkNotNullParameter("imageId", imageId);
        Checks.checkNotNullParameter("imageIds", imageIds);
        Checks.checkNotNullParameter("videoId", videoId);
        Checks.checkNotNullParameter("fileId", fileId);
        Checks.checkNotNullParameter("fileName", fileName);
        Checks.checkNotNullParameter("fileMime", fileMime);
        Checks.checkNotNullParameter("files", files);
        Checks.checkNotNullParameter("originalText", originalText);
        Checks.checkNotNullParameter("agentName", agentName);
        Checks.checkNotNullParameter("replyToSender", replyToSender);
        Checks.checkNotNullParameter("replyToText", replyToText);
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.role = role;
        this.source = source;
        this.text = text;
        this.cid = cid;
        this.ttsId = ttsId;
        this.imageId = imageId;
        this.imageIds = imageIds;
        this.videoId = videoId;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileMime = fileMime;
        this.files = files;
        this.originalText = originalText;
        this.autoCorrected = autoCorrected;
        this.userEdited = userEdited;
        this.agentName = agentName;
        this.replyToId = replyToId;
        this.replyToSender = replyToSender;
        this.replyToText = replyToText;
        this.replyToIsIde = replyToIsIde;
    }

    /**
     * Precedence is files, then the single-file fields, then an empty list. For example, with
     * files empty, fileId "f1", fileName "  ", fileSize -5 and fileMime "", this returns one
     * FileAttachment("f1", "f1", 0, "application/octet-stream").
     */
    public final List getFiles() {
        List list;
        // A non-empty files list is returned as the same instance, not a copy.
        if (!this.files.isEmpty()) {
            list = this.files;
        } else if (this.fileId.length() <= 0) {
            list = EmptyList.INSTANCE;
        } else {
            String str = this.fileName;
            if (StringChecks.isBlank(str)) {
                str = this.fileId;
            }
            FileAttachment file = new FileAttachment(this.fileId, str, MathUtils.coerceAtLeast(this.fileSize, 0L), StringChecks.isBlank(this.fileMime) ? "application/octet-stream": this.fileMime);
            list = ThemeColors.listOf(file);
        }
        return list;
    }

    /**
     * Same precedence as getFiles: a non-empty imageIds wins, else a non-empty imageId becomes a
     * one-element list, else an empty list. For example, imageIds empty and imageId "img7" gives
     * ["img7"], while imageIds ["a","b"] is returned as is even if imageId is set.
     */
    public final List getImageIds() {
        List imgIds;
        if (!this.imageIds.isEmpty()) {
            imgIds = this.imageIds;
        } else if (this.imageId.length() > 0) {
            imgIds = ThemeColors.listOf(this.imageId);
        } else {
            imgIds = EmptyList.INSTANCE;
        }
        return imgIds;
    }

    public final String getRole() {
        return this.role;
    }

    public final int getTtsId() {
        return this.ttsId;
    }

    /**
     * Compares all 23 fields directly, with the fallback fields compared as stored, so two
     * messages whose getFiles results match can still be unequal if one uses files and the other
     * the single-file fields. Double.compare treats NaN timestamps as equal and 0.0 and -0.0 as
     * different.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatMessage)) {
            return false;
        }
        ChatMessage other = (ChatMessage) obj;
        return this.messageId == other.messageId && Double.compare(this.timestamp, other.timestamp) == 0 && Checks.areEqual(this.role, other.role) && Checks.areEqual(this.source, other.source) && Checks.areEqual(this.text, other.text) && Checks.areEqual(this.cid, other.cid) && this.ttsId == other.ttsId && Checks.areEqual(this.imageId, other.imageId) && Checks.areEqual(this.imageIds, other.imageIds) && Checks.areEqual(this.videoId, other.videoId) && Checks.areEqual(this.fileId, other.fileId) && Checks.areEqual(this.fileName, other.fileName) && this.fileSize == other.fileSize && Checks.areEqual(this.fileMime, other.fileMime) && Checks.areEqual(this.files, other.files) && Checks.areEqual(this.originalText, other.originalText) && this.autoCorrected == other.autoCorrected && this.userEdited == other.userEdited && Checks.areEqual(this.agentName, other.agentName) && this.replyToId == other.replyToId && Checks.areEqual(this.replyToSender, other.replyToSender) && Checks.areEqual(this.replyToText, other.replyToText) && this.replyToIsIde == other.replyToIsIde;
    }

    /**
     * Folds the same fields that equals compares, in declaration order, with multiplier 31 through
     * the helper steps; a field added to equals must also be added here.
     */
    public int hashCode() {
        int result = Integer.hashCode(this.messageId) * 31;
        result = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((Double.hashCode(this.timestamp) + result) * 31, 31, this.role), 31, this.source), 31, this.text), 31, this.cid);
        result = SharedHelpers.hashStringStep((Integer.hashCode(this.ttsId) + result) * 31, 31, this.imageId);
        result = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((this.imageIds.hashCode() + result) * 31, 31, this.videoId), 31, this.fileId), 31, this.fileName);
        result = SharedHelpers.hashStringStep((Long.hashCode(this.fileSize) + result) * 31, 31, this.fileMime);
        result = SharedHelpers.hashStringStep((this.files.hashCode() + result) * 31, 31, this.originalText);
        result = SharedHelpers.hashBooleanStep(this.autoCorrected, result, 31);
        result = SharedHelpers.hashStringStep(SharedHelpers.hashBooleanStep(this.userEdited, result, 31), 31, this.agentName);
        result = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((Integer.hashCode(this.replyToId) + result) * 31, 31, this.replyToSender), 31, this.replyToText);
        return Boolean.hashCode(this.replyToIsIde) + result;
    }

    /**
     * Prints every field, including the full message and reply text, so anything that logs a
     * message logs its contents.
     */
    public String toString() {
        return "DaniMessage(id=" + this.messageId + ", ts=" + this.timestamp + ", role=" + this.role + ", source=" + this.source + ", text=" + this.text + ", cid=" + this.cid + ", ttsId=" + this.ttsId + ", imageId=" + this.imageId + ", imageIds=" + this.imageIds + ", videoId=" + this.videoId + ", fileId=" + this.fileId + ", fileName=" + this.fileName + ", fileSize=" + this.fileSize + ", fileMime=" + this.fileMime + ", files=" + this.files + ", originalText=" + this.originalText + ", autoCorrected=" + this.autoCorrected + ", userEdited=" + this.userEdited + ", agentName=" + this.agentName + ", replyToId=" + this.replyToId + ", replyToSender=" + this.replyToSender + ", replyToText=" + this.replyToText + ", replyToIsIde=" + this.replyToIsIde + ")";
    }

    /**
     * Builds a modified copy: for each overridable field, a set mask bit keeps currentItem's value
     * and a clear bit takes the argument. A field's bit is 1 shifted by its position in the
     * primary constructor, e.g. text is parameter 4 so 16, cid is 5 so 32, replyToIsIde is 22 so
     * 4194304. To change only text, pass 8028192, the sum of every other listed bit. All other
     * fields always come from currentItem.
     */
    public static ChatMessage copy(ChatMessage currentItem, java.lang.String text, java.lang.String cid, java.lang.String originalText, boolean userEdited, int replyToId, java.lang.String replyToSender, java.lang.String replyToText, boolean replyToIsIde, int mask) {
        int messageId = currentItem.messageId;
        double timestamp = currentItem.timestamp;
        java.lang.String role = currentItem.role;
        java.lang.String source = currentItem.source;
        java.lang.String text2 = (mask & 16) != 0 ? currentItem.text : text;
        java.lang.String cid2 = (mask & 32) != 0 ? currentItem.cid : cid;
        int ttsId = currentItem.ttsId;
        java.lang.String imageId = currentItem.imageId;
        java.util.List imageIds = currentItem.imageIds;
        java.lang.String videoId = currentItem.videoId;
        java.lang.String fileId = currentItem.fileId;
        java.lang.String fileName = currentItem.fileName;
        long fileSize = currentItem.fileSize;
        java.lang.String fileMime = currentItem.fileMime;
        java.util.List files = currentItem.files;
        java.lang.String originalText2 = (mask & 32768) != 0 ? currentItem.originalText : originalText;
        // There is no autoCorrected argument, so it is always copied whatever the 65536 bit says.
        boolean autoCorrected = currentItem.autoCorrected;
        boolean userEdited2 = (131072 & mask) != 0 ? currentItem.userEdited : userEdited;
        java.lang.String agentName = currentItem.agentName;
        int replyToId2 = (524288 & mask) != 0 ? currentItem.replyToId : replyToId;
        java.lang.String replyToSender2 = (1048576 & mask) != 0 ? currentItem.replyToSender : replyToSender;
        java.lang.String replyToText2 = (2097152 & mask) != 0 ? currentItem.replyToText : replyToText;
        boolean replyToIsIde2 = (mask & 4194304) != 0 ? currentItem.replyToIsIde : replyToIsIde;
        // Checks run on the merged values, so a null argument fails only when its mask bit is
        // clear.
        Checks.checkNotNullParameter("role", role);
        Checks.checkNotNullParameter("source", source);
        Checks.checkNotNullParameter("text", text2);
        Checks.checkNotNullParameter("cid", cid2);
        Checks.checkNotNullParameter("imageId", imageId);
        Checks.checkNotNullParameter("imageIds", imageIds);
        Checks.checkNotNullParameter("videoId", videoId);
        Checks.checkNotNullParameter("fileId", fileId);
        Checks.checkNotNullParameter("fileName", fileName);
        Checks.checkNotNullParameter("fileMime", fileMime);
        Checks.checkNotNullParameter("files", files);
        Checks.checkNotNullParameter("originalText", originalText2);
        Checks.checkNotNullParameter("agentName", agentName);
        Checks.checkNotNullParameter("replyToSender", replyToSender2);
        Checks.checkNotNullParameter("replyToText", replyToText2);
        return new ChatMessage(messageId, timestamp, role, source, text2, cid2, ttsId, imageId, imageIds, videoId, fileId, fileName, fileSize, fileMime, files, originalText2, autoCorrected, userEdited2, agentName, replyToId2, replyToSender2, replyToText2, replyToIsIde2);
    }

    /**
     * Creates a new message with role "user", a fixed source string, ttsId 0, userEdited false and
     * an empty agentName. A set mask bit discards the argument for a default: bits 128 through
     * 65536 map to imageId, imageIds, videoId, fileId, fileName, fileSize, fileMime, files,
     * originalText and autoCorrected, giving "", an empty list, 0 or false. For example, mask 384
     * drops both image arguments. text, cid and the reply fields always come from the arguments;
     * as in copy, a set bit means the argument is ignored.
     */
    public ChatMessage(int messageId, double timestamp, java.lang.String text, java.lang.String cid, java.lang.String imageId, java.util.List imageIds, java.lang.String videoId, java.lang.String fileId, java.lang.String fileName, long fileSize, java.lang.String fileMime, java.util.List files, java.lang.String originalText, boolean autoCorrected, int replyToId, java.lang.String replyToSender, java.lang.String replyToText, boolean replyToIsIde, int mask) {
        this(messageId, timestamp, "user", "cysarel_app", text, cid, 0, (mask & 128) != 0 ? "" : imageId, (mask & 256) != 0 ? EmptyList.INSTANCE : imageIds, (mask & 512) != 0 ? "" : videoId, (mask & 1024) != 0 ? "" : fileId, (mask & 2048) != 0 ? "" : fileName, (mask & 4096) != 0 ? 0L : fileSize, (mask & 8192) != 0 ? "" : fileMime, (mask & 16384) != 0 ? EmptyList.INSTANCE : files, (mask & 32768) != 0 ? "" : originalText, (mask & 65536) != 0 ? false : autoCorrected, false, "", replyToId, replyToSender, replyToText, replyToIsIde);
    }
}
