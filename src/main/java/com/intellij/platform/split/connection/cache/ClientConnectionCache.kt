/*
 * Keeps a concurrent map from ClientId to WireEntry and, depending on the constructor flags, runs
 * background sweeps that disconnect entries. Entries enter through put, which ties each one to its
 * protocol lifetime so that the entry is removed again when that lifetime ends. Entries leave
 * through disconnect, which deletes the map entry at once and then releases the transport on the
 * EDT. With reconnect on, one loop compares each entry's lastSeen stamp (set by refresh or
 * updateLastSeen, cleared by close) against connectTimeout. With keepAlive on, another loop
 * compares a value read from the entry's session against the expiry limit. Every log text comes
 * from decodeString, whose tables the companion's init block fills when the class is first loaded.
 */
package com.intellij.platform.split.connection.cache

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.core.wire.ConnectionInfo
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.config.options.ConnectionHub
import com.intellij.platform.split.connection.transport.WireDelays
import com.intellij.platform.split.connection.transport.wire.storage.WireStorage
import com.jetbrains.codeWithMe.model.z
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay
import org.jetbrains.annotations.TestOnly
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration

/**
 * One logger, shared by every instance and by the companion's extension functions.
 */
private val logger = Logger.getInstance(ClientConnectionCache::class.java)

/**
 * The lifetime scopes both sweep loops and every disconnect coroutine. keepAlive and reconnect
 * choose which loops start. connectTimeout has no fallback, while a null idleTimeout or
 * expiryMillis falls back to the ConnectionHub settings.
 */
