package com.intellij.platform.split.connection.cache

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.core.wire.ConnectionInfo
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.config.options.ConnectionHub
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

class ClientConnectionCache(
    private val lifetime: Lifetime,
    private val keepAlive: Boolean = true,
    private val reconnect: Boolean = false,
    private val connectTimeout: Duration? = null,
    private val idleTimeout: Duration? = null,
    private val expiryMillis: Long? = null
) {

    private val entries = ConcurrentHashMap<ClientId, WireEntry>()

    private fun getConnectTimeout(): Duration {
        if (connectTimeout != null) {
            return connectTimeout
        }

        throw IllegalStateException(decodeString(617502610, 617510893, 86557093421668L))
    }

    private fun getIdleTimeout(): Duration {
        if (idleTimeout != null) {
            return idleTimeout
        }
        return ConnectionHub.idleTimeoutSetting.value.toJavaDuration()
    }

    private fun getExpiryMillis(): Long {
        return expiryMillis ?: ConnectionHub.expiryMillisSetting.value
    }

    val size: Int get() = entries.size

    init {
        val key = 19098482007849L
        logger.debug {
            "${decodeString(-1237554472, 1237571191, key)}$keepAlive" +
                    "${decodeString(-1237554469, 1237571899, key)}$reconnect" +
                    "${decodeString(-1237554470, 1237568376, key)}${connectTimeout?.let { Formats.formatDuration(it) }}" +
                    "${decodeString(-1237554467, -1237558184, key)}${idleTimeout?.let { Formats.formatDuration(it) }}" +
                    "${decodeString(-1237554468, -1237579459, key)}$expiryMillis"
        }

        lifetime.onTermination {
            logInit()
        }
        if (reconnect) {
            getConnectTimeout()
            lifetime.launch(Dispatchers.IO) {
                runTimeoutLoop(lifetime)
            }
        }
        if (keepAlive) {
            lifetime.launch(Dispatchers.IO) {
                runExpiryLoop(lifetime)
            }
        }
    }

    fun contains(clientId: ClientId): Boolean {
        val key = 90208806033473L
        val result = entries.containsKey(clientId)
        logger.info("${decodeString(1607921080, -1607915921, key)}${clientId.value}${decodeString(1607921083, 1607908923, key)}$result")
        return result
    }

    fun requireEntry(clientId: ClientId): WireEntry {
        val key = 65142150324457L
        return findEntry(clientId)
            ?: throw IllegalStateException("${decodeString(381342997, -381321849, key)}${clientId.value}${decodeString(381342996, -381339253, key)}")
    }

    fun findEntry(id: ClientId): WireEntry? {
        val key = 105587621463767L
        val wireEntry = entries[id]
        logger.info("${decodeString(145470249, -145470818, key)}${id.value}${decodeString(145470248, 145471680, key)}$wireEntry")
        return wireEntry
    }

    fun getAllEntries(): List<WireEntry> {
        return entries.values.toList()
    }

    fun filterEntries(
        predicate: (ClientId, WireEntry) -> Boolean
    ): List<WireEntry> {
        val matched = linkedMapOf<ClientId, WireEntry>()
        entries.forEach { (clientId, wireEntry) ->
            if (predicate(clientId, wireEntry)) {
                matched[clientId] = wireEntry
            }
        }
        return matched.values.toList()
    }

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

    fun getOrCreate(id: ClientId, create: () -> WireEntry): WireEntry =
        findEntry(id) ?: create().also { put(id, it) }

    fun put(id: ClientId, entry: WireEntry) {
        val key = 58875232360301L
        val sessionName = entry.info.session.presentableName
        logger.info("${decodeString(-179330428, 179307435, key)}$sessionName${decodeString(-179330425, -179318243, key)}${id.value}${decodeString(-179330426, 179322565, key)}")

        entry.info.protocol.lifetime.bracketIfAlive({
            putIfAbsentChecked(id, entry)
        }, {
            removeQuietly(id)
        })
        logger.info("${decodeString(-179330431, 179307467, key)}$sessionName${decodeString(-179330432, -179326331, key)}${id.value}${decodeString(-179330429, 179318499, key)}")
    }

    fun closeById(clientId: ClientId) {
        logger.info("${decodeString(-2090013405, -2090028630, 105920393435340L)}${clientId.value}")
        disconnect(requireEntry(clientId))
    }

    private fun disconnect(entry: WireEntry) {
        val key = 25329733174320L
        val info: ConnectionInfo = entry.info
        val removedEntry: WireEntry? = entries.remove(info.session.id)
        logger.info("${decodeString(-1983925792, -1983936134, key)}${info.session.presentableName}${decodeString(-1983925791, -1983923282, key)}${entry.info.session.id.value}")

        lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            removeAndNotify(info, removedEntry)
        }
    }

    fun removeIfPresent(clientId: ClientId) {
        val key = 91471881930364L
        logger.info("${decodeString(1963439023, 1963434014, key)}${clientId.value}")
        val wireEntry = findEntry(clientId)
        logger.info("${decodeString(1963438976, -1963451630, key)}${clientId.value}${decodeString(1963439016, -1963442453, key)}${wireEntry != null}")
        wireEntry?.let(::disconnect)
    }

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
        val args = z.d()
        val method = z.d(-470481630198954464L, key)
        val now: Long = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        val sessionName = wireEntry.info.session.presentableName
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
        wireEntry.lastSeen = null
    }

    private fun expireIfStale(wireEntry: WireEntry) {
        val key = 133108500440207L
        val sessionName = wireEntry.info.session.presentableName
        logger.debug { "${decodeString(-1126002349, -1125975461, key)}$sessionName${decodeString(-1126002350, 1125989308, key)}" }
        if (!isExpired(wireEntry)) {
            logger.debug { "${decodeString(-1126002351, -1125978388, key)}$sessionName${decodeString(-1126002352, -1125975144, key)}" }
            return
        }
        logger.info("${decodeString(-1126002351, -1125978388, key)}$sessionName${decodeString(-1126002353, 1125983465, key)}${Formats.formatDuration(getConnectTimeout())}${decodeString(-1126002354, 1126004247, key)}")
        disconnect(wireEntry)
    }

    @TestOnly
    fun isExpiredForTest(clientId: ClientId): Boolean = isExpiredById(clientId)

    private fun isExpiredById(id: ClientId): Boolean = isExpired(requireEntry(id))

    private fun isExpired(entry: WireEntry): Boolean {
        val key = 46019867598514L
        val sessionName = entry.info.session.presentableName
        logger.debug { "${decodeString(-706974868, -706997039, key)}$sessionName${decodeString(-706974850, 706973756, key)}" }
        if (connectTimeout == null) {
            logger.debug { "${decodeString(-706974868, -706997039, key)}$sessionName${decodeString(-706974849, -706973441, key)}" }
            return false
        }

        val last = entry.lastSeen
        if (last == null) {
            logger.info("${decodeString(-706974868, -706997039, key)}$sessionName${decodeString(-706974852, -706971114, key)}")
            return false
        }
        val threshold = last + getConnectTimeout().toMillis()
        val args = z.d()
        val method = z.d(6874421881976234046L, key)
        val nowMillis: Long = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        if (nowMillis < threshold) {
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

    fun expireStaleEntries() {
        val key = 105554861077860L
        logger.debug { "${decodeString(1744797868, -1744819740, key)}${entries.size}" }
        entries.values.forEach(::expireIfStale)
    }

    private fun checkAllTimeouts() {
        val key = 116185790797654L
        logger.debug { "${decodeString(-1664490852, 1664513772, key)}${entries.size}" }
        entries.values.forEach(::checkTimeout)
    }

    private fun checkTimeout(wireEntry: WireEntry) {
        val key = 7741021315987L
        val sessionName = wireEntry.info.session.presentableName
        logger.debug { "${decodeString(1490245197, 1490233840, key)}$sessionName${decodeString(1490245201, -1490227569, key)}" }
        if (wireEntry.lastSeen == null) {
            logger.debug { "${decodeString(1490245197, 1490233840, key)}$sessionName${decodeString(1490245200, 1490254541, key)}" }
            return
        }
        val sessionTimeout = wireEntry.info.session.lastSeen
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
        while (lifetime.isAlive && coroutineContext.isActive) {
            try {
                action()
                delay(interval)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.error("${decodeString(1441740845, -1441738932, key)}$name${decodeString(1441740834, -1441744599, key)}${e.message}", e)
            }
        }
    }

    private fun formatSize(bytes: Long): String {
        val key = 103255673278554L
        val mbs = toMegabytes(bytes)
        return "$bytes${decodeString(364520928, -364543618, key)}$mbs${decodeString(364520929, 364523236, key)}"
    }

    private fun toMegabytes(bytes: Long): Long = bytes / 1024 / 1024

    private fun logInit() {
        logger.info(decodeString(-1565189262, 1565169359, 75761657917134L))
    }

    companion object {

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
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 8
            var mask = 10
            var lastBlock = false
            var index = -1
            while (true) {
                index++
                val chars = data.substring(index, index + chunkLength).toCharArray()
                for (i in chars.indices) {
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
                index += chunkLength
                if (index < dataLength) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = 26
                index = -1
                mask = 43
                lastBlock = true
            }
        }

        private val timestampFormatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern(decodeString(-827343112, 827333251, 73228365040473L))

        private fun ClientConnectionCache.putIfAbsentChecked(id: ClientId, entry: WireEntry) {
            val key = 55501418050050L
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
            entries.remove(id)
            logger.info("${decodeString(1913823376, -1913845758, key)}${id.value}${decodeString(1913823436, -1913846751, key)}")
        }

        private fun removeAndNotify(info: ConnectionInfo, removedEntry: WireEntry?) {
        }

        // Decodes the entry selected by id and key; results are cached per entry
        private fun decodeString(id: Int, seed: Int, key: Long): String {
            val intKey = key.toInt()
            val slot = (id xor intKey xor 0x35f0) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val shift = DECODE_SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor intKey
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
                        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddMask).toChar()
                        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
