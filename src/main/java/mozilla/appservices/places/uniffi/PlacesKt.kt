/*
 * Converts values between Kotlin and the native places library's byte layout, and wraps each
 * exported native call. Values go down by being written into a RustBufferBuilder, whose finalize
 * copies them into a buffer from RustBuffer.alloc. They come back by reading a RustBuffer as a
 * big-endian ByteBuffer and then freeing it. Each call gets a fresh RustCallStatus that the native
 * side fills in, and rustCallWithError returns the result or turns an error or panic status into
 * an exception. Optionals are a flag byte then the value, sequences are an Int count then the
 * items, and nested strings are an Int byte length then UTF-8 bytes.
 */
package mozilla.appservices.places.uniffi

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads one value with readItem and requires that the buffer is then fully consumed, so a reader
 * that reads too few bytes fails loudly instead of returning a truncated value. The finally frees
 * rbuf whether the read succeeds, throws or trips the leftover check, so callers must not touch
 * rbuf afterwards.
 */
fun <T> liftFromRustBuffer(rbuf: RustBuffer.ByValue, readItem: (ByteBuffer) -> T): T {
    // The !! throws NullPointerException when data is null, because asByteBuffer then returns
    // null.
    val buf = rbuf.asByteBuffer()!!
    try {
       val item = readItem(buf)
       if (buf.hasRemaining()) {
           throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
       }
       return item
    } finally {
        RustBuffer.free(rbuf)
    }
}

/**
 * Builds the whole value in memory before any native allocation, so a throwing writeItem only
 * needs the builder reset. The native buffer exists only once finalize succeeds, and the caller
 * then owns it.
 */
fun <T> lowerIntoRustBuffer(v: T, writeItem: (T, RustBufferBuilder) -> Unit): RustBuffer.ByValue {
    val buf = RustBufferBuilder()
    try {
        writeItem(v, buf)
        return buf.finalize()
    } catch (e: Throwable) {
        buf.discard()
        throw e
    }
}

/**
 * Int, Long and Double cross the boundary as plain arguments, so lift and lower are identities.
 * read and write are the in-buffer forms: four bytes for Int, eight for Long and Double, all
 * big-endian.
 */
fun Int.Companion.lift(v: Int): Int {
    return v
}

fun Int.Companion.read(buf: ByteBuffer): Int {
    return buf.getInt()
}

fun Int.lower(): Int{
    return this
}

fun Int.write(buf: RustBufferBuilder): Unit {
    buf.putInt(this)
}


fun Long.Companion.lift(v: Long): Long {
    return v
}

fun Long.Companion.read(buf: ByteBuffer): Long {
    return buf.getLong()
}

fun Long.lower(): Long{
    return this
}

fun Long.write(buf: RustBufferBuilder): Unit {
    buf.putLong(this)
}


fun Double.Companion.lift(v: Double): Double {
    return v
}

fun Double.Companion.read(buf: ByteBuffer): Double {
    return buf.getDouble()
}

fun Double.lower(): Double{
    return this
}

fun Double.write(buf: RustBufferBuilder): Unit {
    buf.putDouble(this)
}


// Helper function to convert a UTF-8 RustBuffer to a Kotlin String
fun String.Companion.lift(rbuf: RustBuffer.ByValue): String {
    // A string lifted straight from a RustBuffer has no length prefix. Its len field is the byte
    // count, so all len bytes are decoded, and the buffer is freed even if decoding throws.
    try {
        val byteArr = ByteArray(rbuf.len)
        val buf = rbuf.asByteBuffer()!!
        buf.get(byteArr)
        return String(byteArr, Charsets.UTF_8)
    } finally {
        RustBuffer.free(rbuf)
    }
}

// Helper function to read a length-prefixed utf8 string from the buffer.
fun String.Companion.read(buf: ByteBuffer): String {
    // Inside a compound buffer the prefix is the UTF-8 byte count, not the character count:
    // "héllo" has a prefix of 6, because é takes two bytes.
    val len = buf.getInt()
    val byteArr = ByteArray(len)
    buf.get(byteArr)
    return String(byteArr, Charsets.UTF_8)
}

/**
 * Allocates exactly the UTF-8 byte count and fills it with those bytes and no length prefix,
 * matching String.lift.
 */
fun String.lower(): RustBuffer.ByValue {
    val byteArr = this.toByteArray(Charsets.UTF_8)
    val rbuf = RustBuffer.alloc(byteArr.size)
    rbuf.asByteBuffer()!!.put(byteArr)
    return rbuf
}

