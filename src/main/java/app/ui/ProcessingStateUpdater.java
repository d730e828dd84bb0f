/*
 * State reducer applied to the previous UI snapshot when an upload starts processing. It first
 * drops the pending upload whose localId equals excludeId, then picks the active conversation id,
 * preferring AppState.activeCid over the snapshot's value. When fileName and that id are both
 * non-empty and differ, the message list is left alone and, if replaceExisting is set, a
 * placeholder goes into draftTopic instead. Otherwise it looks for a message already tied to the
 * upload; when none is found and replaceExisting is set, it appends a placeholder. It then
 * publishes the resulting list to selectedTopic and returns a copy carrying a localized processing
 * status.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import collections.EmptyLists;
import collections.ListUtils;
import functions.FloatListener;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.LambdaBase;

/**
 * Drops the matching pending upload row and, when {@code replaceExisting}, adds a
 * placeholder message for the upload being processed.
 */
public final class ProcessingStateUpdater extends LambdaBase implements FloatListener {
    public final boolean isFile;
    public final String fileName;
    public final boolean isVideo;
    public final boolean isPublic;
    public final boolean isPinned;
    public final double scale;
    public final long timestamp;

    /**
     * The file-only values (tagKey, mediaType, timestamp, mimeType, tags) and the non-file values
     * (tagFilter, fileTags) never both reach a placeholder; isFile decides which set is copied.
     */
    public final String tagFilter;
    public final String videoId;
    public final String tagKey;
    public final String mediaType;
    public final String mimeType;
    public final String label;
    public final String description;
    public final String author;
    public final String source;

    public final int itemId;
    public final int sortOrder;

    public final boolean replaceExisting;
    public final ArrayList<String> tags;
    public final ArrayList<String> fileTags;
    public final String excludeId;
    /**
     * Written, never read, by invoke: draftTopic gets a placeholder in the mismatching-id branch,
     * and selectedTopic gets the message list in the other branch.
     */
    public final BitmapHolder draftTopic;
    public final BitmapHolder selectedTopic;

    public ProcessingStateUpdater(
            String fileName, boolean replaceExisting, int itemId, boolean isFile, String tagFilter,
            ArrayList<String> fileTags, boolean isVideo, String videoId, String tagKey, String mediaType,
            long timestamp, String mimeType, ArrayList<String> tags, double scale, String label,
            String description, boolean isPublic, int sortOrder, String author, String source,
            boolean isPinned, BitmapHolder selectedTopic, BitmapHolder draftTopic,
            String excludeId) {
        super();
        this.fileName = fileName;
        this.replaceExisting = replaceExisting;
        this.itemId = itemId;
        this.isFile = isFile;
        this.tagFilter = tagFilter;
        this.fileTags = fileTags;
        this.isVideo = isVideo;
        this.videoId = videoId;
        this.tagKey = tagKey;
        this.mediaType = mediaType;
        this.timestamp = timestamp;
        this.mimeType = mimeType;
        this.tags = tags;
        this.scale = scale;
        this.label = label;
        this.description = description;
        this.isPublic = isPublic;
        this.sortOrder = sortOrder;
        this.author = author;
        this.source = source;
        this.isPinned = isPinned;
        this.selectedTopic = selectedTopic;
        this.draftTopic = draftTopic;
        this.excludeId = excludeId;
    }

