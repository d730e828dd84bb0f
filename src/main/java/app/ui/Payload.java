package app.ui;

/**
 * Empty base type for payload variants such as ByteArrayPayload; a WsCommand, so every variant
 * fits the WebSocket client's outgoing queue.
 */
public abstract class Payload extends WsCommand {
}