// Helper function to write the length-prefixed bytes of a utf8 string to the buffer.
fun String.write(buf: RustBufferBuilder) {
    // Writing "héllo" emits 00 00 00 06 followed by the six encoded bytes.
    val byteArr = this.toByteArray(Charsets.UTF_8)
    buf.putInt(byteArr.size)
    buf.put(byteArr)
}

fun liftOptionali32(rbuf: RustBuffer.ByValue): Int? {
    return liftFromRustBuffer(rbuf) { buf -> readOptionali32(buf) }
}

/**
 * Reading treats any nonzero flag byte as present, while the writer only ever emits 0 or 1.
 */
fun readOptionali32(buf: ByteBuffer): Int? {
    if (buf.get().toInt() == 0) { return null }
    return Int.Companion.read(buf)
}

fun lowerOptionali32(v: Int?): RustBuffer.ByValue {
    return lowerIntoRustBuffer(v, { v, buf -> writeOptionali32(v, buf) })
}

/**
 * Example: 7 becomes 01 00 00 00 07, which is five bytes, and null becomes the single byte 00.
 */
fun writeOptionali32(v: Int?, buf: RustBufferBuilder) {
    if (v == null) {
        buf.putByte(0)
    } else {
        buf.putByte(1)
        v.write(buf)
    }
}

fun liftOptionalstring(rbuf: RustBuffer.ByValue): String? {
    return liftFromRustBuffer(rbuf) { buf -> readOptionalstring(buf) }
}

/**
 * Uses the same flag-byte layout as the Int optional, with the length-prefixed String.read for the
 * present case, so "ab" is 01, 00 00 00 02, then two bytes.
 */
fun readOptionalstring(buf: ByteBuffer): String? {
    if (buf.get().toInt() == 0) { return null }
    return String.Companion.read(buf)
}

/**
 * Used for nullable call arguments; even null produces a one-byte native buffer rather than a null
 * pointer.
 */
fun lowerOptionalstring(v: String?): RustBuffer.ByValue {
    return lowerIntoRustBuffer(v, { v, buf -> writeOptionalstring(v, buf) })
}

fun writeOptionalstring(v: String?, buf: RustBufferBuilder) {
    if (v == null) {
        buf.putByte(0)
    } else {
        buf.putByte(1)
        v.write(buf)
    }
}

/**
 * HistoryMetadata and DocumentType read and write themselves, so these wrappers only add the flag
 * byte.
 */
fun liftOptionalTypeHistoryMetadata(rbuf: RustBuffer.ByValue): HistoryMetadata? {
    return liftFromRustBuffer(rbuf) { buf -> readOptionalTypeHistoryMetadata(buf) }
}

fun readOptionalTypeHistoryMetadata(buf: ByteBuffer): HistoryMetadata? {
    if (buf.get().toInt() == 0) { return null }
    return HistoryMetadata.read(buf)
}

fun lowerOptionalTypeHistoryMetadata(v: HistoryMetadata?): RustBuffer.ByValue {
    return lowerIntoRustBuffer(v, { v, buf -> writeOptionalTypeHistoryMetadata(v, buf) })
}

fun writeOptionalTypeHistoryMetadata(v: HistoryMetadata?, buf: RustBufferBuilder) {
    if (v == null) {
        buf.putByte(0)
    } else {
        buf.putByte(1)
        v.write(buf)
    }
}

fun liftOptionalTypeDocumentType(rbuf: RustBuffer.ByValue): DocumentType? {
    return liftFromRustBuffer(rbuf) { buf -> readOptionalTypeDocumentType(buf) }
}

fun readOptionalTypeDocumentType(buf: ByteBuffer): DocumentType? {
    if (buf.get().toInt() == 0) { return null }
    return DocumentType.read(buf)
}

fun lowerOptionalTypeDocumentType(v: DocumentType?): RustBuffer.ByValue {
    return lowerIntoRustBuffer(v, { v, buf -> writeOptionalTypeDocumentType(v, buf) })
}

fun writeOptionalTypeDocumentType(v: DocumentType?, buf: RustBufferBuilder) {
    if (v == null) {
        buf.putByte(0)
    } else {
        buf.putByte(1)
        v.write(buf)
    }
}

/**
 * Here the optional wraps a whole sequence, so the flag comes before the count: null is 00, and an
 * empty list is 01 00 00 00 00.
 */
fun liftOptionalSequenceTypeHistoryMetadata(rbuf: RustBuffer.ByValue): List<HistoryMetadata>? {
    return liftFromRustBuffer(rbuf) { buf -> readOptionalSequenceTypeHistoryMetadata(buf) }
}

