package app.ui;

/**
 * Empty base type for payload variants such as ByteArrayPayload.
 */
public abstract class Payload {
}
