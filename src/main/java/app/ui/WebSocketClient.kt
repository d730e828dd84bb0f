/*
 * Implements a small WebSocket client on raw sockets that exchanges JSON text and 16-bit PCM audio
 * with a server. startConnect or reconnect start a thread running connect, which tries each base
 * URL through tryConnect. A successful handshake publishes the socket, sets connected and starts
 * one writer and one reader thread bound to that socket. Senders enqueue into the bounded outgoing
 * queue, which writerLoop drains, and readerLoop hands parsed frames to onFrame. When either loop
 * ends, or disconnect runs, the socket is torn down and the voice session is reset if the link was
 * live.
 */
package app.ui

import android.content.Context
import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

internal class WebSocketClient(session: VoiceSession) {
        /**
         * Serializes connect attempts so only one handshake runs at a time. The second isConnected
         * check inside connect depends on this lock.
         */
        val lock = Any()
        @JvmField val connected = AtomicBoolean(false)
        /**
         * Set by startConnect so a second caller cannot launch another connect thread while one is
         * running.
         */
        @JvmField val connecting = AtomicBoolean(false)
        @JvmField @Volatile var socket: Socket? = null
        /**
         * Holds at most 160 commands. When it is full, sendJson fails, while sendShorts may evict
         * queued audio.
         */
        @JvmField val outgoing = LinkedBlockingQueue<WsCommand>(160)
        /**
         * Supplies both the handshake key bytes and the per-frame masks.
         */
        val random = SecureRandom()

        /**
         * connected alone is not enough: once either loop has closed the socket, the link counts
         * as down.
         */
        fun isConnected(): Boolean = connected.get() && socket?.isClosed == false

        fun startConnect(context: Context) {
            // Only one caller wins the compareAndSet. The finally resets the flag even when
            // connect throws.
            if (isConnected() || !connecting.compareAndSet(false, true)) return
            val appContext = context.applicationContext
            Thread({
                try {
                    connect(appContext)
                } finally {
                    connecting.set(false)
                }
            }, "CysaRel-WsConnect").apply { isDaemon = true }.start()
        }

        fun reconnect(context: Context, preferFastStart: Boolean) {
            disconnect()
            // When preferFastStart is false, this only tears down the link, and a later
            // startConnect must reopen it.
            if (preferFastStart) {
                // Network switch: reconnect on a fresh background thread.
                val appContext = context.applicationContext
                Thread({ connect(appContext) }, "CysaRel-WsNetSwitch").apply { isDaemon = true }.start()
            }
        }

        fun disconnect() {
            val was = connected.getAndSet(false)
            outgoing.clear()
            // CLOSE is queued after the clear so the writer thread returns at its next poll.
            outgoing.offer(WsCommand.CLOSE)
            val old = socket
            socket = null
            try { old?.close() } catch (_: Throwable) {}
            // The session is reset only when this call flipped connected from true, so a second
            // disconnect does not reset again.
            if (was) VoiceSession.resetVoiceSession("closed")
        }

        fun closeIfCurrent(s: Socket, reason: String) {
            var wasConnected = false
            // Only the loop that owns the published socket clears shared state. A loop left over
            // from an older socket just closes its own socket and leaves a newer connection
            // untouched.
            if (socket === s) {
                socket = null
                wasConnected = connected.compareAndSet(true, false)
                outgoing.clear()
            }
            try { s.close() } catch (_: Throwable) {}
            if (wasConnected) VoiceSession.resetVoiceSession(reason)
        }

        fun sendJson(obj: JSONObject): Boolean {
            if (!isConnected()) return false
            // A full queue makes this return false without evicting anything.
            return outgoing.offer(ByteArrayPayload(obj.toString().toByteArray(Charsets.UTF_8)))
        }

        fun sendShorts(samples: ShortArray, count: Int): Boolean {
            if (!isConnected() || count <= 0) return false
            // Encodes little-endian 16-bit PCM. For example, sample 0x1234 becomes bytes 0x34 then
            // 0x12.
            val bytes = ByteArray(count * 2)
            var j = 0
            var i = 0
            while (i < count) {
                val s = samples[i].toInt()
                bytes[j++] = (s and 0xff).toByte()
                bytes[j++] = ((s ushr 8) and 0xff).toByte()
                i++
            }
            // When the queue is full, drop the oldest audio chunks to make room.
            while (!outgoing.offer(AudioChunk(bytes, bytes.size))) {
                val head = outgoing.peek()
                // Audio never displaces a queued JSON payload or CLOSE; in that case the new chunk
                // is dropped and false is returned.
                if (head is AudioChunk) outgoing.poll() else return false
            }
            return true
        }