fun readOptionalSequenceTypeHistoryMetadata(buf: ByteBuffer): List<HistoryMetadata>? {
    if (buf.get().toInt() == 0) { return null }
    return readSequenceTypeHistoryMetadata(buf)
}

fun lowerOptionalSequenceTypeHistoryMetadata(v: List<HistoryMetadata>?): RustBuffer.ByValue {
    return lowerIntoRustBuffer(v, { v, buf -> writeOptionalSequenceTypeHistoryMetadata(v, buf) })
}

fun writeOptionalSequenceTypeHistoryMetadata(v: List<HistoryMetadata>?, buf: RustBufferBuilder) {
    if (v == null) {
        buf.putByte(0)
    } else {
        buf.putByte(1)
        writeSequenceTypeHistoryMetadata(v, buf)
    }
}

fun liftSequenceTypeHistoryHighlight(rbuf: RustBuffer.ByValue): List<HistoryHighlight> {
    return liftFromRustBuffer(rbuf) { buf -> readSequenceTypeHistoryHighlight(buf) }
}

/**
 * List(len) calls the reader once per index, so items come back in encoded order. A negative count
 * makes List throw IllegalArgumentException.
 */
fun readSequenceTypeHistoryHighlight(buf: ByteBuffer): List<HistoryHighlight> {
    val len = buf.getInt()
    return List<HistoryHighlight>(len) {
        HistoryHighlight.read(buf)
    }
}

fun lowerSequenceTypeHistoryHighlight(v: List<HistoryHighlight>): RustBuffer.ByValue {
    return lowerIntoRustBuffer(v, { v, buf -> writeSequenceTypeHistoryHighlight(v, buf) })
}

/**
 * Writes v.size and then each item in list order, which is the exact inverse of the reader above.
 */
fun writeSequenceTypeHistoryHighlight(v: List<HistoryHighlight>, buf: RustBufferBuilder) {
    buf.putInt(v.size)
    v.forEach {
        it.write(buf)
    }
}

fun liftSequenceTypeHistoryMetadata(rbuf: RustBuffer.ByValue): List<HistoryMetadata> {
    return liftFromRustBuffer(rbuf) { buf -> readSequenceTypeHistoryMetadata(buf) }
}

fun readSequenceTypeHistoryMetadata(buf: ByteBuffer): List<HistoryMetadata> {
    val len = buf.getInt()
    return List<HistoryMetadata>(len) {
        HistoryMetadata.read(buf)
    }
}

fun lowerSequenceTypeHistoryMetadata(v: List<HistoryMetadata>): RustBuffer.ByValue {
    return lowerIntoRustBuffer(v, { v, buf -> writeSequenceTypeHistoryMetadata(v, buf) })
}

fun writeSequenceTypeHistoryMetadata(v: List<HistoryMetadata>, buf: RustBufferBuilder) {
    buf.putInt(v.size)
    v.forEach {
        it.write(buf)
    }
}
@Synchronized
fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "megazord"
}

/**
 * The reified Lib lets Native.load bind the library to the interface's Java class, and JNA maps
 * each interface method to the native symbol of the same name.
 */
inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

