/*
 * Zero-argument callback with two modes fixed by the constructor used. Mode 0 passes three
 * BitmapHolders to CanvasToolUtils.updateUndoState. Mode 1 runs a one-time handoff guarded by an
 * AtomicBoolean and a CountDownLatch. The untyped first and second fields hold whatever that
 * constructor stored, and execute casts them back by mode.
 */
package app.ui;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import functions.AcceptCallback;
import kotlin.Unit;
import runtime.BitmapHolder;
import runtime.LambdaBase;

public final class LatchedAction extends LambdaBase implements AcceptCallback {
    public final int mode;
    public final Serializable first;
    public final Object second;
    public final BitmapHolder target;

    public LatchedAction(AtomicBoolean atomicBoolean, CountDownLatch countDownLatch, BitmapHolder bitmapHolder) {
        super();
        this.mode = 1;
        this.first = atomicBoolean;
        this.second = countDownLatch;
        this.target = bitmapHolder;
    }

    public LatchedAction(BitmapHolder origParam, BitmapHolder param, BitmapHolder modifiedParam) {
        super();
        this.mode = 0;
        this.target = origParam;
        this.first = param;
        this.second = modifiedParam;
    }

    @Override // functions.AcceptCallback
    public final Object execute() {
        int mode = this.mode;
        BitmapHolder target = this.target;
        switch (mode) {
            case 0:
                BitmapHolder firstHolder = (BitmapHolder) this.first;
                BitmapHolder secondHolder = (BitmapHolder) this.second;
                CanvasToolUtils.updateUndoState(target, firstHolder, secondHolder);
                return Unit.INSTANCE;
            default:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.first;
                CountDownLatch countDownLatch = (CountDownLatch) this.second;
                // Only the call that flips the flag from false to true posts CleanupRunnable to
                // the main handler and counts the latch down. Later calls do neither, so the latch
                // is counted down by this action at most once.
                if (atomicBoolean.compareAndSet(false, true)) {
                    UiHandlers.mainHandler.post(new CleanupRunnable(target, 1));
                    countDownLatch.countDown();
                }
                return Unit.INSTANCE;
        }
    }
}
