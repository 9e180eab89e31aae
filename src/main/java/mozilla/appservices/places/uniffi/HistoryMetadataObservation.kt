/*
 * Moves one observation of a page visit across the Rust boundary; this is the input that the note
 * calls send. Unlike a stored record, every field but url is optional, including view time and
 * document type. read and write walk the seven fields in the same order through the matching
 * optional helpers.
 */
package mozilla.appservices.places.uniffi

import java.nio.ByteBuffer

data class HistoryMetadataObservation (
        var url: String,
        var referrerUrl: String?,
        var searchTerm: String?,
        var viewTime: Int?,
        var documentType: DocumentType?,
        var title: String?,
        var previewImageUrl: String?
) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): HistoryMetadataObservation {
            return liftFromRustBuffer(rbuf) { buf -> HistoryMetadataObservation.read(buf) }
        }

        internal fun read(buf: ByteBuffer): HistoryMetadataObservation {
            return HistoryMetadataObservation(
                    url = String.read(buf),
                    referrerUrl = readOptionalstring(buf),
                    searchTerm = readOptionalstring(buf),
                    viewTime = readOptionali32(buf),
                    documentType = readOptionalTypeDocumentType(buf),
                    title = readOptionalstring(buf),
                    previewImageUrl = readOptionalstring(buf)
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
     * viewTime and documentType use their own optional writers rather than the string one, and
     * each field's writer must match the reader that read uses at the same position.
     */
    internal fun write(buf: RustBufferBuilder) {
        url.write(buf)
        writeOptionalstring(referrerUrl, buf)
        writeOptionalstring(searchTerm, buf)
        writeOptionali32(viewTime, buf)
        writeOptionalTypeDocumentType(documentType, buf)
        writeOptionalstring(title, buf)
        writeOptionalstring(previewImageUrl, buf)
    }
}