// Call a rust function that returns a plain value
private inline fun <U, reified E: Exception> rustCallWithError(errorHandler: CallStatusErrorHandler<E>, callback: (RustCallStatus) -> U): U {
    // Each call gets a fresh status starting at code 0. The callee overwrites it, so the return
    // value is used only when the code still reads success afterwards.
    var status = RustCallStatus();
    val return_value = callback(status)
    if (status.isSuccess()) {
        return return_value
    } else if (status.isError()) {
        // Code 1 passes error_buf to the handler, and whatever exception the handler returns is
        // thrown.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may carry its message in the error buffer, or come back with an empty one.
        if (status.error_buf.len > 0) {
            // String.lift frees the error buffer after decoding it.
            throw InternalException(String.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // Any code other than 0, 1 or 2 ends up here.
        throw InternalException("Unknown rust call status: $status.code")
    }
}

// Call a rust function that returns a plain value
private inline fun <U> rustCall(callback: (RustCallStatus) -> U): U {
    // Buffer alloc and free use this path, so an error status there becomes an InternalException
    // through NullCallStatusErrorHandler.
    return rustCallWithError(NullCallStatusErrorHandler, callback);
}

/**
 * Each wrapper lowers its arguments, runs the native call with a status, and lifts the result in
 * let. A failed call therefore throws before any return buffer is read. Here the reply is an
 * optional, lifted to null when its flag byte is 0.
 */
fun placesGetLatestHistoryMetadataForUrl(handle: Long, url: String): HistoryMetadata? {
return rustCallWithError(ErrorWrapper.ErrorHandler) { _status ->
       _UniFFILib.INSTANCE.places_219d_places_get_latest_history_metadata_for_url(handle.lower(), url.lower(), _status)
}.let { _retval ->
    liftOptionalTypeHistoryMetadata(_retval)
}
    
}

/**
 * start and end go down as plain longs, and the reply is a count-prefixed list of HistoryMetadata.
 */
fun placesGetHistoryMetadataBetween(handle: Long, start: Long, end: Long): List<HistoryMetadata> {
return rustCallWithError(ErrorWrapper.ErrorHandler) { _status ->
       _UniFFILib.INSTANCE.places_219d_places_get_history_metadata_between(handle.lower(), start.lower(), end.lower(), _status)
}.let { _retval ->
    liftSequenceTypeHistoryMetadata(_retval)
}
    
}

fun placesGetHistoryMetadataSince(handle: Long, start: Long): List<HistoryMetadata> {
return rustCallWithError(ErrorWrapper.ErrorHandler) { _status ->
       _UniFFILib.INSTANCE.places_219d_places_get_history_metadata_since(handle.lower(), start.lower(), _status)
}.let { _retval ->
    liftSequenceTypeHistoryMetadata(_retval)
}
    
}

/**
 * query is sent as a top-level string buffer with no prefix, and limit as a plain Int.
 */
fun placesQueryHistoryMetadata(handle: Long, query: String, limit: Int): List<HistoryMetadata> {
return rustCallWithError(ErrorWrapper.ErrorHandler) { _status ->
       _UniFFILib.INSTANCE.places_219d_places_query_history_metadata(handle.lower(), query.lower(), limit.lower(), _status)
}.let { _retval ->
    liftSequenceTypeHistoryMetadata(_retval)
}
    
}

/**
 * weights is lowered by HistoryHighlightWeights' own lower, and the reply is a list of
 * HistoryHighlight.
 */
fun placesGetHistoryHighlights(handle: Long, weights: HistoryHighlightWeights, limit: Int): List<HistoryHighlight> {
return rustCallWithError(ErrorWrapper.ErrorHandler) { _status ->
       _UniFFILib.INSTANCE.places_219d_places_get_history_highlights(handle.lower(), weights.lower(), limit.lower(), _status)
}.let { _retval ->
    liftSequenceTypeHistoryHighlight(_retval)
}
    
}

/**
 * Calls with no return value still go through rustCallWithError, so an error status surfaces as an
 * exception even though nothing is lifted.
 */
fun placesNoteHistoryMetadataObservation(handle: Long, data: HistoryMetadataObservation) {
 rustCallWithError(ErrorWrapper.ErrorHandler) { _status ->
       _UniFFILib.INSTANCE.places_219d_places_note_history_metadata_observation(handle.lower(), data.lower(), _status)
}
}

/**
 * Each nullable argument becomes its own optional buffer, so referrerUrl and searchTerm can be
 * null independently.
 */
fun placesMetadataDelete(handle: Long, url: String, referrerUrl: String?, searchTerm: String?) {
 rustCallWithError(ErrorWrapper.ErrorHandler) { _status ->
       _UniFFILib.INSTANCE.places_219d_places_metadata_delete(handle.lower(), url.lower(), lowerOptionalstring(referrerUrl), lowerOptionalstring(searchTerm), _status)
}
}

fun placesMetadataDeleteOlderThan(handle: Long, olderThan: Long) {
 rustCallWithError(ErrorWrapper.ErrorHandler) { _status ->
       _UniFFILib.INSTANCE.places_219d_places_metadata_delete_older_than(handle.lower(), olderThan.lower(), _status)
}
}

/**
 * A byte buffer owned by the native side, passed by value: `{ int32 capacity; int32 len; uint8* data }`.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    /**
     * asByteBuffer exposes only the first len bytes at data, whatever capacity holds.
     */
    @JvmField var capacity: Int = 0
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    /**
     * ByValue makes JNA pass and return the struct by value, which every native signature here
     * uses.
     */
    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        /**
         * Allocation and free go through rustCall, so a failure surfaces as InternalException.
         */
        internal fun alloc(size: Int): RustBuffer.ByValue = rustCall { status ->
            _UniFFILib.INSTANCE.ffi_places_219d_rustbuffer_alloc(size, status)
        }

        internal fun free(buf: RustBuffer.ByValue) = rustCall { status ->
            _UniFFILib.INSTANCE.ffi_places_219d_rustbuffer_free(buf, status)
        }
    }

    // A view of the len bytes at data, in the big-endian order of the byte layout.
    fun asByteBuffer(): ByteBuffer? {
        // The view is over native memory, so it must not be used once the buffer has been freed.
        return data?.getByteBuffer(0, len.toLong())?.order(ByteOrder.BIG_ENDIAN)
    }
}

