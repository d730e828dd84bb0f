/*
 * Wraps an int progress callback. Each invoke unboxes the Number input and passes it, with the
 * captured value, the shared IntRef counter and the downstream action, to the API client's file or
 * video advance method. Kind 0 selects the file path, and every other kind goes to the video path.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import runtime.IntRef;
import runtime.LambdaBase;

// Forwards an int progress value to the monotonic progress emitter of a file upload (kind 0) or a video upload (kind 1).
public final class MonotonicEmitLambda extends w.d_2 implements Function1 {
    public final int kind;
    public final Object value;
    public final IntRef emitCounter;
    public final Function1 action;
    public MonotonicEmitLambda(Object value, IntRef emitCounter, Function1 action, int kind) {
        // Any kind other than 1 picks the file signature string, matching invoke's kind 0 branch.
        super(kind == 1
            ? "postVideo$emitMonotonic$64(Ljava/lang/Object;Lkotlin/jvm/internal/Ref$IntRef;Lkotlin/jvm/functions/Function1;I)V"
            : "postFile$emitMonotonic$82(Ljava/lang/Object;Lkotlin/jvm/internal/Ref$IntRef;Lkotlin/jvm/functions/Function1;I)V");
        this.kind = kind;
        this.value = value;
        this.emitCounter = emitCounter;
        this.action = action;
    }
    @Override
    public Object invoke(Object input) {
        switch (kind) {
            case 0: {
                int progress = ((Number) input).intValue();
                DaniApiClient.advanceProgressFile(value, emitCounter, action, progress);
                return Unit.INSTANCE;
            }
            default: {
                int progress = ((Number) input).intValue();
                DaniApiClient.advanceProgressVideo(value, emitCounter, action, progress);
                return Unit.INSTANCE;
            }
        }
    }
}
