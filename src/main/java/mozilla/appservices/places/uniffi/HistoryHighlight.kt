/*
 * Holds a history highlight, made of a score, place id, URL and optional title and preview image
 * URL, and moves it to and from a buffer field by field. read and write walk the fields in the
 * same fixed order, so changing the order in only one of them misaligns every later field.
 */
package mozilla.appservices.places.uniffi

import java.nio.ByteBuffer

data class HistoryHighlight (
        var score: Double,
        var placeId: Int,
        var url: String,
        var title: String?,
        var previewImageUrl: String?
) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): HistoryHighlight {
            return liftFromRustBuffer(rbuf) { buf -> HistoryHighlight.read(buf) }
        }

        internal fun read(buf: ByteBuffer): HistoryHighlight {
            // The argument order here sets the read order, which must match write below.
            return HistoryHighlight(
                    score = Double.read(buf),
                    placeId = Int.read(buf),
                    url = String.read(buf),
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

    internal fun write(buf: RustBufferBuilder) {
        score.write(buf)
        placeId.write(buf)
        url.write(buf)
        // The nullable fields go through the optional-string helpers, unlike url, which is always
        // present.
        writeOptionalstring(title, buf)
        writeOptionalstring(previewImageUrl, buf)
    }
}
