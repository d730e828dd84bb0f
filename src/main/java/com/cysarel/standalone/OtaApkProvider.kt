/*
 * Serves two kinds of file from two directories through content URIs of the form <kind>/<name>.
 * chat_file URIs give read-only access to files in the chat media folder. capture URIs cover JPEGs
 * under cache/camera_captures and may be created empty when opened for writing. Both go through
 * resolveSafeFile, which accepts only a single plain file name and requires its canonical path to
 * stay inside the base folder. getType, openFile and query branch on the two URI checks, and
 * insert, delete and update change nothing.
 */
package com.cysarel.standalone

import text.StringChecks
import text.StringUtils
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import app.ui.ChatMediaCache
import app.ui.Localizer
import collections.ListUtils
import java.io.File
import java.util.Locale

class OtaApkProvider : ContentProvider() {

    companion object {
        private const val MIME_JPEG = "image/jpeg"

        private const val PATH_CHAT_FILE = "chat_file"

        private const val PATH_CAPTURE = "capture"

        const val AUTHORITY = "com.cysarel.standalone.fileprovider"
    }

    /**
     * Only exactly two segments match: capture/a.jpg passes, while capture and capture/a/b do not.
     */
    private fun isCaptureUri(uri: Uri): Boolean {
        val segments = uri.pathSegments ?: return false
        return segments.size == 2 && segments[0] == PATH_CAPTURE
    }

    private fun isChatFileUri(uri: Uri): Boolean {
        val segments = uri.pathSegments ?: return false
        return segments.size == 2 && segments[0] == PATH_CHAT_FILE
    }

    private fun resolveSafeFile(uri: Uri, createIfMissing: Boolean = false): File? {
        val ctx = getContext() ?: return null
        val segments = uri.pathSegments ?: return null
        // A URI without a second segment gives null here.
        val name = ListUtils.getOrNull(segments, 1) ?: return null
        
        // Reject names that could escape the base directory
        if (StringUtils.contains(name, "..", false) || 
            StringUtils.contains(name, "/", false) || 
            StringUtils.contains(name, "\\", false)) {
            return null
        }

        if (isChatFileUri(uri)) {
            // Canonical paths on both sides mean the prefix test checks where the file really
            // resolves.
            val baseDir = ChatMediaCache.getChatFilesDir(ctx).canonicalFile
            val file = File(baseDir, name).canonicalFile
            if (!StringChecks.startsWith(file.path, baseDir.path, false)) {
                return null
            }
            // Chat files are never created here, so a missing file gives null.
            return if (file.exists() && file.isFile) file else null
        }

        if (!isCaptureUri(uri)) {
            return null
        }

        // Capture names must end in .jpg or .jpeg in any case: IMG.JPG passes, and shot.png fails.
        if (!StringChecks.endsWith(name, ".jpg", true) && !StringChecks.endsWith(name, ".jpeg", true)) {
            return null
        }

        val dir = File(ctx.cacheDir, "camera_captures")
        // Makes sure the capture folder exists before it is resolved or a file is created in it.
        dir.mkdirs()
        val baseDir = dir.canonicalFile
        val file = File(baseDir, name).canonicalFile

        if (!StringChecks.startsWith(file.path, baseDir.path, false)) {
            return null
        }

        // Only write opens ask for creation. Errors are swallowed, so a file that could not be
        // made fails the exists check below and gives null.
        if (createIfMissing && !file.exists()) {
            try {
                val parent = file.parentFile
                if (parent != null) parent.mkdirs()
                file.createNewFile()
            } catch (_: Throwable) {}
        }

        return if (file.exists() && file.isFile) file else null
    }

    override fun getType(uri: Uri): String? {
        if (isCaptureUri(uri)) {
            return MIME_JPEG
        }
        if (isChatFileUri(uri)) {
            // The extension is the text after the last dot, lower-cased: report.PDF maps to pdf.
            // No dot or an unknown extension falls back to application/octet-stream.
            val fileName = ListUtils.getOrNull(uri.pathSegments ?: return "application/octet-stream", 1) ?: ""
            val extension = StringUtils.substringAfterLast(fileName, '.', "").lowercase(Locale.ROOT)
            if (extension.isNotEmpty()) {
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                if (mimeType != null) return mimeType
            }
            return "application/octet-stream"
        }
        // Paths of any other kind have no type.
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun onCreate(): Boolean {
        // Hands the application context to Localizer when the provider is created, which happens
        // before Application.onCreate.
        getContext()?.applicationContext?.let { Localizer.appContext = it }
        return true
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        if (isChatFileUri(uri)) {
            // Chat files are read-only: any mode that isWriteMode accepts returns null.
            if (StringUtils.isWriteMode(mode)) return null
            val file = resolveSafeFile(uri, false) ?: return null
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        
        if (!isCaptureUri(uri)) {
            return null
        }

        // For captures, a write mode also lets resolveSafeFile create the empty file first.
        val needsExist = StringUtils.isWriteMode(mode)
        val file = resolveSafeFile(uri, needsExist) ?: return null

        // "rw" in any case opens read-write with create, other write modes go through parseMode,
        // and read modes open read-only.
        val modeBits = if (mode.equals("rw", ignoreCase = true)) {
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
        } else {
            if (needsExist) {
                ParcelFileDescriptor.parseMode(mode)
            } else {
                ParcelFileDescriptor.MODE_READ_ONLY
            }
        }

        return ParcelFileDescriptor.open(file, modeBits)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        // Uses resolveSafeFile directly, so both URI kinds answer with one row, and any unresolved
        // URI returns null.
        val file = resolveSafeFile(uri, false) ?: return null

        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(cols, 1)
        val values = arrayOfNulls<Any>(cols.size)
        
        // Only DISPLAY_NAME and SIZE get values. Any other requested column stays null in the row.
        cols.forEachIndexed { i, col ->
            when (col) {
                OpenableColumns.DISPLAY_NAME -> values[i] = file.name
                OpenableColumns.SIZE -> values[i] = file.length()
            }
        }
        cursor.addRow(values)
        return cursor
    }

    /**
     * No rows are ever removed.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0
}
