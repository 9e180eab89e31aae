/*
 * Drives the places calls end to end on one handle: it notes four visits, reads them back by url,
 * by time range, by text query and as highlights, deletes by key and by age, and then shows a bad
 * url failing.
 */
package mozilla.appservices.places.uniffi

// A short caller of the library, run by the README's example command against the stand-in: it
// notes a few observations on handle 1 and prints what each call gives back.
fun main() {
    val handle = 1L
    fun note(url: String, viewTime: Int?, referrerUrl: String? = null, searchTerm: String? = null,
             documentType: DocumentType? = null, title: String? = null) {
        // Sleeps around each note so that the clock readings taken between notes fall strictly
        // between the notes' timestamps.
        Thread.sleep(5)
        placesNoteHistoryMetadataObservation(handle,
            HistoryMetadataObservation(url, referrerUrl, searchTerm, viewTime, documentType, title, null))
        Thread.sleep(5)
    }
    fun show(label: String, list: List<Any?>) {
        println("$label:")
        list.forEach { println("  $it") }
    }

    val start = System.currentTimeMillis()
    note("https://news.example/", 20, title = "Daily news")
    val middle = System.currentTimeMillis()
    note("https://video.example/clip", 90, documentType = DocumentType.MEDIA)
    note("https://shop.example/item", 15, referrerUrl = "https://news.example/", searchTerm = "shoes")
    val end = System.currentTimeMillis()
    note("https://news.example/", 10)

    show("latest for https://news.example/", listOf(placesGetLatestHistoryMetadataForUrl(handle, "https://news.example/")))
    show("since the start", placesGetHistoryMetadataSince(handle, start))
    show("between the second and the third note", placesGetHistoryMetadataBetween(handle, middle, end))
    // Matching ignores case, as the tests show, and the limit of 1 keeps only the first match.
    show("query \"NEWS\", limit 1", placesQueryHistoryMetadata(handle, "NEWS", 1))
    show("highlights, view time weight 1.0, frequency weight 10.0",
        placesGetHistoryHighlights(handle, HistoryHighlightWeights(1.0, 10.0), 10))

    placesMetadataDelete(handle, "https://shop.example/item", "https://news.example/", "shoes")
    show("after deleting the shop entry by its key", placesGetHistoryMetadataSince(handle, start))
    // Cuts at end, which is read after the third note, so only entries updated after that point
    // remain.
    placesMetadataDeleteOlderThan(handle, end)
    show("after deleting entries last updated before the fourth note", placesGetHistoryMetadataSince(handle, start))

    // An empty url is refused and surfaces as ErrorWrapper.Wrapped, and the run carries on after
    // printing it.
    try {
        note("", 1)
    } catch (e: ErrorWrapper.Wrapped) {
        println("noting an empty url: ErrorWrapper.Wrapped: ${e.message}")
    }
}