class ClientConnectionCache(
    private val lifetime: Lifetime,
    private val keepAlive: Boolean = true,
    private val reconnect: Boolean = false,
    private val connectTimeout: Duration? = null,
    private val idleTimeout: Duration? = null,
    private val expiryMillis: Long? = null
) : WireStorage {

    // Keyed by the id given to put. ConcurrentHashMap lets the IO loops and callers read and
    // remove at the same time, and iterating over its values while disconnect removes entries does
    // not throw ConcurrentModificationException.
    private val entries = ConcurrentHashMap<ClientId, WireEntry>()

    // Unlike the other two getters, this one has no settings fallback: a null connectTimeout makes
    // it throw IllegalStateException.
    private fun getConnectTimeout(): Duration {
        if (connectTimeout != null) {
            return connectTimeout
        }

        throw IllegalStateException(decodeString(617502610, 617510893, 86557093421668L))
    }

    // The setting holds a Kotlin Duration, which is converted because the loops and delay work
    // with java.time.Duration.
    private fun getIdleTimeout(): Duration {
        if (idleTimeout != null) {
            return idleTimeout
        }
        return ConnectionHub.idleTimeoutSetting.value.toJavaDuration()
    }

    private fun getExpiryMillis(): Long {
        return expiryMillis ?: ConnectionHub.expiryMillisSetting.value
    }

    // Read straight from the concurrent map, so the count can change as soon as it is returned.
    val size: Int get() = entries.size

    // The debug text is built only when debug logging is enabled, and a null timeout prints as
    // null.
    init {
        val key = 19098482007849L
        logger.debug {
            "${decodeString(-1237554472, 1237571191, key)}$keepAlive" +
                    "${decodeString(-1237554469, 1237571899, key)}$reconnect" +
                    "${decodeString(-1237554470, 1237568376, key)}${connectTimeout?.let { Formats.formatDuration(it) }}" +
                    "${decodeString(-1237554467, -1237558184, key)}${idleTimeout?.let { Formats.formatDuration(it) }}" +
                    "${decodeString(-1237554468, -1237579459, key)}$expiryMillis"
        }

        // Logs once when the cache lifetime terminates; nothing else runs then.
        lifetime.onTermination {
            logInit()
        }
        // The getConnectTimeout call is made only for its check: with reconnect on and no
        // connectTimeout, construction throws before any loop is launched.
        if (reconnect) {
            getConnectTimeout()
            lifetime.launch(Dispatchers.IO) {
                runTimeoutLoop(lifetime)
            }
        }
        // Independent of reconnect, so both loops can run at once, each on Dispatchers.IO.
        if (keepAlive) {
            lifetime.launch(Dispatchers.IO) {
                runExpiryLoop(lifetime)
            }
        }
    }

    // Logs at info level on every call, so frequent polling adds a log line per query.
    fun contains(clientId: ClientId): Boolean {
        val key = 90208806033473L
        val result = entries.containsKey(clientId)
        logger.info("${decodeString(1607921080, -1607915921, key)}${clientId.value}${decodeString(1607921083, 1607908923, key)}$result")
        return result
    }

    // For callers that treat a missing entry as an error: it throws IllegalStateException instead
    // of returning null.
    fun requireEntry(clientId: ClientId): WireEntry {
        val key = 65142150324457L
        return findEntry(clientId)
            ?: throw IllegalStateException("${decodeString(381342997, -381321849, key)}${clientId.value}${decodeString(381342996, -381339253, key)}")
    }

    // Same lookup as getEntry, plus an info log of the id and the found entry (null when absent).
    fun findEntry(id: ClientId): WireEntry? {
        val key = 105587621463767L
        val wireEntry = entries[id]
        logger.info("${decodeString(145470249, -145470818, key)}${id.value}${decodeString(145470248, 145471680, key)}$wireEntry")
        return wireEntry
    }

    fun getAllEntries(): List<WireEntry> {
        return entries.values.toList()
    }

    // WireStorage lookup with no logging, unlike findEntry.
    override fun getEntry(clientId: ClientId): WireEntry? = entries[clientId]

    override fun getEntries(): List<WireEntry> = getAllEntries()

    // Null when there is no entry or when any step of the chain returns null.
    override fun getDelays(clientId: ClientId): WireDelays? = getEntry(clientId)?.connection()?.protocol()?.delays()

    override fun toString(): String = entries.values.joinToString("; ")

    fun filterEntries(
        predicate: (ClientId, WireEntry) -> Boolean
    ): List<WireEntry> {
        // A LinkedHashMap keeps the matches in the order the concurrent map's iteration met them.
        // Because that iteration is weakly consistent, entries added or removed during the scan
        // may or may not be seen.
        val matched = linkedMapOf<ClientId, WireEntry>()
        entries.forEach { (clientId, wireEntry) ->
            if (predicate(clientId, wireEntry)) {
                matched[clientId] = wireEntry
            }
        }
        return matched.values.toList()
    }

    // Null in two separate cases, each logged on its own: no entry for the id, or an entry whose
    // session yields no connectionInfo.
    fun findSession(id: ClientId): ClientSession? {
        val key = 46993491112295L
        logger.info("${decodeString(-2041052026, -2041047387, key)}${id.value}")
        val wireEntry: WireEntry = findEntry(id) ?: run {
            logger.info("${decodeString(-2041052027, 2041028152, key)}${id.value}${decodeString(-2041052028, -2041033905, key)}")
            return null
        }

        val connectionInfo: ClientSession? = wireEntry.info.session.connectionInfo()
        if (connectionInfo == null) {
            logger.info("${decodeString(-2041052029, -2041032178, key)}${wireEntry.info.session.name}")
            return null
        } else {
            logger.info("${decodeString(-2041052030, -2041041601, key)}${id.value}")
            return connectionInfo
        }
    }

    // create runs only when findEntry returns null. The new entry then goes through put, so put's
    // duplicate check and lifetime binding apply to it as well.
    fun getOrCreate(id: ClientId, create: () -> WireEntry): WireEntry =
        findEntry(id) ?: create().also { put(id, it) }

    fun put(id: ClientId, entry: WireEntry) {
        val key = 58875232360301L
        val sessionName = entry.info.session.presentableName
        logger.info("${decodeString(-179330428, 179307435, key)}$sessionName${decodeString(-179330425, -179318243, key)}${id.value}${decodeString(-179330426, 179322565, key)}")

        // bracketIfAlive pairs the insert with removeQuietly on the entry's own protocol lifetime,
        // so the entry leaves the map when that lifetime terminates, without any disconnect call.
        entry.info.protocol.lifetime.bracketIfAlive({
            putIfAbsentChecked(id, entry)
        }, {
            removeQuietly(id)
        })
        logger.info("${decodeString(-179330431, 179307467, key)}$sessionName${decodeString(-179330432, -179326331, key)}${id.value}${decodeString(-179330429, 179318499, key)}")
    }

    // Throws via requireEntry when the id is unknown; removeIfPresent is the variant that
    // tolerates that case.
    fun closeById(clientId: ClientId) {
        logger.info("${decodeString(-2090013405, -2090028630, 105920393435340L)}${clientId.value}")
        disconnect(requireEntry(clientId))
    }

    // Removal is by the entry's session id, not by the key the caller used, so it removes
    // something only when put stored the entry under that same id.
    private fun disconnect(entry: WireEntry) {
        val key = 25329733174320L
        val info: ConnectionInfo = entry.info
        // Removed right away, on the caller's thread, so later lookups miss the entry even before
        // the transport is released.
        val removedEntry: WireEntry? = entries.remove(info.session.id)
        logger.info("${decodeString(-1983925792, -1983936134, key)}${info.session.presentableName}${decodeString(-1983925791, -1983923282, key)}${entry.info.session.id.value}")

        // ModalityState.any() lets the release run on the EDT even while a modal dialog is
        // showing. The coroutine belongs to the cache lifetime, not to the entry's lifetime.
        lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            removeAndNotify(info, removedEntry)
        }
    }

    // A no-op apart from logging when no entry exists.
    fun removeIfPresent(clientId: ClientId) {
        val key = 91471881930364L
        logger.info("${decodeString(1963439023, 1963434014, key)}${clientId.value}")
        val wireEntry = findEntry(clientId)
        logger.info("${decodeString(1963438976, -1963451630, key)}${clientId.value}${decodeString(1963439016, -1963442453, key)}${wireEntry != null}")
        wireEntry?.let(::disconnect)
    }

    // An unknown id is only logged and then ignored, so refresh never adds an entry.
    fun refresh(id: ClientId) {
        val key = 31702207363475L
        logger.info("${decodeString(1053740102, -1053740207, key)}${id.value}${decodeString(1053740101, 1053723312, key)}")
        val wireEntry = findEntry(id) ?: run {
            logger.info("${decodeString(1053740143, -1053727491, key)}${id.value}${decodeString(1053740100, 1053737442, key)}")
            return
        }
        updateLastSeen(wireEntry)
    }

    fun updateLastSeen(wireEntry: WireEntry) {
        val key = 124169184671916L
        // The Long result of this reflected call becomes the entry's lastSeen, and isExpired later
        // compares it with connectTimeout milliseconds.
        val args = z.d()
        val method = z.d(-470481630198954464L, key)
        val now: Long = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        val sessionName = wireEntry.info.session.presentableName
        // The result is read as epoch milliseconds and formatted in the JVM default zone, for the
        // log line only.
        val time = timestampFormatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(now))
        logger.info("${decodeString(1680133493, 1680132440, key)}$sessionName${decodeString(1680133494, -1680136330, key)}$time${decodeString(1680133495, -1680130177, key)}$now")
        wireEntry.lastSeen = now
    }

    fun closeIfPresent(clientId: ClientId) {
        val wireEntry = findEntry(clientId) ?: return
        close(wireEntry)
    }

    fun close(wireEntry: WireEntry) {
        val key = 76382025431627L
        logger.info("${decodeString(327028629, 327053352, key)}${wireEntry.info.session.presentableName}${decodeString(327028608, 327029799, key)}")
        // The entry stays in the map. With lastSeen null, isExpired returns false and checkTimeout
        // skips it, so neither sweep disconnects it until lastSeen is set again.
        wireEntry.lastSeen = null
    }

    private fun expireIfStale(wireEntry: WireEntry) {
        val key = 133108500440207L
        val sessionName = wireEntry.info.session.presentableName
        logger.debug { "${decodeString(-1126002349, -1125975461, key)}$sessionName${decodeString(-1126002350, 1125989308, key)}" }
        // The log line below calls getConnectTimeout, which cannot throw here because isExpired
        // returns true only when connectTimeout is set.
        if (!isExpired(wireEntry)) {
            logger.debug { "${decodeString(-1126002351, -1125978388, key)}$sessionName${decodeString(-1126002352, -1125975144, key)}" }
            return
        }
        logger.info("${decodeString(-1126002351, -1125978388, key)}$sessionName${decodeString(-1126002353, 1125983465, key)}${Formats.formatDuration(getConnectTimeout())}${decodeString(-1126002354, 1126004247, key)}")
        disconnect(wireEntry)
    }

    // Goes through requireEntry, so an unknown id throws instead of returning false.
    @TestOnly
    fun isExpiredForTest(clientId: ClientId): Boolean = isExpiredById(clientId)

    private fun isExpiredById(id: ClientId): Boolean = isExpired(requireEntry(id))

    private fun isExpired(entry: WireEntry): Boolean {
        val key = 46019867598514L
        val sessionName = entry.info.session.presentableName
        logger.debug { "${decodeString(-706974868, -706997039, key)}$sessionName${decodeString(-706974850, 706973756, key)}" }
        // This checks the field, not getConnectTimeout, so a cache without connectTimeout never
        // expires anything.
        if (connectTimeout == null) {
            logger.debug { "${decodeString(-706974868, -706997039, key)}$sessionName${decodeString(-706974849, -706973441, key)}" }
            return false
        }

        val last = entry.lastSeen
        if (last == null) {
            logger.info("${decodeString(-706974868, -706997039, key)}$sessionName${decodeString(-706974852, -706971114, key)}")
            return false
        }
        // Example: lastSeen 10_000 and a 30 s timeout give threshold 40_000. A second call to the
        // same reflected method supplies nowMillis.
        val threshold = last + getConnectTimeout().toMillis()
        val args = z.d()
        val method = z.d(6874421881976234046L, key)
        val nowMillis: Long = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // The boundary counts as expired: nowMillis equal to the threshold falls through and
        // returns true.
        if (nowMillis < threshold) {
            // Integer division truncates. With nowMillis 25_000, the remaining 15_000 ms gives 15
            // s and then 0 min. With 95_999 ms remaining, it gives 95 s and then 1 min.
            val remainingSec = (threshold - nowMillis).div(1_000)
            val remainingMin = remainingSec / 60
            logger.debug {
                "${decodeString(-706974868, -706997039, key)}$sessionName${decodeString(-706974851, -706987477, key)}$remainingSec" +
                        "${decodeString(-706974974, -706996156, key)}$remainingMin${decodeString(-706974973, 706980035, key)}"
            }
            return false
        }
        logger.info("${decodeString(-706974868, -706997039, key)}$sessionName${decodeString(-706974976, -706979766, key)}$entry")
        return true
    }

    // Public, so callers can run the reconnect sweep on demand as well as from runTimeoutLoop.
    // Each stale entry is disconnected inside the iteration.
    fun expireStaleEntries() {
        val key = 105554861077860L
        logger.debug { "${decodeString(1744797868, -1744819740, key)}${entries.size}" }
        entries.values.forEach(::expireIfStale)
    }

    // The keepAlive sweep: it applies checkTimeout to every entry present during the weakly
    // consistent iteration.
    private fun checkAllTimeouts() {
        val key = 116185790797654L
        logger.debug { "${decodeString(-1664490852, 1664513772, key)}${entries.size}" }
        entries.values.forEach(::checkTimeout)
    }

    private fun checkTimeout(wireEntry: WireEntry) {
        val key = 7741021315987L
        val sessionName = wireEntry.info.session.presentableName
        logger.debug { "${decodeString(1490245197, 1490233840, key)}$sessionName${decodeString(1490245201, -1490227569, key)}" }
        // Shares the same exemption as isExpired: an entry whose lastSeen was cleared by close is
        // never disconnected here.
        if (wireEntry.lastSeen == null) {
            logger.debug { "${decodeString(1490245197, 1490233840, key)}$sessionName${decodeString(1490245200, 1490254541, key)}" }
            return
        }
        // The value compared is the session's own lastSeen, not the entry's stamp that
        // updateLastSeen sets.
        val sessionTimeout = wireEntry.info.session.lastSeen
        // Values up to and including the limit keep the entry. Example: with a limit of 1_000, a
        // value of 1_000 stays and 1_001 is disconnected.
        if (sessionTimeout <= getExpiryMillis()) {
            logger.debug {
                "${decodeString(1490245197, 1490233840, key)}$sessionName${decodeString(1490245207, 1490242877, key)}${formatSize(sessionTimeout)}" +
                        "${decodeString(1490245206, -1490251721, key)}${formatSize(getExpiryMillis())}"
            }
            return
        }
        logger.info(
            "${decodeString(1490245197, 1490233840, key)}$sessionName${decodeString(1490245205, -1490235927, key)}${formatSize(sessionTimeout)}" +
                    "${decodeString(1490245204, 1490235441, key)}${formatSize(getExpiryMillis())}"
        )
        disconnect(wireEntry)
    }

    // Both loops default to the idle timeout as their interval, read once when the loop starts, so
    // later setting changes do not alter a running loop.
    private suspend fun runTimeoutLoop(lifetime: Lifetime, delayTime: Duration = getIdleTimeout()) {
        runPeriodically(lifetime, delayTime, decodeString(-1820784223, -1820758561, 72140744899602L)) {
            expireStaleEntries()
        }
    }

    private suspend fun runExpiryLoop(lifetime: Lifetime, delayTime: Duration = getIdleTimeout()) {
        runPeriodically(lifetime, delayTime, decodeString(-87292941, -87286900, 32444095673927L)) {
            checkAllTimeouts()
        }
    }

    // Runs the action, then waits, for as long as both the lifetime and the coroutine are alive;
    // failures of the action are logged and do not stop the loop.
    private suspend fun runPeriodically(lifetime: Lifetime, interval: Duration, name: String, action: () -> Unit) {
        val key = 128201920548250L
        logger.info("${decodeString(1441740847, -1441727056, key)}$name${decodeString(1441740844, 1441726478, key)}$interval")
        // Both conditions are checked before every round. Ending either the cache lifetime or the
        // launching coroutine stops the loop after the current delay.
        while (lifetime.isAlive && coroutineContext.isActive) {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.error("${decodeString(1441740845, -1441738932, key)}$name${decodeString(1441740834, -1441744599, key)}${e.message}", e)
            }
            // The action runs first and the wait follows, so the first sweep happens right at
            // launch.
            delay(interval)
        }
    }

    // Example: 5_242_880 is printed together with 5 from toMegabytes, and 1_048_575 prints with 0,
    // because the division truncates.
    private fun formatSize(bytes: Long): String {
        val key = 103255673278554L
        val mbs = toMegabytes(bytes)
        return "$bytes${decodeString(364520928, -364543618, key)}$mbs${decodeString(364520929, 364523236, key)}"
    }

    private fun toMegabytes(bytes: Long): Long = bytes / 1024 / 1024

    // Runs from the onTermination hook, so it logs at shutdown despite its name.
    private fun logInit() {
        logger.info(decodeString(-1565189262, 1565169359, 75761657917134L))
    }

    companion object {

        /**
         * A single flag held in the companion and shared by every instance. No method of this
         * class reads it apart from isReady.
         */
        private var ready: Boolean = true

        @JvmStatic
        fun isReady(): Boolean {
            return ready
        }

        @JvmStatic
        fun isNotReady(): Boolean {
            return isReady().not()
        }

        @JvmStatic
        fun setReady(ready: Boolean) {
            ClientConnectionCache.ready = ready
        }

        /**
         * Both arrays are indexed by the slot that decodeString computes. The encoded array is
         * filled by the init block and the decoded array lazily, one slot per first request.
         */
        private val encryptedStrings = arrayOfNulls<String>(82)
        private val decodedStrings = arrayOfNulls<String>(82)

        // Per-entry shift used by decodeString, looked up by the first character of the encoded entry
        private val DECODE_SHIFTS = intArrayOf(
            45, 145, 83, 243, 235, 224, 199, 150, 74, 98, 14, 238, 85, 189, 0, 179,
            42, 27, 63, 10, 107, 21, 134, 106, 13, 126, 166, 210, 49, 88, 173, 78,
            137, 47, 19, 87, 64, 229, 108, 130, 120, 73, 33, 86, 216, 154, 57, 174,
            149, 16, 181, 32, 30, 46, 236, 35, 82, 138, 103, 66, 118, 153, 38, 226,
            123, 99, 37, 169, 114, 244, 197, 122, 232, 196, 234, 182, 136, 168, 241, 225,
            194, 111, 215, 247, 62, 18, 89, 171, 93, 43, 223, 195, 140, 159, 160, 61,
            200, 218, 249, 76, 52, 237, 92, 51, 34, 152, 221, 115, 192, 65, 163, 119,
            8, 94, 60, 101, 191, 28, 233, 125, 9, 202, 23, 246, 25, 227, 6, 4,
            203, 164, 84, 3, 180, 139, 80, 79, 161, 121, 183, 206, 67, 250, 55, 184,
            124, 214, 204, 155, 162, 133, 100, 40, 146, 102, 219, 116, 70, 127, 253, 17,
            26, 176, 209, 117, 213, 24, 240, 157, 220, 41, 7, 50, 96, 198, 142, 58,
            167, 170, 132, 53, 2, 144, 245, 143, 69, 59, 178, 242, 254, 5, 131, 22,
            97, 20, 129, 188, 201, 128, 222, 252, 187, 39, 141, 91, 207, 77, 112, 231,
            105, 110, 175, 68, 251, 230, 54, 239, 113, 208, 71, 56, 12, 217, 211, 135,
            95, 147, 104, 186, 193, 177, 228, 29, 31, 75, 165, 90, 48, 248, 109, 11,
            1, 148, 190, 81, 255, 44, 151, 185, 205, 212, 72, 158, 36, 15, 156, 172
        )

        // Splits the two length-prefixed data blocks into entries and unmasks each of them
        init {
            // count is the next free slot. More than 82 entries across the two blocks would
            // overflow the arrays.
            var count = 0
            // For this first block, the first entry's length is preset to 8 and is not stored.
            // Each following entry is preceded by one char that gives its length.
            var data = "r\u007b\u009a\u00b9\u00a6F\u0024#+\u0011\u00b1\u00f7\u00ca\u00f1+4\u00f7;\u0008\u00f3\u00e2qhCn\u00d5\u0017_h\u000e#]\u00b6y\u00a5\u008a\u0060\u00e7\u00d2\u00f5\u00c7S\u00f5\u00a2\u00d6\u001b\u00c5\u0009\u009dy\u001b\u00a1\u000cp\u00bcB\u00ae2\u00bc\u00aep\u00e5Yy<\u0011\u00af\u00aa\u00a8fQ\u00efe6\u00e7\u000a\u0017\u00d7\u000c\u00dc6\u009b\u00b7\u000e\u00df5\u00ac\u009e\u0098\u0091/\u0099\u00a0\u0085\u00c3)AJ\u000fN\u00d4\u0092\u00be\u00ce\u0006\u005c\u00f6\u000cvq\u00c3ic_\u0019n\u008f\u00fdh\u00d1\u00a3_\u00b9\u00dd\u001d\u00ec\u0008\u001f\u001f\u00c9\u00ba\u0012\u00d9\u009cgM\u00831\u00a67"
            var dataLength = data.length
            var chunkLength = 8
            var mask = 10
            var lastBlock = false
            // Starting at -1 lets the increment at the top of the loop land on the first char. On
            // later rounds the same increment steps past the length char.
            var index = -1
            while (true) {
                index++
                val chars = data.substring(index, index + chunkLength).toCharArray()
                for (i in chars.indices) {
                    // The constant cycles with period 7 over positions within an entry. It is
                    // combined with the block-wide mask, so the same encoded char unmasks
                    // differently at different positions.
                    val chunkMask = when (i % 7) {
                        0 -> 36
                        1 -> 112
                        2 -> 88
                        3 -> 61
                        4 -> 101
                        5 -> 35
                        else -> 110
                    }
                    chars[i] = (chars[i].code xor (mask xor chunkMask)).toChar()
                }
                encryptedStrings[count++] = String(chars).intern()
                // After this step, index points at the next entry's length char. Example: an
                // 8-char entry at 0..7 leaves index 8, the length is read from 8, and the next
                // entry starts at 9.
                index += chunkLength
                if (index < dataLength) {
                    chunkLength = data[index].code
                    continue
                }
                // The first block's end loads the second block once. The flag stops the loop at
                // the second block's end.
                if (lastBlock) {
                    break
                }
                data = "SZ\u00bb\u0098\u0087g\u0005\u0002\u0095\u00f0\u000a\u00fbN6\u0002\u00f0\u0017\u00a6\u0007\u00db\u00a9\u00b0\u0003A\u00d8\u00cd\u0008SZ\u00bb\u0098\u0087g\u0005\u0002\u0010t;R\u001c\u00c8/\u00fd\u00c8\u00cfc\u00cc*\u00d7\u00e3I\u000c\u000a\u00a9\u000d~\u008a\u00f4\u00d4\u00be\u00e7\u0099\u00f0\u0008SZ\u00bb\u0098\u0087g\u0005\u0002\u0008Ys\u00fb\u0097u\u0085\u00a1\u001f\u001bW\u0007\u00e6\u00d8\u00ea\u00bc\u00a2\u00d2\u0024/\u00b3xm\u0000\u00bf\u00cc/\u0080\u0012\u0096Q\u0099s\u00e4\u007f\u0099O\u0012s\u0087Vd\u0001.\u008fH\u00fc\u00cf\u0019\u00c4\u00a1r\u00be\u0097\u00f8\u000c\u0008\u007b\u00041\u00b7\u00bb\u00edx\u00b2\u0008SZ\u00bb\u0098\u0087g\u0005\u0002 \u00adh\u007f\u00cb\u00e1\u00e7\u00d6\u00f9\u000a.\u00c3\u00a9-\u00fc\u0011-\u00deb\u008f\u00f4W2\u00d5\u0096e;.\u008dOh\u00c6\u00f3!\u00f07&r\u0013\u00f2\u0015H\u001aD\u00d2\u0017\u0013\u00e8'm\u0091\u009a\u00afH\u00fa\u001b\u009c\u00ba6\u00d5S~\u0002\u00b8\u00f8\u00d7\u00bc\u000c\u00a8\u00a6@\u00e2\u00abg\u00b8\u008c^w\u00c4\u00e4#\u00c9\u00b7<\u00bc\u00d3.\u00d5H\u00a1\u00d0(\u00d6\u0009\u0096\u0092GU\u00bf(\u00f7\u00c3\u00d2GB~\u0022a\u0018c\u009eD\u00da\u00da\u00bbu\u001c\u009a\u00a3:\u00e5\u00d8\u00f5\u000b\u00fc\u000dHfhh;w\u00e6V\u0003&\u00e8\u00ea\u00da\u00e6\u00af%\u00ff\u00d3\u00f0\u0008SZ\u00bb\u0098\u0087g\u0005\u0002\u0008SZ\u00bb\u0098\u0087g\u0005\u0002\u0008SZ\u00bb\u0098\u0087g\u0005\u0002\u0010\u0082\u00a5\u00cfH_\u00e0\u00e4\u00ea.\u00a1\u0002\u0060\u00f8\u00aa\u00b3\u0022\u000e\u00d7\u00af\u00cd\u00c3A\u0010\u00fbD\u00ea\u009e\u000aN\u0008\u0098\u000e6d\u00e3\u00ba\u0086k\u0010\u00fc\u00b4\u00a7\u00ae\u00b8:\u00f1\u000f\u009e\u0081L\u00c0%;\u00b3(\u00eb-t\u00f7n\u00d0G\u000e\u0009%\u0016\u0092::\u0094\u0001\u00076\u00b7[\u00bf:!\u00b4\u00b0\u00e7\u00a0\u0097\u0085\u0092\u0001\u0022.r?o;\u00d4Ne\u00e2\u009d\u00de\u00d2LDxW\u00a2m_\u0082\u00c6b2M!\u008e\u00f2\u0007\u00b1+\u008f\u00ca|UQHOi.B\u00da\u001c\u00e6\u001ep\u00da*\u000a\u001b~\u00e1\u00cc\u00f8\u00f1h\u0086\u00cds\u0017\u0001?\u000d\u00bd\u00f3\u001c\u001eK\u00f0F\u0005|I\u0080\u00df\u00a2\u0007\u0093\u00b4\u00ca0\u00f5q\u000c\u001b\u00af]\u00ca)Z\u00e1#K\u00dc\u00a98\u0008SZ\u00bb\u0098\u0087g\u0005\u0002\u0010\u008a\u00a5\u00b6o@\u00ccR\u00b4:\u00ecr\u00db\u0000\u00dd\u00b3\u00cb\u000ei' \u00ce@~\u00d2\u00da\u00e6e\u00d21\u0009p\u0012\u00c6\u009d4ui+\u0000\u001f\u00f8R\u00e1\u0082\u00be\u00ba]\u008e\u0084/\u000fv\u009e\u0019<:pBA\u00c3\u001d\u00ecT\u001a\u0091l)b\u008cA\u00bbl\u00ceJ\u0000\u0018\u00014d\u009bL\u00e2?d\u00df\u00c0\u0014\u00fe\u00c5\u00c5\u00ed\u008eJ\u00f1V;\u001av\u00c1\u00a5(\u00c8J\u00b0\u0060\u00a4c\u00ff\u0008SZ\u00bb\u0098\u0087g\u0005\u0002\u001e(\u0084\u000c\u00f2=\u00b0\u00bf;\u0087\u0012\u00c8\u00f0\u00ea\u00af\u00daG\u00b12\u00ff@1\u00a4\u000cG\u0092r\u00ec\u00b0\u00b9G\u0004\u00e0\u00fb\u00c5\u00d8\u0009=i\u00f1\u001d\u00b2AR\u00b4\u00c0\u0019\u00dc)G^jg\u00a9\u00c1EV\u0099\u0016\u00e8\u00ef\u008c\u0019\u00ea\u0011<\u0086\u00b1\u00aa\u00b7\u00ed)\u0009<MB\u00b0\u0006\u008c0\u0009\u00dd\u0010\u00c9[\u00e9\u00927%\u00e9#\u008f\u00986G~Nc\u00b1\u0010Q\u00c4\u00dd\u00b2\u00ff\u00ef8\u0024V\u0089\u00eb\u00a8\u00a9\u0095\u001a\u0019\u0013\u00134\u008b\u00be\u00bbp\u0088K5YRJ\u00f8b\u00f8z\u00c6\u00eaZ\u0012\u00a5\u00b0\u001e&x)\u00f1J!\u001d\u0099>\u009f\u00df\u00de\u008b\u00ab\u005c\u0018\u007b\u00b5\u0098\u009cW'*\u0080\u00b0 \u0001F\u0003\u00ca%r\u0094\u007b\u00ff2R\u00e7\u0005\u0098\u001d\u0080\u001a\u00e7i\u00b8\u0099\u00d3]\u001b\u00deg\u001e\u00ee\u0088\u0098aw\u001cYh\u0008\u00bf\u0004\u009ed\u00bf,\u007d)\u0017\u0016\u00cb5S\u00e2\u00ca\u009d\u00balV\u00fb\u008eb\u0011\u00dd\u0094\u008c\u00a2=\u00b3\u009f\u0006\u00da\u0004V\u00afA\u0013)\u0003\u0022\u009be\u00f9t\u00d9-r\u00ffZ\u0093\u001e\u00bbh\u00c9\u0013i\u00f6\u0083\u00c94\u00e3\u0097\u0080\u0085\u00beE\u0094\u00c0'\u0017\u00a5\u00c4\u00feV\u00912\u00d1\u00958\u0003i\u0092\u00bb O\u0002\u00e6#\u00f0\u0083\u00c0]h\u00c1 dX(\u00c4Z@\u008b\u00f9(\u00ea<K(\u00d8ol\u00b0\u0010\u00bc\u00a7\u001e\u0008SZ\u00bb\u0098\u0087g\u0005\u0002&4lZ\u00f6\u00c9r\u00ddc\u00cb\u0001I\u0097\u00c2\u00d1\u00ea?g@\u00be\u0080\u00f9\u00d1\u0086\u0015|\u0011\u001c\u0099h\u00fdS\u0088\u00f7\u000a\u00e1\u0016\u00f8\u00a4 \u00cd\u00d6D\u00ef\u00c8\u00a5r\u00c3X\u0022\u00b3!.\u0091\u00f6H\u000d\u000c&\u00a2\u009f\u0017\u0097Qo\u00a0o\u00f2c\u0016\u00d6\u00e7\u0017Z\u00c7\u00bc\u00d2\u00d3\u00ee\u00ba\u00b9\u00a2\u0007C\u00a2KV,\u00e1\u00b5\u0018\u00cap\u00cb\u000c\u00b7*+\u0095\u0095\u008eG\u00b7\u00ae\u0011\u007f\u00ec+\u00a3\u00a3\u00d95;\u0009\u0009Jh\u0024H\u0016wy\u000eXb\u008b\u00f2t\u0002\u00016Z3+\u00a3|:\u0004\u00a2 \u00aaw\u00bc\u00d6]\u007dY\u00e9\u00b8=\u008d\u00fe\u009e\u009b\u001d\u00d0U\u00f9\u00c1xE\u00e8(\u00c4\u00af\u001a\u00a0\u0093\u00a3\u009f\u00ea\u00af\u000d\u00b2\u0024\u00ad\u00a5,\u0060\u0005#\u001c\u001f\u008a\u0089\u00ff\u0004\u008d\u00da'\u0013\u0005\u001d\u0081|\u00e3\u00c2\u00140_\u00f1\u00c1z\u008a\u009f\u00e6\u001eB\u009f0\u00dcBY\u00f1\u0004\u0092#\u0099\u00147\u00c86\u00e0\u00cck\u0096\u00fad\u00a1\u00d4~\u0015\u00fe\u00e1\u00bb\u008f\u00a5m\u0088\u0013\u00d9\u00c0\u00eb\u00e1wK\u00e1\u00fe\u008a!\u0009n\u00ae\u00ed\u0087\u00f7|\u008f\u0092\u000f m\u00ceX\u00c0\u0094\u0000\u00bfp\u00828\u00fe?\u00f1\u00b0\u000c\u00a5q\u00c5\u0093\u00d2\u0088\u0010\u0097N=\u0060\u00f7\u0006)b\u001d\u00c3!\u00eb\u00102\u0060q4\u00cdm\u0014&\u0094\u009e#\u00a5\u0015k\u00e2!\u0008SZ\u00bb\u0098\u0087g\u0005\u0002\u0008\u00a8\u00cd\u00da\u009eH\u0090l)\u0004d\u00ddx\u000b\u0022\u00fcPO\u00f3\u00e3\u0009s\u00b6\u00d6%KBcy\u0004I8\u00f6\u00e7Q\u001c\u0001\u001a\u00f7\u0083\u009f2\u00db\u001d&\u0014n\u008a\u0099\u0012\u00cb\u000fW+\u00dd-\u0012\u00d0\u0099R\u00e4\u00220L\u0022\u00c7UX\u0017:\u0091w\u0007\u00f1\u00ae\u00efv:\u0094\u0004\u00f7\u005c\u001f\u00ebQ\u0081\u00edd\u0005*\u000c2\u000e\u00b7Z\u00ce|\u009d\u0092s\u00c3\u00d8@#D\u008bn\u0018\u0086c\u00c6P\u00a9f\u000f%\u00ce\u00df*\u008dJl\u00e5\u00cab\u00bb)\u0017\u00ec\u0080K\u00e8\u0017\u00a5\u00a8\u0009Gz9\u0006\u00e0\u00b3b\u00c3\u00cc\u00den\u00f9.W\u000b\u00c4\u0098Z\u00a5\u00d2"
                dataLength = data.length
                // The second block likewise starts with a preset length of 26, and it uses its own
                // mask.
                chunkLength = 26
                index = -1
                mask = 43
                lastBlock = true
            }
        }

        /**
         * Declared after the init block because companion initializers run in source order:
         * decodeString needs encryptedStrings to be filled before this pattern can be decoded.
         */
        private val timestampFormatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern(decodeString(-827343112, 827333251, 73228365040473L))

        /**
         * This extension sits in the companion so it can reach the instance's private entries
         * while staying private itself.
         */
        private fun ClientConnectionCache.putIfAbsentChecked(id: ClientId, entry: WireEntry) {
            val key = 55501418050050L
            // putIfAbsent keeps the first entry atomically. On a duplicate id the existing entry
            // stays in place and the new one is rejected with IllegalStateException.
            val prev = entries.putIfAbsent(id, entry)
            prev?.let {
                throw IllegalStateException(
                    "${decodeString(1850640319, -1850648501, key)}${id.value}${decodeString(1850640316, 1850649154, key)}" +
                            "${prev.info.session.presentableName}${decodeString(1850640317, 1850660070, key)}"
                )
            }
        }

        private fun ClientConnectionCache.removeQuietly(id: ClientId) {
            val key = 131702790985068L
            // Removes whatever entry is stored under the id, with no identity check, and does not
            // release the transport the way disconnect does.
            entries.remove(id)
            logger.info("${decodeString(1913823376, -1913845758, key)}${id.value}${decodeString(1913823436, -1913846751, key)}")
        }

        // The entry that left the cache ends its transport, so that its client is disconnected indeed
        private fun removeAndNotify(info: ConnectionInfo, removedEntry: WireEntry?) {
            (removedEntry?.info ?: info).transport.handle().release()
        }

        // Decodes the entry selected by id and key; results are cached per entry
        private fun decodeString(id: Int, seed: Int, key: Long): String {
            // Only the low 32 bits of the key take part, both in choosing the slot and in seeding
            // the masks.
            val intKey = key.toInt()
            // The id is mixed with the key and a constant and kept to 16 bits. The result must
            // fall within 0..81, or the array access throws.
            val slot = (id xor intKey xor 0x35f0) and 0xffff
            // The first request for a slot decodes it and later requests reuse the stored string.
            // The arrays are not synchronized, but the decoding is deterministic, so a repeated
            // decode stores the same text.
            if (decodedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The shift comes from the encoded first char's low byte, so it is the same on
                // every call for that slot.
                val shift = DECODE_SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor intKey
                // Two seed bytes give separate masks for even and odd positions. Example: a low
                // byte of 16 with a shift of 40 gives -24, which wraps to 232.
                var evenMask = (mixed and 0xff) - shift
                if (evenMask < 0) {
                    evenMask += 256
                }
                var oddMask = ((mixed and 0xffff) ushr 8) - shift
                if (oddMask < 0) {
                    oddMask += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenMask).toChar()
                        // After each use, the mask is rotated right by 3 within 8 bits and XORed
                        // with the decoded char, so every later char depends on all earlier chars
                        // in the same parity.
                        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddMask).toChar()
                        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned, so equal decoded texts share one String instance.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
