/*
 * Runs WebSocketClient.connect with the captured context on whatever thread executes it. Kind 0
 * only connects; every other kind also sets the client's shared connecting flag back to false once
 * connect returns or throws.
 */
package app.ui;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;
import runtime.Checks;

public final class ContextTask implements Runnable {
    /**
     * Kind 0 selects the plain connect; any other value, negative included, takes the branch that
     * also clears connecting.
     */
    public final int kind;
    public final WebSocketClient service;
    public final Context context;

    public ContextTask(WebSocketClient service, Context context, int kind) {
        this.kind = kind;
        this.service = service;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    WebSocketClient service = this.service;
                    Checks.checkNotNullParameter("this$0", service);
                    Context context = this.context;
                    Checks.checkNotNull(context);
                    service.connect(context);
                    return;
                }
            default:
                {
                    Context context = this.context;
                    WebSocketClient service = this.service;
                    Checks.checkNotNullParameter("this$0", service);
                    AtomicBoolean connecting = service.connecting;
                    try {
                        Checks.checkNotNull(context);
                        service.connect(context);
                    } finally {
                        // In finally, so connecting is false even when connect throws.
                        connecting.set(false);
                    }
                    return;
                }
        }
    }
}
