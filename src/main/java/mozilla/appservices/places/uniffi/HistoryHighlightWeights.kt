/*
 * Carries the two history-highlight weights across the Rust boundary as a flat buffer: lift hands
 * a ByteBuffer to read, and lower has write fill a builder.
 */
package mozilla.appservices.places.uniffi

import java.nio.ByteBuffer

data class HistoryHighlightWeights (
        var viewTime: Double,
        var frequency: Double
) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): HistoryHighlightWeights {
            return liftFromRustBuffer(rbuf) { buf -> HistoryHighlightWeights.read(buf) }
        }

        internal fun read(buf: ByteBuffer): HistoryHighlightWeights {
            return HistoryHighlightWeights(
                    viewTime = Double.read(buf),
                    frequency = Double.read(buf)
            )
        }
    }

    internal fun lower(): RustBuffer.ByValue {
        return this.let { v ->
            lowerIntoRustBuffer(v) { v, buf ->
                v.write(buf)
            }
        }
    }

    /**
     * Writes viewTime, then frequency, as doubles. read takes them in the same order, so
     * reordering only one side would swap the two weights.
     */
    internal fun write(buf: RustBufferBuilder) {
        viewTime.write(buf)
        frequency.write(buf)
    }
}
