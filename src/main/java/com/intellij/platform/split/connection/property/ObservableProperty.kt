/*
 * Holds a ConnectionState behind a ReentrantLock and publishes accepted changes through an rd
 * Signal, so it can be read, advised or collected as a Flow. Writes other than reset go through
 * updateValue, which, under the lock, compares the current and new states and then either throws,
 * returns false to ignore the write, or stores the new state and returns true. Only a true result
 * makes the caller fire the signal, and the fire happens after the lock is released. setIfChanged
 * adds a gate that lets a write start only from IdleState or ConnectingState. Error texts come
 * from a companion table that is unpacked once when the class loads and decoded per entry on first
 * use.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.Flow

class ObservableProperty : IProperty<ConnectionState>, IPropertyViewWithFlow<ConnectionState> {
  /**
   * Starts as IdleState; updateValue refuses any move back to IdleState, so only reset can return
   * here.
   */
  private var currentValue: ConnectionState = IdleState
  override var value: ConnectionState
    get() = currentValue
    set(newValue) {
      // Unlike setIfChanged, the setter does not check for IdleState or ConnectingState; it fires
      // only when updateValue reports a real transition.
      if (updateValue(newValue)) {
        changeSignal.fire(newValue)
      }
    }
  private val changeSignal = Signal<ConnectionState>()
  override val change: ISource<ConnectionState> get() = changeSignal
  private val lock = ReentrantLock()

  override fun set(newValue: ConnectionState) {
    value = newValue
  }

  fun setIfChanged(newValue: ConnectionState): Boolean {
    // The lock covers both the state check and updateValue, which takes the same lock again;
    // ReentrantLock lets the owning thread re-enter, and no other writer can change the state
    // between the check and the update.
    val isChanged = lock.withLock {
      when (value) {
        IdleState, ConnectingState -> updateValue(newValue)
        else -> false
      }
    }

    if (isChanged) {
      changeSignal.fire(newValue)
    }

    return isChanged
  }

  /**
   * action runs on the calling thread after listeners were notified; it is skipped when the gate
   * or updateValue rejects the write, and an exception from updateValue propagates before it.
   */
  fun setAndRun(newValue: ConnectionState, action: () -> Unit) {
    if (setIfChanged(newValue)) {
      action()
    }
  }

  override fun asFlow(): Flow<ConnectionState> {
    return ChannelHooks(this)
  }

  private fun updateValue(newValue: ConnectionState): Boolean {
    return lock.withLock {
      // Writing an equal state does nothing, so repeated writes of the same value never fire the
      // signal.
      if (currentValue == newValue) return false

      // Moving to IdleState from any different state is an error; reset is the only way back.
      if (newValue == IdleState) error(decrypt(550800975, 550813939, STRING_KEY) + currentValue + decrypt(550800968, -550825676, STRING_KEY))

      // Each pair of current and new state ends in one of three outcomes: throw, return false to
      // keep the current state silently, or store and return true. For example, ConnectedState to
      // DisconnectedState is stored, while ConnectionError to ConnectedState is dropped without
      // notice.
      when (currentValue) {
        is ConnectionError -> when (newValue) {
          is IdleState -> error(decrypt(550800969, 550806404, STRING_KEY))
          is ConnectionError, is ConnectedState -> return false
          is ValueHolder<*> -> error(decrypt(550800970, -550816808, STRING_KEY) + currentValue + decrypt(550800971, -550821673, STRING_KEY) + newValue)
          is ConnectingState -> error(decrypt(550800964, 550806499, STRING_KEY) + currentValue + decrypt(550800965, -550826687, STRING_KEY) + newValue)
        }
        is ValueHolder<*> -> when (newValue) {
          is IdleState -> error(decrypt(550800966, -550818407, STRING_KEY))
          is ConnectionError -> error(decrypt(550800964, 550806499, STRING_KEY) + currentValue + decrypt(550800965, -550826687, STRING_KEY) + newValue)
          is ConnectedState, is ValueHolder<*> -> return false
          is ConnectingState -> error(decrypt(550800964, 550806499, STRING_KEY) + currentValue + decrypt(550800965, -550826687, STRING_KEY) + newValue)
        }
        is ConnectedState -> when (newValue) {
          is IdleState -> error(decrypt(550800966, -550818407, STRING_KEY))
          DisconnectedState -> {
            currentValue = newValue
            return true
          }
          is ConnectionError, is ConnectingState, is ValueHolder<*> -> error(decrypt(550800964, 550806499, STRING_KEY) + currentValue + decrypt(550800965, -550826687, STRING_KEY) + newValue)
          is ConnectedState -> return false
        }
        else -> {
          // Current states not matched by the branches above accept any new state that passed the
          // earlier checks.
          currentValue = newValue
          true
        }
      }
    }
  }

  fun reset() {
    lock.withLock {
      // Bypasses updateValue and fires nothing, so subscribers keep the last state they were told
      // about.
      currentValue = IdleState
    }
  }

  override fun advise(lifetime: Lifetime, handler: (ConnectionState) -> Unit) {
    // A terminated lifetime gets neither the current value nor a subscription.
    if (!lifetime.isAlive) return
    // Delivering the current value and subscribing under the lock keeps updateValue, which needs
    // the same lock, from storing a new state between the two steps.
    return lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  companion object {
    /**
     * Mixed by xor into both the selector and the seed that decrypt receives.
     */
    private const val STRING_KEY = 550800356

    private val TABLE_MASKS = intArrayOf(23, 37, 39, 114, 97, 82, 127)

    /**
     * Has 256 entries and is indexed by the low byte of an entry's first char, giving the amount
     * subtracted from both rolling keys in decrypt.
     */
    private val SHIFTS = intArrayOf(
      83, 224, 117, 32, 33, 215, 124, 157, 64, 216, 129, 185, 22, 43, 244, 170,
      223, 134, 225, 210, 93, 218, 94, 252, 118, 173, 153, 30, 61, 26, 121, 41,
      194, 248, 150, 98, 115, 240, 249, 179, 144, 206, 80, 211, 103, 243, 27, 89,
      239, 15, 2, 76, 189, 254, 3, 231, 75, 111, 174, 195, 58, 192, 23, 209,
      197, 241, 17, 154, 221, 138, 190, 187, 55, 96, 247, 102, 74, 95, 37, 47,
      113, 140, 183, 11, 108, 171, 42, 230, 176, 8, 92, 36, 212, 70, 136, 213,
      56, 255, 112, 172, 131, 146, 242, 31, 63, 65, 62, 162, 203, 163, 201, 45,
      46, 186, 219, 7, 159, 13, 193, 141, 97, 222, 114, 233, 91, 229, 54, 205,
      236, 217, 220, 19, 149, 178, 127, 40, 232, 110, 147, 175, 119, 72, 160, 29,
      88, 24, 6, 184, 67, 145, 235, 196, 14, 227, 48, 53, 4, 34, 207, 59,
      199, 12, 105, 200, 18, 251, 120, 1, 130, 101, 123, 181, 168, 182, 198, 208,
      245, 169, 253, 86, 0, 82, 191, 49, 142, 78, 77, 165, 155, 39, 90, 68,
      135, 158, 238, 35, 66, 250, 204, 125, 161, 104, 188, 79, 156, 132, 180, 166,
      44, 16, 116, 60, 28, 100, 128, 9, 139, 246, 167, 237, 50, 71, 51, 21,
      20, 10, 107, 85, 137, 164, 234, 177, 52, 228, 57, 143, 133, 202, 152, 214,
      99, 151, 122, 148, 84, 126, 81, 87, 69, 38, 109, 25, 73, 106, 5, 226
    )

    /**
     * Built once when the companion initialises; decrypt only reads it by index.
     */
    private val encryptedStrings: Array<String?> = decodeTable()

    /**
     * Per-slot cache that decrypt fills on first use, so each entry is decoded once.
     */
    private val decryptedStrings = arrayOfNulls<String>(13)

    // Splits the length-prefixed data blocks into pieces and unmasks each of them
    private fun decodeTable(): Array<String?> {
      val table = arrayOfNulls<String>(13)
      var count = 0
      for ((data, seed) in arrayOf("\u00d6\u00e4\u00f4\u00a1\u00f0\u00c3\u00a6\u00ce" to 43, "\u009a\u00a8\u00b8\u00ed\u00bc\u008f\u00ea\u0082\u0001\u009a\u001aW\u00bb\u00e1\u0009\u00fea\u00a5g\u00be\u0009jj\u0097\u00b3\u000bWyrp\u007be\u00e9\u0091\u00fdGk\u0012\u00b2\u009aS\u00d4\u0092A\u0015\u00bbCy\u001d\u00ac\u00f5\u00f78\u00c3\u00c7\u000d.s+e\u001bn#\u00b7/\u00fc\u0000\u0022K\u009e\u0097*\u00d3]\u00e2\u00f4i\u00e7\u00b1\u00d0\u00be\u0011b\u00e6\u00da\u00a8R\u0010\u00cd\u00fab\u0018\u00df\u00e2\u00f5)=s\u00c5\u00e8\u0085\u00dd\u00c5\u001eb\u00f9\u000e\u00e6I\u00e3\u0016\u00c7\u0016\u00e0\u0004@)\u001a\u009a/\u0088\u0092\u00bd\u00009\u00137\u008e\u001e\u0089\u00ef\u00bae\u00b4\u000ag\u0099\u00e9\u00b4\u00c7D\u00f4f[y\u001e\u00eb\u00dd?bos\u00d2\u00d5\u0089\u00a4\u0010\u0014\u00bd\u0080\u00dc\u0007N\u00ef\u00f9\u00a0\u008e\u00ef\u0005\u0099_\u00f8*\u0002\u00c2\u00a3\u0004\u009f\u0086\u00f6W;B\u008a\u000a\u0088\u00c9.\u0006~\u0014\u00d7D\u00a6!\u00c6\u009b\u00b4\u00a8\u00e1\u00b9n\u00b9\u00de'7\u0018\u00ec\u00ba\u000e\u00e0l\u0094\u0010!\u00ffb\u00c0\u0096\u0006\u00f3@\u00c1\u000aSK\u00fe\u00c2\u009dP.|\u00c4\u00e9H\u00f2\u0024\u00d6.\u0015\u00a3" to 103)) {
        var pos = -1
        // The first piece of each block has a fixed length of 8; each later piece is preceded by
        // one char whose code gives its length.
        var length = 8
        while (true) {
          // Moves from -1 to 0 at the start of a block, and later steps over the length char.
          pos++
          val chars = data.substring(pos, pos + length).toCharArray()
          var index = 0
          do {
            // Each char is xored with the block's seed combined with a mask that repeats every 7
            // positions.
            chars[index] = (chars[index].code xor (seed xor TABLE_MASKS[index % 7])).toChar()
            index++
          } while (index < chars.size)
          table[count++] = String(chars).intern()
          pos += length
          // Pieces from both blocks fill the same table in order, so the slot numbers continue
          // across blocks.
          if (pos >= data.length) break
          length = data[pos].code
        }
      }
      return table
    }

    // Decodes the table entry chosen by the selector and caches the result
    private fun decrypt(selector: Int, seed: Int, key: Int): String {
      // The low 16 bits of selector xor key xor 0x5a8 pick the slot, so a given selector always
      // reaches the same cached entry.
      val index = (selector xor key xor 0x5a8) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      // The low byte of seed xor key starts the key for even positions and the next byte starts
      // the key for odd ones; each is lowered by shift and wrapped into 0..255, so 10 minus 200
      // gives -190, which becomes 66.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key rotates right by 3 within a byte, so 1 becomes 32, and then mixes in the char
          // just decoded, so each char depends on all earlier ones of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return the same instance.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
