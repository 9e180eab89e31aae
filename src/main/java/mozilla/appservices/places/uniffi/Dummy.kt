/*
 * Holds an optional list of HistoryMetadata and moves it through a buffer with the same lift/read
 * and lower/write pairs as the other records. Both read and write hand the single field to an
 * optional-sequence helper.
 */
package mozilla.appservices.places.uniffi

import java.nio.ByteBuffer

data class Dummy (
        var md: List<HistoryMetadata>?
) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): Dummy {
            return liftFromRustBuffer(rbuf) { buf -> Dummy.read(buf) }
        }

        internal fun read(buf: ByteBuffer): Dummy {
            return Dummy(
                    md = readOptionalSequenceTypeHistoryMetadata(buf)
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

    internal fun write(buf: RustBufferBuilder) {
        // md is the only field, so this one helper call is the whole encoding and must mirror
        // read.
        writeOptionalSequenceTypeHistoryMetadata(md, buf)
    }
}
