package app.ui;

import com.cysarel.standalone.DaniVoiceService;

/** Retry mic FGS promotion after the first start-path attempt. */
public final class MicPromoteRetry implements Runnable {

    public final DaniVoiceService service;

    public MicPromoteRetry(DaniVoiceService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Only the currently active service keeps retrying; a superseded
        // instance exits before touching state.
        if (DaniVoiceService.activeService != this.service) return;
        if (!this.service.shouldIncludeMicFgsType() || this.service.micFgsPromoted) {
            this.service.micPromoteRetryCount = 0;
            return;
        }
        this.service.startOrPromoteForeground(false, true);
        if (this.service.micFgsPromoted) {
            this.service.micPromoteRetryCount = 0;
            AppState.onMicPromoted();
            return;
        }
        // At most 5 retries, 120 ms apart, so about 600 ms after the first attempt at worst; the
        // count resets to 0 on success or when promotion is no longer needed.
        if (this.service.micPromoteRetryCount < 5) {
            ++this.service.micPromoteRetryCount;
            this.service.serviceMainHandler.postDelayed(this, 120L);
        }
    }
}
