/*
 * Checks the places calls against a store, using one handle per test, and also checks the buffer
 * layout helpers and the library naming. Each test notes observations through the note helper,
 * whose sleeps keep clock readings apart, and then asserts on what the query calls return.
 */
package mozilla.appservices.places.uniffi

import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

// Runs through the stand-in from stubs/, loaded by JNA under its default name. Each test has its
// own handle, so its own store.
class PlacesTest {
    private fun note(handle: Long, url: String, viewTime: Int? = null, searchTerm: String? = null,
                     documentType: DocumentType? = null, title: String? = null) {
        // Sleeps on both sides so that no clock reading in a test shares a millisecond with a note.
        Thread.sleep(3)
        placesNoteHistoryMetadataObservation(handle,
            HistoryMetadataObservation(url, null, searchTerm, viewTime, documentType, title, null))
        Thread.sleep(3)
    }

    private fun urls(list: List<HistoryMetadata>) = list.map { it.url }

    @Test
    fun noteThenLatestMergesByKey() {
        note(1, "https://a.example/", viewTime = 10, title = "A")
        note(1, "https://a.example/", viewTime = 5, documentType = DocumentType.MEDIA)
        val md = placesGetLatestHistoryMetadataForUrl(1, "https://a.example/")!!
        // The same url with no referrer or search term merges into one entry: view times add, 10 +
        // 5 = 15, the title stays from the first note, and the document type comes from the
        // second.
        assertEquals(listOf<Any?>(15, "A", DocumentType.MEDIA), listOf(md.totalViewTime, md.title, md.documentType))
        // The sleeps in note put the second note at a later millisecond, so updatedAt exceeds
        // createdAt.
        assertTrue(md.createdAt < md.updatedAt)
        assertNull(placesGetLatestHistoryMetadataForUrl(1, "https://b.example/"))
    }

    @Test
    fun between() {
        note(2, "https://a.example/")
        val start = System.currentTimeMillis()
        note(2, "https://b.example/")
        val end = System.currentTimeMillis()
        note(2, "https://c.example/")
        // start and end bracket only the second note, so a and c fall outside the range.
        assertEquals(listOf("https://b.example/"), urls(placesGetHistoryMetadataBetween(2, start, end)))
    }

    @Test
    fun sinceNewestFirst() {
        note(3, "https://a.example/")
        val start = System.currentTimeMillis()
        note(3, "https://b.example/")
        note(3, "https://c.example/")
        // Results come newest first, and a, noted before start, is left out.
        assertEquals(listOf("https://c.example/", "https://b.example/"), urls(placesGetHistoryMetadataSince(3, start)))
    }

    @Test
    fun queryMatchesUrlTitleOrTermUpToLimit() {
        note(4, "https://a.example/", title = "Kotlin guide")
        note(4, "https://b.example/", searchTerm = "kotlin")
        note(4, "https://c.example/kotlin")
        note(4, "https://d.example/")
        // Matching ignores case and covers url, title and search term, so three entries match.
        // Limit 2 keeps the two newest, c and then b.
        assertEquals(listOf("https://c.example/kotlin", "https://b.example/"), urls(placesQueryHistoryMetadata(4, "KOTLIN", 2)))
        assertEquals(3, placesQueryHistoryMetadata(4, "kotlin", 10).size)
    }

    @Test
    fun highlightsInWeightOrder() {
        note(5, "https://long.example/", viewTime = 100)
        note(5, "https://often.example/", viewTime = 1, title = "Often")
        note(5, "https://often.example/", viewTime = 1, searchTerm = "x")
        // With only view time weighted, long's 100 outranks often's two views of 1.
        assertEquals(listOf("https://long.example/", "https://often.example/"),
            placesGetHistoryHighlights(5, HistoryHighlightWeights(1.0, 0.0), 10).map { it.url })
        // With only frequency weighted, often's two notes give frequency 2 and a score of 2 × 1.0
        // = 2.0, and limit 1 drops long.
        assertEquals(listOf(HistoryHighlight(2.0, 2, "https://often.example/", null, null)),
            placesGetHistoryHighlights(5, HistoryHighlightWeights(0.0, 1.0), 1))
    }

    @Test
    fun deleteByKey() {
        note(6, "https://a.example/", searchTerm = "one")
        note(6, "https://a.example/", searchTerm = "two")
        // Deletion takes url, referrer and search term as the key, so only the entry with the term
        // "two" goes.
        placesMetadataDelete(6, "https://a.example/", null, "two")
        assertEquals(listOf<String?>("one"), placesGetHistoryMetadataSince(6, 0).map { it.searchTerm })
    }

    @Test
    fun deleteOlderThan() {
        note(7, "https://old.example/")
        val cut = System.currentTimeMillis()
        note(7, "https://new.example/")
        // Entries updated before cut are removed, and the note made after cut stays.
        placesMetadataDeleteOlderThan(7, cut)
        assertEquals(listOf("https://new.example/"), urls(placesGetHistoryMetadataSince(7, 0)))
    }

    @Test
    fun invalidUrlComesBackWrapped() {
        val e = assertFailsWith<ErrorWrapper.Wrapped> { note(8, "") }
        assertTrue(e.message!!.startsWith("not an absolute url"))
    }

    @Test
    fun documentTypeRefusesValueOutOfRange() {
        // ByteBuffer reads big-endian, so these four bytes form the Int 3, which DocumentType.read
        // rejects.
        assertFailsWith<RuntimeException> { DocumentType.read(ByteBuffer.wrap(byteArrayOf(0, 0, 0, 3))) }
    }

    @Test
    fun liftRefusesLeftoverBytes() {
        // The lowered optional holds more bytes than the single get consumes, and lift fails on
        // the unread remainder.
        assertFailsWith<RuntimeException> { liftFromRustBuffer(lowerOptionali32(5)) { buf -> buf.get() } }
    }

    @Test
    fun dummyRoundTripsThroughTheLayout() {
        val md = HistoryMetadata("https://a.example/", null, "term", "T", null, 1L, 2L, 3, DocumentType.MEDIA)
        val dummy = Dummy(listOf(md, md.copy(referrerUrl = "https://r.example/", title = null)))
        // Covers a list with a null and a set optional in each direction, and also the null list
        // itself.
        assertEquals(dummy, Dummy.lift(dummy.lower()))
        assertEquals(Dummy(null), Dummy.lift(Dummy(null).lower()))
    }

    @Test
    fun overridePropertyChangesLibraryName() {
        assertEquals("megazord", findLibraryName("places"))
        System.setProperty("uniffi.component.places.libraryOverride", "/opt/other/libplaces.so")
        try {
            assertEquals("/opt/other/libplaces.so", findLibraryName("places"))
        } finally {
            // Cleared in finally so that later tests see the default name again.
            System.clearProperty("uniffi.component.places.libraryOverride")
        }
    }
}
