/*
 * Maps the two-variant enum to and from a buffer as a 32-bit int holding the variant's declaration
 * position plus one. lift and read decode it, and lower and write encode it, so both directions
 * depend on the order in which the variants are declared.
 */
package mozilla.appservices.places.uniffi

import java.nio.ByteBuffer

enum class DocumentType {
        REGULAR,
        MEDIA
;
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): DocumentType {
            return liftFromRustBuffer(rbuf) { buf -> DocumentType.read(buf) }
        }

        internal fun read(buf: ByteBuffer): DocumentType {
            // Serialized variants are 1-based.
            return try {
                // Example: 1 gives REGULAR (index 0) and 2 gives MEDIA (index 1), while 0 or 3
                // indexes out of bounds and becomes a RuntimeException.
                DocumentType.values()[buf.getInt() - 1]
            } catch (e: IndexOutOfBoundsException) {
                throw RuntimeException("invalid enum value, something is very wrong!!", e)
            }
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
        // Inverse of read: MEDIA has ordinal 1 and is written as 2.
        buf.putInt(this.ordinal + 1)
    }
}