// Collects the bytes of a value in the byte layout, then copies them into one native buffer.
class RustBufferBuilder {
    /**
     * Every put writes big-endian through DataOutputStream, matching the BIG_ENDIAN reads on the
     * lifting side.
     */
    private val bytes = ByteArrayOutputStream()
    private val out = DataOutputStream(bytes)

    fun putByte(v: Byte) = out.writeByte(v.toInt())

    fun putInt(v: Int) = out.writeInt(v)

    fun putLong(v: Long) = out.writeLong(v)

    fun putDouble(v: Double) = out.writeDouble(v)

    fun put(v: ByteArray) = out.write(v)

    /**
     * Copies the collected bytes into a fresh native buffer of exactly that size, which the caller
     * then owns.
     */
    fun finalize(): RustBuffer.ByValue {
        val byteArr = bytes.toByteArray()
        val rbuf = RustBuffer.alloc(byteArr.size)
        rbuf.asByteBuffer()!!.put(byteArr)
        return rbuf
    }

    /**
     * Only clears the in-memory bytes; it releases no native buffer.
     */
    fun discard() = bytes.reset()
}

// Filled by the native side: code 0 success, 1 error (error_buf holds it), 2 panic.
@Structure.FieldOrder("code", "error_buf")
open class RustCallStatus : Structure() {
    /**
     * Starts at 0, which isSuccess reads as success, until the native side writes a code.
     */
    @JvmField var code: Byte = 0
    /**
     * Starts as an empty struct; on an error or a panic the native side fills it.
     */
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess() = code == 0.toByte()

    fun isError() = code == 1.toByte()

    fun isPanic() = code == 2.toByte()
}

/**
 * rustCallWithError throws whatever lift returns for a code 1 status.
 */
interface CallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

class InternalException(message: String) : Exception(message)

// For calls that declare no error: an error status there is unexpected.
object NullCallStatusErrorHandler : CallStatusErrorHandler<InternalException> {
    /**
     * Frees the buffer without reading it, because there is no declared error type to decode it
     * into.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected error status from a call that declares no error")
    }
}

internal interface _UniFFILib : Library {
    companion object {
        /**
         * by lazy loads the native library on the first access to INSTANCE, so a load failure
         * surfaces at the first native call.
         */
        internal val INSTANCE: _UniFFILib by lazy { loadIndirect<_UniFFILib>("places") }
    }

    /**
     * JNA binds these by method name. Each Structure parameter, including the trailing status, is
     * passed by reference, which is what lets the callee fill in the status.
     */
    fun places_219d_places_get_latest_history_metadata_for_url(handle: Long, url: RustBuffer.ByValue, status: RustCallStatus): RustBuffer.ByValue

    fun places_219d_places_get_history_metadata_between(handle: Long, start: Long, end: Long, status: RustCallStatus): RustBuffer.ByValue

    fun places_219d_places_get_history_metadata_since(handle: Long, start: Long, status: RustCallStatus): RustBuffer.ByValue

    fun places_219d_places_query_history_metadata(handle: Long, query: RustBuffer.ByValue, limit: Int, status: RustCallStatus): RustBuffer.ByValue

    fun places_219d_places_get_history_highlights(handle: Long, weights: RustBuffer.ByValue, limit: Int, status: RustCallStatus): RustBuffer.ByValue

    fun places_219d_places_note_history_metadata_observation(handle: Long, data: RustBuffer.ByValue, status: RustCallStatus)

    fun places_219d_places_metadata_delete(handle: Long, url: RustBuffer.ByValue, referrerUrl: RustBuffer.ByValue, searchTerm: RustBuffer.ByValue, status: RustCallStatus)

    fun places_219d_places_metadata_delete_older_than(handle: Long, olderThan: Long, status: RustCallStatus)

    /**
     * These back RustBuffer.alloc and RustBuffer.free.
     */
    fun ffi_places_219d_rustbuffer_alloc(size: Int, status: RustCallStatus): RustBuffer.ByValue

    fun ffi_places_219d_rustbuffer_free(buf: RustBuffer.ByValue, status: RustCallStatus)
}
