/*
 * Keeps chat media on disk and in memory. Images, attached files and videos are stored in three
 * subfolders of the app cache directory, named by ids that sanitizeId reduces to letters, digits,
 * dots, underscores and hyphens. Image bytes flow from storeImage, loadCachedImage or
 * loadImageAsync through the two-pass decoders into the shared BITMAP_CACHE, and every get and put
 * on it here holds the cache's own lock. Files and videos are moved in by rename, or copied
 * through a .tmp file when rename fails, and the store and move methods then call trimOldFiles
 * with caps of 80 images, 16 files and 8 videos. Alongside sit helpers for upload preparation,
 * markup drawing, size formatting, MIME lookup and content size queries.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import collections.ArrayUtils;
import collections.ListUtils;
import functions.FloatListener;
import runtime.Checks;
import math.MathUtils;
import core.BitmapTarget;
import text.StringChecks;
import text.StringUtils;
import common.ThemeColors;

import com.cysarel.standalone.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Final class used only through static members, so all of its state is the three shared fields
 * below.
 */
public final class ChatMediaCache {
    /**
     * Handler bound to the main looper, for posting work back to the UI thread.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Fixed pool of two worker threads; loadImageAsync submits its disk and decode work here, so
     * at most two image loads run at once.
     */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new NamedThreadFactory(4));

    /**
     * In-memory bitmap cache shared by every caller, keyed by sanitized id; each access in this
     * class synchronizes on this object because callers may run on the executor threads as well as
     * the UI thread.
     */
    public static final BitmapLruCache BITMAP_CACHE = new BitmapLruCache(10240);

    /**
     * Clipping to the outline needs both steps: the provider only defines the rounded shape, and
     * setClipToOutline makes drawing respect it.
     */
    public static void clipToRoundedOutline(View view, float radius) {
        view.setOutlineProvider(new RoundedOutlineProvider(radius, 0));
        view.setClipToOutline(true);
    }

    /**
     * Draws a 240 by 160 video placeholder: a flat background, a translucent ring and a solid
     * play-style triangle, with colours chosen by isDark.
     */
    public static Bitmap createPlaceholderBitmap(boolean isDark) {
        int width = 240;
        int height = 160;
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap createBitmap = Bitmap.createBitmap(width, height, config);
        Checks.checkResult("createBitmap(...)", createBitmap);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(Color.parseColor(isDark ? "#21171B" : "#F1F5F9"));
        int red = -1419252;
        int color = isDark ? -287144 : red;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so the ring and triangle edges are smoothed.
        Paint paint = new Paint(1);
        Paint.Style style = Paint.Style.STROKE;
        paint.setStyle(style);
        paint.setStrokeWidth(3.0f);
        // The ring reuses the accent's RGB but at alpha 140, so it shows fainter than the triangle
        // filled at full accent colour.
        paint.setColor(Color.argb(140, Color.red(color), Color.green(color), Color.blue(color)));
        float centerX = width * 0.5f;
        float centerY = height * 0.5f;
        float radius = 28.0f;
        canvas.drawCircle(centerX, centerY, radius, paint);
        Paint fillPaint = new Paint(1);
        Paint.Style style2 = Paint.Style.FILL;
        fillPaint.setStyle(style2);
        fillPaint.setColor(color);
        // With the centre at (120, 80), the triangle's corners land at (112, 68), (133, 80) and
        // (112, 92), so it points right and sits slightly right of centre.
        Path triangle = new Path();
        float startX = centerX - 8.0f;
        float startY = centerY - 12.0f;
        triangle.moveTo(startX, startY);
        triangle.lineTo(centerX + 13.0f, centerY);
        float endY = centerY + 12.0f;
        triangle.lineTo(startX, endY);
        triangle.close();
        canvas.drawPath(triangle, fillPaint);
        return createBitmap;
    }

    /**
     * Builds the cache path for an attached file: the sanitized id plus an optional extension
     * taken from fileName. Returns null when the id sanitizes to empty, so callers must check
     * before using the file.
     */
    public static File getChatFile(Context ctx, String fileId, String fileName) {
        Checks.checkParameter("ctx", ctx);
        Checks.checkParameter("fileId", fileId);
        Checks.checkParameter("fileName", fileName);
        String safeId = sanitizeId(fileId);
        if (safeId.length() == 0) {
            return null;
        }
        String ext = "";
        // The extension text comes from StringUtils.replace on fileName, then is trimmed and
        // lowercased with Locale.ROOT so that the result does not depend on the device language.
        String rawExt = StringUtils.trim(StringUtils.replace(fileName, '.', "")).toString();
        Locale locale = Locale.ROOT;
        Checks.checkResult("ROOT", locale);
        String cleanedExt = rawExt.toLowerCase(locale);
        Checks.checkResult("toLowerCase(...)", cleanedExt);
        // Empty or over-10-character extensions are dropped. Otherwise everything but a-z and 0-9
        // is removed; for example "Jp-G" becomes "jp-g" and then "jpg", giving id + ".jpg". If
        // nothing survives, no dot is added.
        if (cleanedExt.length() != 0) {
            if (cleanedExt.length() <= 10) {
                Pattern compile = Pattern.compile("[^0-9a-z]");
                Checks.checkResult("compile(...)", compile);
                String matched = compile.matcher(cleanedExt).replaceAll("");
                Checks.checkResult("replaceAll(...)", matched);
                if (matched.length() > 0) {
                    ext = "." + matched;
                }
            }
        }
        // Calling getChatFilesDir here also creates the folder as a side effect.
        File file = new File(getChatFilesDir(ctx), safeId + ext);
        return file;
    }

    /**
     * Unlike getChatFile, a video path gets no extension, so the file is named by the sanitized id
     * alone.
     */
    public static File getChatVideoFile(Context ctx, String videoId) {
        Checks.checkParameter("ctx", ctx);
        Checks.checkParameter("videoId", videoId);
        String safeId = sanitizeId(videoId);
        if (safeId.length() == 0) {
            return null;
        }
        File file = new File(getChatVideosDir(ctx), safeId);
        return file;
    }

    /**
     * Each call runs mkdirs and ignores its result, so the folder is returned even if it could not
     * be created; failures show up later when files are written.
     */
    public static File getChatFilesDir(Context ctx) {
        Checks.checkParameter("ctx", ctx);
        File dir = new File(ctx.getApplicationContext().getCacheDir(), "chat_files");
        dir.mkdirs();
        return dir;
    }

    public static File getChatImagesDir(Context ctx) {
        Checks.checkParameter("ctx", ctx);
        File dir = new File(ctx.getApplicationContext().getCacheDir(), "chat_images");
        dir.mkdirs();
        return dir;
    }

    public static File getChatVideosDir(Context ctx) {
        Checks.checkParameter("ctx", ctx);
        File dir = new File(ctx.getApplicationContext().getCacheDir(), "chat_videos");
        dir.mkdirs();
        return dir;
    }

    /**
     * Decodes encoded image bytes near targetPx on the longest side. It returns null for 64 bytes
     * or fewer, for unreadable bounds, for a failed decode and for any Throwable, including
     * running out of memory.
     */
    public static Bitmap decodeScaledBitmap(byte[] bytes, int targetPx) {
        Checks.checkParameter("bytes", bytes);
        int length = bytes.length;
        int minLength = 64;
        if (length <= minLength) {
            return null;
        }
        Bitmap bitmap = null;
        Bitmap decodedBitmap = null;
        try {
            // The first pass fills only outWidth and outHeight without allocating pixels, which is
            // how the sample size can be chosen before the real decode.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int width = bounds.outWidth;
            if (width <= 0) {
                return null;
            }
            int height = bounds.outHeight;
            if (height <= 0) {
                return null;
            }
            int sampleSize = 1;
            int maxDimension = Math.max(width, height);
            // largest power of two that keeps the longest side at or above targetPx
            while (true) {
                int res = sampleSize * 2;
                if (maxDimension / res < targetPx) {
                    break;
                }
                sampleSize = res;
            }
            // Example: a 4000x3000 image with targetPx 720 tries 2 (2000) and 4 (1000), stops at 8
            // (500 < 720), and decodes with inSampleSize 4 to about 1000x750.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (decodedBitmap == null) {
                return null;
            }
            // Sampling only reduces by powers of two, so the result can still be larger than
            // targetPx. In that case an exact scale follows; an image already at or under targetPx
            // is returned unscaled.
            int resized = Math.max(decodedBitmap.getWidth(), decodedBitmap.getHeight());
            if (resized <= targetPx) {
                return decodedBitmap;
            }
            // For the 1000x750 example the factor is 0.72, giving 720x540. Each side is kept at
            // least 1 pixel so that very thin images do not collapse to zero.
            float scale = (float) targetPx / resized;
            int scaledWidth = MathUtils.round(decodedBitmap.getWidth() * scale);
            int minWidth = 1;
            if (scaledWidth < minWidth) {
                scaledWidth = minWidth;
            }
            int scaledHeight = MathUtils.round(decodedBitmap.getHeight() * scale);
            int minHeight = 1;
            if (scaledHeight < minHeight) {
                scaledHeight = minHeight;
            }
            Bitmap bitmap2 = Bitmap.createScaledBitmap(decodedBitmap, scaledWidth, scaledHeight, true);
            Checks.checkResult("createScaledBitmap(...)", bitmap2);
            // createScaledBitmap may return its input when the size is unchanged, so the
            // intermediate is recycled only when a new bitmap came back.
            if (bitmap2 != decodedBitmap) {
                try {
                    decodedBitmap.recycle();
                } catch (Throwable e) {
                }
            }
            bitmap = bitmap2;
        } catch (Throwable throwable) {
            return null;
        }
        return bitmap;
    }

    /**
     * Same two-pass sampling and exact scaling as decodeScaledBitmap, but read from a path. It has
     * no minimum-size check of its own; loadCachedImage and storeImage rely on their own size
     * checks first.
     */
    public static Bitmap decodeScaledBitmapFromFile(File file, int targetPx) {
        Bitmap bitmap = null;
        Bitmap decodedBitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int width = bounds.outWidth;
            if (width <= 0) {
                return null;
            }
            int height = bounds.outHeight;
            if (height <= 0) {
                return null;
            }
            int sampleSize = 1;
            int maxDimension = Math.max(width, height);
            // largest power of two that keeps the longest side at or above targetPx
            while (true) {
                int res = sampleSize * 2;
                if (maxDimension / res < targetPx) {
                    break;
                }
                sampleSize = res;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (decodedBitmap == null) {
                return null;
            }
            int resized = Math.max(decodedBitmap.getWidth(), decodedBitmap.getHeight());
            if (resized <= targetPx) {
                return decodedBitmap;
            }
            float scale = (float) targetPx / resized;
            int scaledWidth = MathUtils.round(decodedBitmap.getWidth() * scale);
            int minWidth = 1;
            if (scaledWidth < minWidth) {
                scaledWidth = minWidth;
            }
            int scaledHeight = MathUtils.round(decodedBitmap.getHeight() * scale);
            int minHeight = 1;
            if (scaledHeight < minHeight) {
                scaledHeight = minHeight;
            }
            Bitmap bitmap2 = Bitmap.createScaledBitmap(decodedBitmap, scaledWidth, scaledHeight, true);
            Checks.checkResult("createScaledBitmap(...)", bitmap2);
            if (bitmap2 != decodedBitmap) {
                try {
                    decodedBitmap.recycle();
                } catch (Throwable e) {
                }
            }
            bitmap = bitmap2;
        } catch (Throwable throwable) {
            return null;
        }
        return bitmap;
    }

    /**
     * Renders markup items whose points are normalized; xMapper and yMapper turn each coordinate
     * into canvas pixels. Every shape is drawn twice, first with a wider dark translucent shadow
     * and then in the item's colour. The paints, path and rect are created once and reused for
     * every item.
     */
    public static void drawChatStrokes(Canvas canvas, List<MarkupItem> items, float density, FloatListener xMapper, FloatListener yMapper) {
        Checks.checkParameter("canvas", canvas);
        Checks.checkParameter("items", items);
        if (items.isEmpty()) {
            return;
        }
        // Stroke width never drops below 1.5, so the lines stay visible on low-density screens;
        // the shadow is 1.62 times wider so it shows as a halo around the coloured stroke.
        float safeDensity = MathUtils.max(density, 1.5f);
        Paint shadow = new Paint(1);
        shadow.setStyle(Paint.Style.STROKE);
        Paint.Cap round = Paint.Cap.ROUND;
        shadow.setStrokeCap(round);
        Paint.Join roundJoin = Paint.Join.ROUND;
        shadow.setStrokeJoin(roundJoin);
        shadow.setStrokeWidth(1.62f * safeDensity);
        shadow.setColor(Color.argb(122, 10, 8, 12));
        Paint stroke = new Paint(1);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeCap(round);
        stroke.setStrokeJoin(roundJoin);
        stroke.setStrokeWidth(safeDensity);
        Paint dot = new Paint(1);
        dot.setStyle(Paint.Style.FILL);
        Path path = new Path();
        RectF rectF = new RectF();
        // Each arrowhead wing sits 28 degrees off the shaft.
        float arrowAngle = (float) Math.toRadians(28.0);
        for (MarkupItem item : items) {
            List<NormPoint> points = item.points;
            if (!points.isEmpty()) {
                int color = item.color;
                stroke.setColor(color);
                // tool ordinal: 1 freehand, 2 arrow, 3 rectangle, 4 oval; anything else draws nothing
                int ordinal = item.tool.ordinal();
                if (ordinal == 4) {
                    // Oval and rectangle use only the first and last points as opposite corners,
                    // with min and max so that dragging in any direction gives a valid rect.
                    if (points.size() < 2) {
                        continue;
                    }
                    float start = ((Number) xMapper.invoke(Float.valueOf(((NormPoint) ListUtils.first(points)).x))).floatValue();
                    float startY = ((Number) yMapper.invoke(Float.valueOf(((NormPoint) ListUtils.first(points)).y))).floatValue();
                    float end = ((Number) xMapper.invoke(Float.valueOf(((NormPoint) ListUtils.last(points)).x))).floatValue();
                    float endY = ((Number) yMapper.invoke(Float.valueOf(((NormPoint) ListUtils.last(points)).y))).floatValue();
                    rectF.set(Math.min(start, end), Math.min(startY, endY), Math.max(start, end), Math.max(startY, endY));
                    // A drag of at most one pixel in both directions is skipped, so a tap leaves
                    // no visible speck.
                    if (rectF.width() <= 1.0f && rectF.height() <= 1.0f) {
                        continue;
                    }
                    canvas.drawOval(rectF, shadow);
                    canvas.drawOval(rectF, stroke);
                } else if (ordinal == 1) {
                    // A single freehand point becomes a dot: a shadow circle of radius 0.85 times
                    // the width, then a coloured one of 0.58 times the width.
                    if (points.size() == 1) {
                        float cx = ((Number) xMapper.invoke(Float.valueOf(points.get(0).x))).floatValue();
                        float cy = ((Number) yMapper.invoke(Float.valueOf(points.get(0).y))).floatValue();
                        dot.setColor(Color.argb(115, 10, 8, 12));
                        canvas.drawCircle(cx, cy, safeDensity * 0.85f, dot);
                        dot.setColor(color);
                        canvas.drawCircle(cx, cy, safeDensity * 0.58f, dot);
                    } else {
                        path.reset();
                        path.moveTo(((Number) xMapper.invoke(Float.valueOf(points.get(0).x))).floatValue(), ((Number) yMapper.invoke(Float.valueOf(points.get(0).y))).floatValue());
                        if (points.size() == 2) {
                            path.lineTo(((Number) xMapper.invoke(Float.valueOf(points.get(1).x))).floatValue(), ((Number) yMapper.invoke(Float.valueOf(points.get(1).y))).floatValue());
                        } else {
                            // Smoothing uses each inner point as a quadratic control point and
                            // ends each segment at the midpoint to the next point. For points A, B
                            // and C this gives moveTo A, quadTo(B, midpoint of B and C), then the
                            // final lineTo C, so the curve ends exactly on the last point.
                            int last = points.size() - 1;
                            for (int i = 1; i < last; i++) {
                                float xi = ((Number) xMapper.invoke(Float.valueOf(points.get(i).x))).floatValue();
                                float yi = ((Number) yMapper.invoke(Float.valueOf(points.get(i).y))).floatValue();
                                float xNext = ((Number) xMapper.invoke(Float.valueOf(points.get(i + 1).x))).floatValue();
                                float yNext = ((Number) yMapper.invoke(Float.valueOf(points.get(i + 1).y))).floatValue();
                                path.quadTo(xi, yi, (xi + xNext) * 0.5f, (yi + yNext) * 0.5f);
                            }
                            NormPoint last2 = (NormPoint) ListUtils.last(points);
                            path.lineTo(((Number) xMapper.invoke(Float.valueOf(last2.x))).floatValue(), ((Number) yMapper.invoke(Float.valueOf(last2.y))).floatValue());
                        }
                        canvas.drawPath(path, shadow);
                        canvas.drawPath(path, stroke);
                    }
                } else if (ordinal == 2) {
                    if (points.size() >= 2) {
                        float sx = ((Number) xMapper.invoke(Float.valueOf(((NormPoint) ListUtils.first(points)).x))).floatValue();
                        float sy = ((Number) yMapper.invoke(Float.valueOf(((NormPoint) ListUtils.first(points)).y))).floatValue();
                        float ex = ((Number) xMapper.invoke(Float.valueOf(((NormPoint) ListUtils.last(points)).x))).floatValue();
                        float ey = ((Number) yMapper.invoke(Float.valueOf(((NormPoint) ListUtils.last(points)).y))).floatValue();
                        float dx = ex - sx;
                        double dy = ey - sy;
                        float len = (float) Math.hypot(dx, dy);
                        path.reset();
                        path.moveTo(sx, sy);
                        path.lineTo(ex, ey);
                        // Shafts no longer than 0.75 times the width get no head, because the
                        // atan2 angle of a near-zero vector is unstable.
                        if (len > 0.75f * safeDensity) {
                            float angle = (float) Math.atan2(dy, dx);
                            // Head length is 36% of the shaft, clamped between 2.4 and 4.5 times
                            // the width. With width 2 and a shaft of 100, 36 is clamped down to 9.
                            float alen = Math.min(4.5f * safeDensity, Math.max(2.4f * safeDensity, len * 0.36f));
                            // The wings are measured back from the tip along angle minus and plus
                            // 28 degrees. The path then runs from one wing end through the tip to
                            // the other, making a V over the shaft end.
                            float l1x = ex - ((float) Math.cos(angle - arrowAngle)) * alen;
                            float l1y = ey - ((float) Math.sin(angle - arrowAngle)) * alen;
                            float l2x = ex - ((float) Math.cos(angle + arrowAngle)) * alen;
                            float l2y = ey - alen * ((float) Math.sin(angle + arrowAngle));
                            path.moveTo(l1x, l1y);
                            path.lineTo(ex, ey);
                            path.lineTo(l2x, l2y);
                        }
                        canvas.drawPath(path, shadow);
                        canvas.drawPath(path, stroke);
                    }
                } else if (ordinal == 3 && points.size() >= 2) {
                    float sx = ((Number) xMapper.invoke(Float.valueOf(((NormPoint) ListUtils.first(points)).x))).floatValue();
                    float sy = ((Number) yMapper.invoke(Float.valueOf(((NormPoint) ListUtils.first(points)).y))).floatValue();
                    float ex = ((Number) xMapper.invoke(Float.valueOf(((NormPoint) ListUtils.last(points)).x))).floatValue();
                    float ey = ((Number) yMapper.invoke(Float.valueOf(((NormPoint) ListUtils.last(points)).y))).floatValue();
                    rectF.set(Math.min(sx, ex), Math.min(sy, ey), Math.max(sx, ex), Math.max(sy, ey));
                    if (rectF.width() > 1.0f || rectF.height() > 1.0f) {
                        // The corner radius is the smaller of 1.6 times the width and 14% of the
                        // shorter side. With width 2 and a 100x50 box, min(3.2, 7) gives 3.2.
                        float radius = Math.min(1.6f * safeDensity, Math.min(rectF.width(), rectF.height()) * 0.14f);
                        canvas.drawRoundRect(rectF, radius, radius, shadow);
                        canvas.drawRoundRect(rectF, radius, radius, stroke);
                    }
                }
            }
        }
    }

    /**
     * Formats a byte count with binary steps of 1024. Negative input counts as 0. Locale.US keeps
     * the decimal point a dot.
     */
    public static String formatFileSize(long sizeBytes) {
        long size = MathUtils.max(sizeBytes, 0L);
        if (size < 1024) {
            return size + " B";
        }
        if (size < 1048576) {
            // Example: 1536 bytes gives "1.5 KB", and 5,000,000 bytes gives "4.8 MB". Only the GB
            // tier shows two decimals.
            return String.format(Locale.US, "%.1f KB", Arrays.copyOf(new Object[]{Double.valueOf(size / 1024.0d)}, 1));
        }
        if (size < 1073741824) {
            return String.format(Locale.US, "%.1f MB", Arrays.copyOf(new Object[]{Double.valueOf(size / 1048576.0d)}, 1));
        }
        return String.format(Locale.US, "%.2f GB", Arrays.copyOf(new Object[]{Double.valueOf(size / 1.073741824E9d)}, 1));
    }

    /**
     * Synchronous load that does disk I/O and decoding on the caller's thread. A memory hit is
     * returned as it is, whatever targetPx it was decoded at.
     */
    public static Bitmap loadCachedImage(int targetPx, Context ctx, String imageId) {
        Checks.checkParameter("ctx", ctx);
        Checks.checkParameter("imageId", imageId);
        String safeId = sanitizeId(imageId);
        if (safeId.length() == 0) {
            return null;
        }
        Bitmap cached = getCachedBitmap(safeId);
        if (cached != null) {
            return cached;
        }
        // A missing file, or one of 64 bytes or fewer, is treated as absent, matching the size
        // check in storeImage.
        File file = new File(getChatImagesDir(ctx), safeId);
        if (!file.exists() || file.length() <= 64) {
            return null;
        }
        Bitmap decoded = decodeScaledBitmapFromFile(file, targetPx);
        if (decoded == null) {
            return null;
        }
        // The decoded bitmap is cached under the sanitized id, so the next call for this id takes
        // the memory path.
        BitmapLruCache cache = BITMAP_CACHE;
        synchronized (cache) {
            cache.put(safeId, decoded);
        }
        return decoded;
    }

    /**
     * Locates a cached attachment. It first tries the exact path getChatFile would build, then
     * scans the folder for a name equal to the sanitized id or starting with the id and a dot.
     * That catches files stored under the same id with a different extension.
     */
    public static File findChatFile(MainActivity activity, String fileId, String fileName) {
        Checks.checkParameter("ctx", activity);
        Checks.checkParameter("fileId", fileId);
        Checks.checkParameter("fileName", fileName);
        File direct = getChatFile(activity, fileId, fileName);
        if (direct != null && direct.exists() && direct.isFile()) {
            return direct;
        }
        String safeId = sanitizeId(fileId);
        if (safeId.length() == 0) {
            return null;
        }
        File filesDir = getChatFilesDir(activity);
        File[] candidates = filesDir.listFiles();
        if (candidates == null) {
            return null;
        }
        // listFiles gives no defined order, so if several candidates match, whichever is listed
        // first wins.
        for (File candidate : candidates) {
            if (candidate.isFile()) {
                if (Checks.areEqual(candidate.getName(), safeId)) {
                    return candidate;
                }
                String name = candidate.getName();
                Checks.checkResult("getName(...)", name);
                String prefix = safeId + ".";
                if (StringChecks.startsWith(name, prefix, false)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Returns the content's byte size, or -1 when unknown. It tries the provider's "_size" column
     * first, then the length of an opened asset descriptor. Only positive values count as known,
     * and errors at each stage are swallowed.
     */
    public static long queryContentSize(Context ctx, Uri uri) {
        Checks.checkParameter("ctx", ctx);
        Checks.checkParameter("uri", uri);
        ContentResolver resolver = ctx.getContentResolver();
        try {
            // A query that throws, or a size that is missing, null or not positive, falls through
            // to the descriptor check below rather than failing the call.
            Cursor cursor = resolver.query(uri, new String[]{"_size"}, (String) null, (String[]) null, (String) null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int sizeIndex = cursor.getColumnIndex("_size");
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                            long size = cursor.getLong(sizeIndex);
                            if (size > 0) {
                                ThemeColors.closeSafely(cursor, (Throwable) null);
                                return size;
                            }
                        }
                    }
                    ThemeColors.closeSafely(cursor, (Throwable) null);
                } catch (Throwable th2) {
                    try {
                        // The catch-and-rethrow closes the cursor with the failure attached, then
                        // rethrows; the outer catch swallows it and the descriptor fallback is
                        // tried.
                        throw th2;
                    } catch (Throwable th3) {
                        ThemeColors.closeSafely(cursor, th2);
                        throw th3;
                    }
                }
            }
        } catch (Throwable th) {
        }
        // fall back to the descriptor length
        try {
            AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r");
            if (afd == null) {
                return -1;
            }
            try {
                // AssetFileDescriptor reports an unknown length as a negative value, so the
                // positive check maps that case to -1.
                long length = afd.getLength();
                if (length > 0) {
                    ThemeColors.closeSafely(afd, (Throwable) null);
                    return length;
                }
                ThemeColors.closeSafely(afd, (Throwable) null);
                return -1;
            } catch (Throwable th4) {
                try {
                    throw th4;
                } catch (Throwable th5) {
                    ThemeColors.closeSafely(afd, th4);
                    throw th5;
                }
            }
        } catch (Throwable th6) {
            return -1;
        }
    }

    /**
     * Delivers a bitmap for imageId to onDone. An empty sanitized id or a memory hit calls back at
     * once on the caller's thread; otherwise the work goes to ImageLoadTask on EXECUTOR. activity
     * is dereferenced, so it must not be null on that path.
     */
    public static void loadImageAsync(MainActivity activity, String imageId, int targetPx, FloatListener onDone) {
        Checks.checkParameter("imageId", imageId);
        String safeId = sanitizeId(imageId);
        if (safeId.length() == 0) {
            onDone.invoke((Object) null);
            return;
        }
        Bitmap hit = getCachedBitmap(safeId);
        if (hit != null) {
            onDone.invoke(hit);
            return;
        }
        Context appCtx = activity.getApplicationContext();
        // Background loads decode at least 720 pixels: a request for 300 becomes 720, while 1080
        // stays 1080. The cached bitmap therefore stays usable for other callers that ask for
        // more.
        int target = targetPx <= 720 ? 720 : targetPx;
        // The task receives the unsanitized imageId and only the application context, so no
        // activity is held while the load runs.
        ImageLoadTask task = new ImageLoadTask(appCtx, imageId, target, onDone);
        EXECUTOR.execute(task);
    }

    /**
     * Takes ownership of srcFile and places it at the path getChatFile builds. A missing source or
     * a null destination returns early and leaves the source alone; on every other path the source
     * is gone by the end.
     */
    public static void moveFileIntoCache(Context ctx, String fileId, String fileName, File srcFile) {
        Checks.checkParameter("ctx", ctx);
        Checks.checkParameter("fileId", fileId);
        Checks.checkParameter("fileName", fileName);
        Checks.checkParameter("srcFile", srcFile);
        if (!srcFile.exists() || !srcFile.isFile()) {
            return;
        }
        File destFile = getChatFile(ctx, fileId, fileName);
        if (destFile == null) {
            return;
        }
        File parentDir = destFile.getParentFile();
        if (parentDir == null) {
            parentDir = getChatFilesDir(ctx);
        }
        parentDir.mkdirs();
        try {
            // Any old copy is deleted first because File.renameTo does not reliably replace an
            // existing target.
            if (destFile.exists()) {
                destFile.delete();
            }
            // A successful rename on the same filesystem is the cheap path and only needs the
            // folder trimmed to 16 entries.
            if (srcFile.renameTo(destFile) && destFile.exists()) {
                trimOldFiles(parentDir, 16);
                return;
            }
        } catch (Throwable th) {
        }
        // rename failed: copy through a temp file, then drop the source
        if (srcFile.exists() && srcFile.isFile()) {
            File targetFile = getChatFile(ctx, fileId, fileName);
            if (targetFile != null) {
                File targetDir = targetFile.getParentFile();
                if (targetDir == null) {
                    targetDir = getChatFilesDir(ctx);
                }
                try {
                    // Copying into a .tmp sibling and syncing before the swap keeps a half-written
                    // file from ever appearing under the final name.
                    File tempFile = new File(targetDir, targetFile.getName() + ".tmp");
                    FileInputStream input = new FileInputStream(srcFile);
                    try {
                        FileOutputStream output = new FileOutputStream(tempFile);
                        try {
                            byte[] buffer = new byte[32768];
                            while (true) {
                                int read = input.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                output.write(buffer, 0, read);
                            }
                            // The data is synced before the streams close, and both are closed
                            // before the delete and rename so the files are not held open during
                            // the swap.
                            output.getFD().sync();
                            ThemeColors.closeSafely(output, (Throwable) null);
                            ThemeColors.closeSafely(input, (Throwable) null);
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                            // If the final rename fails, the temp copy is deleted and no target
                            // remains, but the source is still deleted below.
                            if (!tempFile.renameTo(targetFile)) {
                                tempFile.delete();
                            }
                        } catch (Throwable th2) {
                            try {
                                throw th2;
                            } finally {
                                ThemeColors.closeSafely(output, th2);
                            }
                        }
                    } catch (Throwable th3) {
                        try {
                            throw th3;
                        } finally {
                            ThemeColors.closeSafely(input, th3);
                        }
                    }
                } catch (Throwable th4) {
                }
                // Trimming runs even when the copy threw, because the catch above swallows the
                // error.
                trimOldFiles(targetDir, 16);
            }
        }
        // The source is deleted last, only after the rename or copy attempt has finished.
        try {
            if (srcFile.exists()) {
                srcFile.delete();
            }
        } catch (Throwable th5) {
        }
    }

    /**
     * Video version of moveFileIntoCache. Sources of 256 bytes or fewer are ignored, and the
     * folder is capped at 8 entries.
     */
    public static void moveVideoIntoCache(Context ctx, String videoId, File srcFile) {
        Checks.checkParameter("ctx", ctx);
        Checks.checkParameter("videoId", videoId);
        Checks.checkParameter("srcFile", srcFile);
        if (!srcFile.exists()) {
            return;
        }
        if (srcFile.length() <= 256) {
            return;
        }
        File destFile = getChatVideoFile(ctx, videoId);
        if (destFile == null) {
            return;
        }
        File parentFile = destFile.getParentFile();
        if (parentFile == null) {
            parentFile = getChatVideosDir(ctx);
        }
        parentFile.mkdirs();
        try {
            if (destFile.exists()) {
                destFile.delete();
            }
            // A rename counts as done only if the moved file is also over 256 bytes; otherwise the
            // copy fallback is attempted.
            if (srcFile.renameTo(destFile) && destFile.exists() && destFile.length() > 256) {
                trimOldFiles(parentFile, 8);
                return;
            }
        } catch (Throwable th) {
        }
        // rename failed or left a too small file: copy through a temp file, then drop the source
        if (srcFile.exists() && srcFile.length() > 256) {
            File targetFile = getChatVideoFile(ctx, videoId);
            if (targetFile != null) {
                File targetDir = targetFile.getParentFile();
                if (targetDir == null) {
                    targetDir = getChatVideosDir(ctx);
                }
                try {
                    File tempFile = new File(targetDir, targetFile.getName() + ".tmp");
                    FileInputStream input = new FileInputStream(srcFile);
                    try {
                        FileOutputStream output = new FileOutputStream(tempFile);
                        try {
                            byte[] buffer = new byte[32768];
                            while (true) {
                                int read = input.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                output.write(buffer, 0, read);
                            }
                            output.getFD().sync();
                            ThemeColors.closeSafely(output, (Throwable) null);
                            ThemeColors.closeSafely(input, (Throwable) null);
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                            if (!tempFile.renameTo(targetFile)) {
                                tempFile.delete();
                            }
                        } catch (Throwable th2) {
                            try {
                                throw th2;
                            } finally {
                                ThemeColors.closeSafely(output, th2);
                            }
                        }
                    } catch (Throwable th3) {
                        try {
                            throw th3;
                        } finally {
                            ThemeColors.closeSafely(input, th3);
                        }
                    }
                } catch (Throwable th4) {
                }
                trimOldFiles(targetDir, 8);
            }
        }
        try {
            if (srcFile.exists()) {
                srcFile.delete();
            }
        } catch (Throwable th5) {
        }
    }

    /**
     * Sanitizing again is harmless for ids that are already clean, because the output holds no
     * whitespace and no disallowed characters; so raw and sanitized ids reach the same entry.
     */
    public static Bitmap getCachedBitmap(String imageId) {
        Checks.checkParameter("imageId", imageId);
        String safeId = sanitizeId(imageId);
        if (safeId.length() == 0) {
            return null;
        }
        BitmapLruCache cache = BITMAP_CACHE;
        Bitmap bitmap;
        synchronized (cache) {
            bitmap = (Bitmap) cache.get(safeId);
        }
        // A bitmap recycled elsewhere is reported as a miss but stays in the cache until evicted
        // or overwritten.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return bitmap;
    }

    /**
     * Prepares a bitmap for upload: returns JPEG bytes scaled to at most maxSize and a small
     * thumbnail, or null for an empty bitmap or any failure. The caller's bitmap is never marked
     * for recycling.
     */
    public static BitmapTarget prepareImage(Bitmap src, int maxSize, int quality) {
        Checks.checkParameter("src", src);
        if (src.getWidth() > 0) {
            if (src.getHeight() > 0) {
                Bitmap.Config config = src.getConfig();
                Bitmap.Config config2 = Bitmap.Config.ARGB_8888;
                Bitmap working = src;
                boolean recycleWorking = false;
                // Non-ARGB_8888 input is copied to ARGB_8888 first. Only that copy is flagged for
                // recycling; if the copy fails, the original is used with recycling off.
                if (config != config2) {
                    Bitmap converted = src.copy(config2, false);
                    working = converted != null ? converted : src;
                    recycleWorking = working != src;
                }
                // Orientation 1 falls into the default case of transformBitmap, so only
                // downscaling can change the pixels.
                return transformBitmap(working, recycleWorking, 1, maxSize, quality);
            }
        }
        return null;
    }

    /**
     * Caps a cache folder at maxCount entries, judged only by what CacheFileFilter accepts. Errors
     * while listing or sorting abort silently, and a failed delete skips only that file.
     */
    public static void trimOldFiles(File dir, int maxCount) {
        List sorted;
        int size;
        try {
            File[] children = dir.listFiles(new CacheFileFilter(0));
            if (children == null) {
                return;
            }
            if (children.length <= maxCount) {
                return;
            }
            // FileSortComparator sets which files count as first; everything after index maxCount
            // is deleted.
            sorted = ArrayUtils.sortedWith(children, new FileSortComparator(0));
            size = sorted.size();
        } catch (Throwable th) {
            return;
        }
        // keep the first maxCount entries of the sorted listing, delete the rest
        for (int i = maxCount; i < size; i++) {
            try {
                ((File) sorted.get(i)).delete();
            } catch (Throwable th2) {
            }
        }
    }

    public static String resolveMimeType(Context ctx, Uri uri, String fileName) {
        Checks.checkParameter("fileName", fileName);
        if (uri != null) {
            String lowerCase = null;
            try {
                String type = ctx.getApplicationContext().getContentResolver().getType(uri);
                if (type != null) {
                    String trimmed = StringUtils.trim(type).toString();
                    if (trimmed != null) {
                        Locale locale = Locale.ROOT;
                        Checks.checkResult("ROOT", locale);
                        String lowered = trimmed.toLowerCase(locale);
                        Checks.checkResult("toLowerCase(...)", lowered);
                        lowerCase = lowered;
                    }
                }
            } catch (Throwable th) {
            }
            // The provider type is lowercased with Locale.ROOT, so "Image/JPEG" is returned as
            // "image/jpeg".
            if (lowerCase != null && !StringChecks.isBlank(lowerCase) && !lowerCase.equals("*/*")) {
                return lowerCase;
            }
        }
        // Unlike getChatFile, the extension here is only trimmed and lowercased, with no length
        // limit or character filter, before the lookup.
        String rawExt = StringUtils.trim(StringUtils.replace(fileName, '.', "")).toString();
        Locale locale = Locale.ROOT;
        Checks.checkResult("ROOT", locale);
        String cleanedExt = rawExt.toLowerCase(locale);
        Checks.checkResult("toLowerCase(...)", cleanedExt);
        String ext = cleanedExt;
        if (ext.length() > 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    /**
     * Trims the id, then replaces each character outside letters, digits, dot, underscore and
     * hyphen with an underscore, so "  img#1 a " becomes "img_1_a". Whitespace-only input gives an
     * empty string, which every caller here treats as having no id.
     */
    public static String sanitizeId(String raw) {
        String trimmed = StringUtils.trim(raw).toString();
        Pattern compile = Pattern.compile("[^0-9A-Za-z._-]");
        Checks.checkResult("compile(...)", compile);
        Checks.checkParameter("input", trimmed);
        String replaced = compile.matcher(trimmed).replaceAll("_");
        Checks.checkResult("replaceAll(...)", replaced);
        return replaced;
    }

    /**
     * Writes image bytes to the images folder under the sanitized id and then fills the memory
     * cache for it. Ids that sanitize to empty, and payloads of 64 bytes or fewer, are ignored.
     * Write errors are swallowed, so the cache step still runs.
     */
    public static void storeImage(Context ctx, String imageId, byte[] bytes, Bitmap optionalBitmap) {
        Checks.checkParameter("ctx", ctx);
        Checks.checkParameter("imageId", imageId);
        Checks.checkParameter("bytes", bytes);
        String safeId = sanitizeId(imageId);
        if (safeId.length() == 0) {
            return;
        }
        if (bytes.length <= 64) {
            return;
        }
        File dir = getChatImagesDir(ctx);
        File destFile = new File(dir, safeId);
        // write through a temp file; if the rename fails, write the target directly
        try {
            // The bytes go to a .tmp sibling and are synced. The old file is deleted before the
            // rename because renameTo may fail over an existing target.
            File tempFile = new File(dir, safeId + ".tmp");
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                fos.write(bytes);
                fos.getFD().sync();
                ThemeColors.closeSafely(fos, (Throwable) null);
                if (destFile.exists()) {
                    destFile.delete();
                }
                // If the rename fails, the bytes are written straight to the target and the temp
                // file is removed.
                if (!tempFile.renameTo(destFile)) {
                    FileOutputStream stream = new FileOutputStream(destFile);
                    try {
                        stream.write(bytes);
                        stream.getFD().sync();
                        ThemeColors.closeSafely(stream, (Throwable) null);
                        tempFile.delete();
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            ThemeColors.closeSafely(stream, th);
                        }
                    }
                }
            } catch (Throwable th2) {
                try {
                    throw th2;
                } finally {
                    ThemeColors.closeSafely(fos, th2);
                }
            }
        } catch (Throwable th3) {
        }
        // An entry already in memory is kept as it is. Otherwise the source is, in order, the file
        // just written, the raw bytes, then optionalBitmap if it is still usable, each decoded at
        // 720 pixels.
        Bitmap bitmap = getCachedBitmap(safeId);
        if (bitmap == null) {
            Bitmap decodedFile = null;
            if (destFile.exists()) {
                decodedFile = decodeScaledBitmapFromFile(destFile, 720);
            }
            if (decodedFile == null) {
                Bitmap fromBytes = decodeScaledBitmap(bytes, 720);
                if (fromBytes != null) {
                    bitmap = fromBytes;
                } else if (optionalBitmap != null && !optionalBitmap.isRecycled()) {
                    bitmap = optionalBitmap;
                }
            } else {
                bitmap = decodedFile;
            }
            if (bitmap != null) {
                BitmapLruCache cache = BITMAP_CACHE;
                synchronized (cache) {
                    cache.put(safeId, bitmap);
                }
            }
        }
        // The images folder is capped at 80 entries after every store that passes the id and size
        // checks.
        trimOldFiles(dir, 80);
    }

    /**
     * Applies an EXIF-style orientation and a downscale to maxSize in one matrix pass, encodes a
     * JPEG, and builds a thumbnail of at most 240 pixels. recycleSrc says whether this method owns
     * src and may recycle it.
     */
    public static BitmapTarget transformBitmap(Bitmap src, boolean recycleSrc, int orientation, int maxSize, int quality) {
        try {
            Matrix transform = new Matrix();
            // Despite its name, this flag records whether the matrix differs from identity and a
            // new bitmap must be drawn; cases 2 to 8 and any downscale set it.
            int scaleMatrix;
            // orientation values 2-8 flip and rotate as in EXIF orientation
            switch (orientation) {
                case 2:
                    transform.setScale(-1.0f, 1.0f);
                    scaleMatrix = 1;
                    break;
                case 3:
                    transform.setRotate(180.0f);
                    scaleMatrix = 1;
                    break;
                case 4:
                    transform.setScale(1.0f, -1.0f);
                    scaleMatrix = 1;
                    break;
                case 5:
                    transform.setRotate(90.0f);
                    transform.postScale(-1.0f, 1.0f);
                    scaleMatrix = 1;
                    break;
                case 6:
                    transform.setRotate(90.0f);
                    scaleMatrix = 1;
                    break;
                case 7:
                    transform.setRotate(270.0f);
                    transform.postScale(-1.0f, 1.0f);
                    scaleMatrix = 1;
                    break;
                case 8:
                    transform.setRotate(270.0f);
                    scaleMatrix = 1;
                    break;
                default:
                    scaleMatrix = 0;
                    break;
            }
            int longest = Math.max(src.getWidth(), src.getHeight());
            if (longest < 1) {
                longest = 1;
            }
            // The scale is post-applied after rotation and the longest side is the same either
            // way, so 4000x3000 with maxSize 1600 gives a factor of 0.4 and a 1600x1200 result in
            // any orientation.
            if (longest > maxSize) {
                float factor = (float) maxSize / longest;
                transform.postScale(factor, factor);
                scaleMatrix = 1;
            }
            Bitmap oriented = src;
            if (scaleMatrix != 0) {
                oriented = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), transform, true);
            }
            boolean b = oriented != src;
            // The source is recycled only if a new bitmap replaced it and the caller gave up
            // ownership.
            if (b && recycleSrc) {
                try {
                    src.recycle();
                } catch (Throwable th) {
                }
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream(98304);
            Bitmap.CompressFormat jpeg = Bitmap.CompressFormat.JPEG;
            // Quality is clamped to 50 to 95, so a request of 100 encodes at 95 and one of 10 at
            // 50.
            int qualityPct = MathUtils.clamp(quality, 50, 95);
            byte[] imageBytes = null;
            boolean encoded = oriented.compress(jpeg, qualityPct, output);
            if (encoded) {
                imageBytes = output.toByteArray();
            } else {
                imageBytes = null;
            }
            if (imageBytes == null) {
                return null;
            }
            // Thumbnail example: a 1600x1200 bitmap has factor 240/1600 = 0.15 and becomes
            // 240x180, with each side kept at least 1 pixel.
            int longestEdge = Math.max(oriented.getWidth(), oriented.getHeight());
            int longestEdge2 = longestEdge < 1 ? 1 : longestEdge;
            Bitmap thumbnail = oriented;
            if (longestEdge > 240) {
                float factor2 = 240.0f / longestEdge2;
                int w = MathUtils.round(oriented.getWidth() * factor2);
                int num = w < 1 ? 1 : w;
                int h = MathUtils.round(oriented.getHeight() * factor2);
                int num2 = h < 1 ? 1 : h;
                thumbnail = Bitmap.createScaledBitmap(oriented, num, num2, true);
            } else if (oriented == src && !recycleSrc) {
                Bitmap copyOrOriginal = oriented.copy(Bitmap.Config.ARGB_8888, false);
                thumbnail = copyOrOriginal != null ? copyOrOriginal : oriented;
            }
            Checks.checkNotNull(thumbnail);
            // The full-size bitmap is recycled once a separate thumbnail exists, unless it is the
            // caller's bitmap that the caller still owns.
            if (thumbnail != oriented && (oriented != src || recycleSrc)) {
                try {
                    oriented.recycle();
                } catch (Throwable th2) {
                }
            }
            return new BitmapTarget(imageBytes, thumbnail);
        } catch (Throwable th3) {
            return null;
        }
    }
}
