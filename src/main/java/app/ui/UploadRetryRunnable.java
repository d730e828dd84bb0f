/*
 * Sends one upload-abort request through DaniApiClient.sendAbortUpload using the stored base,
 * token, upload id and extra value. Every step value makes the same call with the same arguments.
 * Steps differ only in which arguments are null-checked first and under which names. extra is
 * never checked and is passed on as stored.
 */
package app.ui;

import runtime.Checks;

public final class UploadRetryRunnable implements Runnable {
    public final String base;
    public final String token;
    public final String uploadId;
    public final String extra;
    public final int step;

    /**
     * step comes last in the parameter list; it only selects which set of checks runs before the
     * request.
     */
    public UploadRetryRunnable(String base, String token, String uploadId, String extra, int step) {
        this.step = step;
        this.base = base;
        this.token = token;
        this.uploadId = uploadId;
        this.extra = extra;
    }

    @Override
    public final void run() {
        String extra = this.extra;
        String uploadId = this.uploadId;
        String token = this.token;
        String base = this.base;
        switch (this.step) {
            case 0:
                // The checks run before sendAbortUpload, so the request is only reached after
                // base, token and uploadId have passed.
                Checks.checkNotNullParameter("$base", base);
                Checks.checkNotNullParameter("$token", token);
                Checks.checkNotNullParameter("$uploadId", uploadId);
                DaniApiClient client = DaniApiClient.INSTANCE;
                DaniApiClient.sendAbortUpload(base, token, uploadId, extra);
                break;
            case 1:
                Checks.checkNotNullParameter("$base", base);
                Checks.checkNotNullParameter("$token", token);
                // Same as step 0, except that a null uploadId is reported under the name
                // $remainingId.
                Checks.checkNotNullParameter("$remainingId", uploadId);
                DaniApiClient client2 = DaniApiClient.INSTANCE;
                DaniApiClient.sendAbortUpload(base, token, uploadId, extra);
                break;
            case 2:
                Checks.checkNotNullParameter("$base", base);
                Checks.checkNotNullParameter("$token", token);
                Checks.checkNotNullParameter("$uploadId", uploadId);
                DaniApiClient client3 = DaniApiClient.INSTANCE;
                DaniApiClient.sendAbortUpload(base, token, uploadId, extra);
                break;
            case 3:
                Checks.checkNotNullParameter("$base", base);
                Checks.checkNotNullParameter("$token", token);
                Checks.checkNotNullParameter("$uploadId", uploadId);
                DaniApiClient client4 = DaniApiClient.INSTANCE;
                DaniApiClient.sendAbortUpload(base, token, uploadId, extra);
                break;
            case 4:
                Checks.checkNotNullParameter("$base", base);
                Checks.checkNotNullParameter("$token", token);
                // Step 4 leaves uploadId unchecked, so a null id still reaches sendAbortUpload.
                DaniApiClient client5 = DaniApiClient.INSTANCE;
                DaniApiClient.sendAbortUpload(base, token, uploadId, extra);
                break;
            default:
                Checks.checkNotNullParameter("$base", base);
                Checks.checkNotNullParameter("$token", token);
                Checks.checkNotNullParameter("$uploadId", uploadId);
                DaniApiClient client6 = DaniApiClient.INSTANCE;
                DaniApiClient.sendAbortUpload(base, token, uploadId, extra);
                break;
        }
    }
}
