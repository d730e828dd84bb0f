package app.ui;

/**
 * Queue item that ends the writer loop. The Java writer sends an empty close frame for it before
 * stopping; the only instance is WsCommand.CLOSE.
 */
public final class CloseFrame extends Payload {
    CloseFrame() {
    }
}
