package app.ui;

/**
 * Base type of the items in the WebSocket client's outgoing queue. Payload and its variants
 * (text, audio, pong) extend it; {@link #CLOSE} tells the writer loop to stop.
 */
public abstract class WsCommand {
    /** The single close command, compared by identity. */
    public static final CloseFrame CLOSE = new CloseFrame();
}