    @Override
    public final Object invoke(Object obj) {
        DaniUiSnapshot prev = (DaniUiSnapshot) obj;
        Checks.checkParam("prev", prev);
        Iterable<PendingMediaUpload> uploads = prev.pendingUploads;
        String excludeId = this.excludeId;
        // Uploads whose localId equals excludeId are dropped into nothing; all others are kept in
        // their original order in a new list.
        ArrayList kept = new ArrayList();
        for (Object item : uploads) {
            PendingMediaUpload pendingMediaUpload = (PendingMediaUpload) item;
            if (!Checks.equal(pendingMediaUpload.localId, excludeId)) {
                kept.add(item);
            }
        }
        String pcid = AppState.activeCid;
        // A non-empty AppState.activeCid takes priority over the snapshot's active id.
        String activeCid = pcid.length() == 0 ? prev.activeCid : pcid;
        // Example: fileName "c2" with active id "c1" takes this branch. If either value is empty,
        // control falls through to the message search below.
        if (this.fileName.length() != 0 && activeCid.length() != 0 && !Checks.equal(this.fileName, activeCid)) {
            if (this.replaceExisting) {
                // The draft placeholder uses itemId when it is positive and 1 otherwise; unlike
                // the appended placeholder below, no existing ids are scanned.
                this.draftTopic.value = new ChatMessage(
                        this.itemId > 0 ? this.itemId : 1, this.scale, this.label,
                        this.fileName, this.isFile ? "" : this.tagFilter,
                        this.isFile ? (List<String>) EmptyLists.EMPTY : this.fileTags,
                        this.isVideo ? this.videoId : "",
                        this.isFile ? this.tagKey : "",
                        this.isFile ? this.mediaType : "",
                        this.isFile ? this.timestamp : 0L,
                        this.isFile ? this.mimeType : "application/octet-stream",
                        this.isFile ? (List<String>) this.tags : EmptyLists.EMPTY,
                        this.description, this.isPublic, this.sortOrder, this.author, this.source, this.isPinned, 262144);
            }
            // Only the filtered uploads are passed in this branch; no message list or status is
            // given, and selectedTopic is not touched.
            return DaniUiSnapshot.copy(prev, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, kept, null, -1, 6143);
        }
        List<ChatMessage> msgs = prev.messages;
        int match = this.itemId;
        boolean isFile = this.isFile;
        String tagKey = this.tagKey;
        boolean isVideo = this.isVideo;
        String videoId = this.videoId;
        String tagFilter = this.tagFilter;
        // Look for a message that already stands for this upload
        boolean found = false;
        // An empty message list skips the search, leaving found false.
        if (msgs == null || !msgs.isEmpty()) {
            Iterator it2 = msgs.iterator();
            search:
            while (it2.hasNext()) {
                ChatMessage chatMessage = (ChatMessage) it2.next();
                // Matching rules are tried for each message. A positive itemId is checked against
                // messageId. For files, a non-empty tagKey is checked against fileId or any
                // attachment id, and for videos a non-empty videoId is checked. For photos
                // (neither file nor video), a non-empty tagFilter is checked against imageId or
                // imageIds.
                if (match > 0 && chatMessage.messageId == match) {
                    found = true;
                    break;
                }
                if (isFile && tagKey.length() > 0) {
                    if (Checks.equal(chatMessage.fileId, tagKey)) {
                        found = true;
                        break;
                    }
                    for (Object file : chatMessage.files) {
                        if (Checks.equal(((FileAttachment) file).id, tagKey)) {
                            found = true;
                            // The label lets a match inside the attachment loop also leave the
                            // outer message loop.
                            break search;
                        }
                    }
                }
                if ((isVideo && videoId.length() > 0 && Checks.equal(chatMessage.videoId, videoId))
                        || (!isVideo && !isFile && tagFilter.length() > 0
                        && (Checks.equal(chatMessage.imageId, tagFilter) || chatMessage.imageIds.contains(tagFilter)))) {
                    found = true;
                    break;
                }
            }
        }
        List mergeWithProcessingPlaceholders;
        // An existing match, or replaceExisting being false, keeps prev.messages unchanged.
        if (found || !this.replaceExisting) {
            mergeWithProcessingPlaceholders = prev.messages;
        } else {
            int nextId = this.itemId;
            // Without a positive itemId, the next id is the largest messageId plus one: ids 3, 7
            // and 5 give 8, and an empty list gives 1.
            if (nextId <= 0) {
                Iterator it = prev.messages.iterator();
                Integer num;
                if (!it.hasNext()) {
                    num = null;
                } else {
                    num = ((ChatMessage) it.next()).messageId;
                    while (it.hasNext()) {
                        Integer nextVal = ((ChatMessage) it.next()).messageId;
                        if (num.compareTo(nextVal) < 0) {
                            num = nextVal;
                        }
                    }
                }
                nextId = (num != null ? num.intValue() : 0) + 1;
            }
            // For files, the placeholder keeps tagKey, mediaType, timestamp, mimeType and tags,
            // and blanks tagFilter and fileTags. For photos and videos it is the reverse, with
            // timestamp 0 and mimeType application/octet-stream. videoId is set only for videos.
            mergeWithProcessingPlaceholders = ListUtils.append(prev.messages, new ChatMessage(
                    nextId, this.scale, this.label, this.fileName,
                    this.isFile ? "" : this.tagFilter,
                    this.isFile ? (List<String>) EmptyLists.EMPTY : this.fileTags,
                    this.isVideo ? this.videoId : "",
                    this.isFile ? this.tagKey : "",
                    this.isFile ? this.mediaType : "",
                    this.isFile ? this.timestamp : 0L,
                    this.isFile ? this.mimeType : "application/octet-stream",
                    this.isFile ? (List<String>) this.tags : EmptyLists.EMPTY,
                    this.description, this.isPublic, this.sortOrder, this.author, this.source, this.isPinned, 262144));
        }
        // Published even when unchanged, so the holder always ends with the same list returned in
        // this snapshot.
        this.selectedTopic.value = mergeWithProcessingPlaceholders;
        String status;
        // File takes priority over video, and photo is the fallback; the English text is used when
        // Localizer has no app context.
        if (this.isFile) {
            List languages = Localizer.languages;
            Context appContext = Localizer.appContext;
            status = "Processing file...";
            if (appContext != null) {
                status = Localizer.localize(appContext, "\u0110ang x\u1eed l\u00fd t\u1ec7p...", "Processing file...");
            }
        } else if (this.isVideo) {
            List languages = Localizer.languages;
            Context appContext = Localizer.appContext;
            status = "Analyzing video...";
            if (appContext != null) {
                status = Localizer.localize(appContext, "\u0110ang ph\u00e2n t\u00edch video...", "Analyzing video...");
            }
        } else {
            List languages = Localizer.languages;
            Context appContext = Localizer.appContext;
            status = "Analyzing photo...";
            if (appContext != null) {
                status = Localizer.localize(appContext, "\u0110ang ph\u00e2n t\u00edch h\u00ecnh \u1ea3nh...", "Analyzing photo...");
            }
        }
        // The filtered uploads, the merged message list and the status are all passed together in
        // this one copy.
        return DaniUiSnapshot.copy(prev, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, status, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, kept, mergeWithProcessingPlaceholders, -1048577, 2047);
    }
}