        fun connect(context: Context) {
            // This fast path skips the lock. The same check is repeated under the lock because
            // another thread may have connected in between.
            if (isConnected()) return
            synchronized(lock) {
                if (isConnected()) return
                val token = ChatStore.getAuthToken(context)
                val deviceId = ChatStore.INSTANCE.getPersistentDeviceId(context)
                val deviceName = ChatStore.getDeviceName()
                val e2eeKey = ChatStore.getE2eeKey(context)
                // `token` receives the E2EE key here. `onFrame` passes it to `decryptPayload`.
                this.token = e2eeKey
                // URLs are tried in order, and the first successful handshake is remembered. If
                // every URL fails, connect returns quietly with connected still false.
                for (baseUrl in DaniApiClient.buildBaseUrlOrder(context)) {
                    if (tryConnect(baseUrl, token, deviceId, deviceName, e2eeKey)) {
                        DaniApiClient.rememberActiveBaseUrl(baseUrl)
                        return
                    }
                }
                return
            }
        }

        /**
         * Any failure, including a rejected upgrade or an unverified host, is swallowed. The
         * partial socket is closed and false is returned, so connect moves on to the next URL.
         */
        fun tryConnect(baseUrl: String, token: String, deviceId: String, deviceName: String, e2eeKey: String): Boolean {
            var s: Socket? = null
            return try {
                val base = baseUrl.trim().trimEnd('/')
                val uri = URI("$base/api/dani/ws")
                // A URI without a scheme is treated as secure, and both https and wss select TLS.
                val scheme = (uri.scheme ?: "https").lowercase()
                val secure = scheme == "https" || scheme == "wss"
                val host = uri.host ?: return false
                val port = if (uri.port > 0) uri.port else if (secure) 443 else 80
                val path = (uri.rawPath ?: "/api/dani/ws").ifEmpty { "/api/dani/ws" } +
                    (uri.rawQuery?.takeIf { it.isNotEmpty() }?.let { "?$it" } ?: "")
                s = Socket()
                s.tcpNoDelay = true
                s.keepAlive = true
                // A 5.5 s timeout covers only the plain TCP connect, before any TLS.
                s.connect(InetSocketAddress(host, port), 5500)
                if (secure) {
                    // TLS is layered over the already connected socket. With autoClose set to
                    // true, closing the SSL socket also closes the underlying one.
                    val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(s, host, port, true) as SSLSocket
                    s = ssl
                    s.tcpNoDelay = true
                    try {
                        // If the platform rejects the explicit SNI name, the handshake proceeds
                        // with the default parameters.
                        s.sslParameters = s.sslParameters.apply {
                            serverNames = listOf(SNIHostName(host))
                        }
                    } catch (_: Throwable) {}
                    // The 8 s read timeout bounds the TLS handshake and the wait for the upgrade
                    // response.
                    s.soTimeout = 8000
                    s.startHandshake()
                    // A bare SSLSocket does not check the hostname, so the name is verified
                    // against the session after the handshake.
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
                        throw IOException("WS host not verified: $host")
                    }
                } else {
                    s.soTimeout = 8000
                }
                val key = ByteArray(16).also(random::nextBytes).let { Base64.encodeToString(it, Base64.NO_WRAP) }
                // The Host header carries the port only when it differs from the scheme's default.
                val hostHeader = if ((secure && port != 443) || (!secure && port != 80)) "$host:$port" else host
                val request = buildString {
                    append("GET ").append(path).append(" HTTP/1.1\r\n")
                    append("Host: ").append(hostHeader).append("\r\n")
                    append("Upgrade: websocket\r\n")
                    append("Connection: Upgrade\r\n")
                    append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                    append("Sec-WebSocket-Version: 13\r\n")
                    // The same token is sent under both header names.
                    append("X-Dani-Token: ").append(token).append("\r\n")
                    append("X-Tjmas-Token: ").append(token).append("\r\n")
                    if (deviceId.isNotEmpty()) append("X-Dani-Device-Id: ").append(deviceId).append("\r\n")
                    if (deviceName.isNotEmpty()) append("X-Dani-Device-Name: ").append(deviceName).append("\r\n")
                    // This header only announces the cipher scheme; the key itself is not sent.
                    if (e2eeKey.isNotEmpty()) append("X-Dani-E2EE: aes-256-gcm-v1\r\n")
                    append("\r\n")
                }
                val input = BufferedInputStream(s.getInputStream(), 32 * 1024)
                val output = BufferedOutputStream(s.getOutputStream(), 16 * 1024)
                output.write(request.toByteArray(Charsets.US_ASCII))
                output.flush()
                val status = readLine(input) ?: throw EOFException("Empty WS handshake")
                // Only the status line is checked for 101. The remaining headers are read and
                // discarded up to the blank line.
                if (" 101 " !in status) throw IllegalStateException("WS upgrade rejected: $status")
                while (true) {
                    val header = readLine(input) ?: throw EOFException("Incomplete WS headers")
                    if (header.isEmpty()) break
                }
                // After the upgrade, a read that blocks longer than 65 s throws in the reader and
                // closes the connection.
                s.soTimeout = 65000
                // Commands left from an earlier connection are dropped before the new socket is
                // published.
                outgoing.clear()
                socket = s
                // socket is assigned before connected, so isConnected cannot see connected with a
                // missing socket.
                connected.set(true)
                Thread({ writerLoop(s!!, output) }, "CysaRel-WsWriter").apply { isDaemon = true }.start()
                Thread({ readerLoop(s!!, input) }, "CysaRel-WsReader").apply { isDaemon = true }.start()
                true
            } catch (_: Throwable) {
                try { s?.close() } catch (_: Throwable) {}
                false
            }
        }

        private fun readerLoop(s: Socket, input: BufferedInputStream) {
            val header = ByteArray(2)
            val ext = ByteArray(8)
            val payload = ByteArray(8192)
            var frameBuf = payload
            // Frames are not reassembled and control opcodes get no special handling: every frame
            // goes to onFrame. Any error, including EOF or a read timeout, ends the loop silently.
            try {
                while (!s.isClosed) {
                    readFully(input, header, 2)
                    val b0 = header[0].toInt() and 0xff
                    val b1 = header[1].toInt() and 0xff
                    val opcode = b0 and 0x0f
                    val masked = (b1 and 0x80) != 0
                    if (masked) throw IOException("Server WS frame must not be masked")
                    var len = (b1 and 0x7f).toLong()
                    // A length of 126 means a 16-bit length follows, and 127 means a 64-bit length
                    // follows, both big-endian.
                    if (len == 126L) {
                        readFully(input, ext, 2)
                        len = ((ext[0].toLong() and 0xffL) shl 8) or (ext[1].toLong() and 0xffL)
                    } else if (len == 127L) {
                        readFully(input, ext, 8)
                        len = ((ext[0].toLong() and 0xffL) shl 56) or ((ext[1].toLong() and 0xffL) shl 48) or
                            ((ext[2].toLong() and 0xffL) shl 40) or ((ext[3].toLong() and 0xffL) shl 32) or
                            ((ext[4].toLong() and 0xffL) shl 24) or ((ext[5].toLong() and 0xffL) shl 16) or
                            ((ext[6].toLong() and 0xffL) shl 8) or (ext[7].toLong() and 0xffL)
                    }
                    val outLen = len.toInt()
                    // Negative lengths and lengths above 16 MiB abort the loop.
                    if (outLen < 0 || outLen > 16 * 1024 * 1024) throw IOException("WS frame too large")
                    // The buffer only grows and is reused, so onFrame must copy any bytes it
                    // keeps.
                    if (outLen > frameBuf.size) frameBuf = ByteArray(outLen)
                    if (outLen > 0) readFully(input, frameBuf, outLen)
                    onFrame(frameBuf, opcode, outLen)
                }
            } catch (_: Throwable) {
            } finally {
                closeIfCurrent(s, "closed")
            }
        }

        fun onFrame(buf: ByteArray, opcode: Int, len: Int) {
            if (opcode == 0x1) {
                try {
                    val text = String(buf, 0, len, Charsets.UTF_8)
                    if (text.isBlank()) return
                    // The stored E2EE key is passed as the decryption input. Parse, decrypt and
                    // handler errors are swallowed.
                    val inbound = E2eeCrypto.decryptPayload(org.json.JSONObject(text), token)
                    when (inbound.optString("type")) {
                        "pong" -> return
                        else -> VoiceSession.handleVoiceEvent(inbound)
                    }
                } catch (_: Throwable) {}
            } else if (opcode == 0x2 && len > 0) {
                val vs = AppState.state.get()
                // Binary audio is queued only while canPlayAudio accepts the current session and
                // generation; otherwise it is dropped.
                if (vs != null && AppState.canPlayAudio(vs.sessionId, vs.generation) && len > 0) {
                    // The copy is needed because the reader overwrites buf with the next frame.
                    val chunk = buf.copyOf(len)
                    vs.chunks.offer(chunk)
                }
            }
        }

        /**
         * Volatile because it is written on the connect thread and read on the reader thread.
         */
        @Volatile var token: String = ""

        private fun writerLoop(s: Socket, output: BufferedOutputStream) {
            val mask = ByteArray(4)
            val header = ByteArray(14)
            try {
                while (!s.isClosed) {
                    // When the poll times out on an idle queue, a ping text frame is sent to keep
                    // the link alive.
                    val item = outgoing.poll(WEBSOCKET_PING_SEND_INTERVAL_MS, TimeUnit.MILLISECONDS)
                    when (item) {
                        null -> writeFrame(output, 0x1, WS_PING_FRAME, WS_PING_FRAME.size, mask, header)
                        // Returning here lets the finally close the socket.
                        WsCommand.CLOSE -> return
                        is ByteArrayPayload -> writeFrame(output, 0x1, item.bytes, item.bytes.size, mask, header)
                        is AudioChunk -> writeFrame(output, 0x2, item.data, item.length, mask, header)
                    }
                }
            } catch (_: Throwable) {
            } finally {
                // The reason is "reconnect" when the writer stopped on a live link. After
                // disconnect, connected is already false, so "closed" is used.
                closeIfCurrent(s, if (connected.get()) "reconnect" else "closed")
            }
        }

        // Client-to-server frames are always masked with a fresh random key.
        @Throws(IOException::class)
        fun writeFrame(output: BufferedOutputStream, opcode: Int, payload: ByteArray, len: Int, mask: ByteArray, header: ByteArray) {
            mask.let(random::nextBytes)
            var idx = 0
            // The FIN bit is always set, so each message goes out as one unfragmented frame.
            header[idx++] = ((1 shl 7) or (opcode and 0x0f)).toByte()
            // Example: a 100-byte payload fits in the second header byte. A 300-byte payload uses
            // 126 plus bytes 0x01 0x2C. Anything above 65535 uses 127 plus eight big-endian bytes.
            // The 0x80 bit marks the payload as masked.
            when {
                len < 126 -> header[idx++] = (0x80 or len).toByte()
                len <= 0xffff -> {
                    header[idx++] = (0x80 or 126).toByte()
                    header[idx++] = ((len ushr 8) and 0xff).toByte()
                    header[idx++] = (len and 0xff).toByte()
                }
                else -> {
                    header[idx++] = (0x80 or 127).toByte()
                    val l = len.toLong()
                    var shift = 56
                    while (shift >= 0) {
                        header[idx++] = ((l ushr shift) and 0xffL).toByte()
                        shift -= 8
                    }
                }
            }
            // The 14-byte header covers the largest case: 2 base bytes, 8 length bytes and 4 mask
            // bytes.
            mask.copyInto(header, idx, 0, 4)
            idx += 4
            output.write(header, 0, idx)
            if (len > 0) {
                // A new array is allocated so the caller's payload, possibly still queued, is not
                // altered.
                val maskedPayload = ByteArray(len)
                var i = 0
                while (i < len) {
                    // Byte i is XORed with mask[i mod 4], and i and 3 computes that modulo.
                    maskedPayload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
                    i++
                }
                output.write(maskedPayload, 0, len)
            }
            output.flush()
        }

        companion object {
            @JvmStatic
            @Throws(IOException::class)
            fun readFully(stream: BufferedInputStream, buffer: ByteArray, length: Int) {
                // Loops because read may return fewer bytes than asked. Hitting end of stream
                // before length bytes throws EOFException.
                var offset = 0
                while (offset < length) {
                    val read = stream.read(buffer, offset, length - offset)
                    if (read < 0) throw EOFException()
                    offset += read
                }
            }

            // Reads one header line (up to 4096 chars), without the trailing CR/LF.
            @JvmStatic
            @Throws(IOException::class)
            fun readLine(stream: BufferedInputStream): String? {
                val builder = StringBuilder(96)
                while (builder.length < 4096) {
                    // Each byte maps directly to one char, so only ASCII header text decodes
                    // correctly.
                    val read = stream.read()
                    if (read < 0) {
                        // At end of stream a partial line is still returned; null comes back only
                        // when nothing was read.
                        return if (builder.isEmpty()) null else builder.toString().trimEnd('\r')
                    }
                    if (read == 10) return builder.toString().trimEnd('\r')
                    builder.append(read.toChar())
                }
                // A line reaching 4096 chars is cut there, and the rest is read as the next line.
                return builder.toString().trimEnd('\r')
            }
        }
    }
