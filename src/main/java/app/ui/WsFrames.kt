package app.ui

/** Keep-alive text frame the writer sends after [WEBSOCKET_PING_SEND_INTERVAL_MS] without traffic. */
@JvmField
val WS_PING_FRAME: ByteArray = "{\"type\":\"ping\"}".toByteArray(Charsets.UTF_8)

/** Idle time in ms after which the writer sends [WS_PING_FRAME]. */
const val WEBSOCKET_PING_SEND_INTERVAL_MS: Long = 22_000L
