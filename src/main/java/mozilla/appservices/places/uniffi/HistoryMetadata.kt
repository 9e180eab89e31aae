/*
 * Moves a stored history-metadata record across the Rust boundary: lift and lower wrap the buffer
 * handling, while read and write walk the nine fields in one fixed order. Nullable strings go
 * through the optional-string helpers, and the document type goes through its own reader and
 * writer.
 */
package mozilla.appservices.places.uniffi

import java.nio.ByteBuffer

data class HistoryMetadata (
        var url: String,
        var referrerUrl: String?,
        var searchTerm: String?,
        var title: String?,
        var previewImageUrl: String?,
        var createdAt: Long,
        var updatedAt: Long,
        var totalViewTime: Int,
        var documentType: DocumentType
) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): HistoryMetadata {
            return liftFromRustBuffer(rbuf) { buf -> HistoryMetadata.read(buf) }
        }

        /**
         * Fields are read in declaration order, and write must emit them the same way, since the
         * layout holds only positions and no field names.
         */
        internal fun read(buf: ByteBuffer): HistoryMetadata {
            return HistoryMetadata(
                    url = String.read(buf),
                    referrerUrl = readOptionalstring(buf),
                    searchTerm = readOptionalstring(buf),
                    title = readOptionalstring(buf),
                    previewImageUrl = readOptionalstring(buf),
                    createdAt = Long.read(buf),
                    updatedAt = Long.read(buf),
                    totalViewTime = Int.read(buf),
                    documentType = DocumentType.read(buf)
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
     * Mirrors read field by field. One skipped or extra write would shift every later field as the
     * other side reads it.
     */
    internal fun write(buf: RustBufferBuilder) {
        url.write(buf)
        writeOptionalstring(referrerUrl, buf)
        writeOptionalstring(searchTerm, buf)
        writeOptionalstring(title, buf)
        writeOptionalstring(previewImageUrl, buf)
        createdAt.write(buf)
        updatedAt.write(buf)
        totalViewTime.write(buf)
        documentType.write(buf)
    }
}
