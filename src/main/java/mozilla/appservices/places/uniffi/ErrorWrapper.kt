/*
 * Turns an error buffer into an exception. lift decodes the buffer, and read takes a leading int
 * tag, where 1 yields Wrapped with the following string as its message.
 */
package mozilla.appservices.places.uniffi

import java.nio.ByteBuffer

sealed class ErrorWrapper(message: String): Exception(message) {
    class Wrapped(message: String) : ErrorWrapper(message)

    companion object ErrorHandler : CallStatusErrorHandler<ErrorWrapper> {
        override fun lift(error_buf: RustBuffer.ByValue): ErrorWrapper {
            return liftFromRustBuffer(error_buf) { error_buf -> ErrorWrapper.read(error_buf) }
        }

        fun read(error_buf: ByteBuffer): ErrorWrapper {
            return when(error_buf.getInt()) {
                // Any other tag raises a RuntimeException, not an ErrorWrapper, because Wrapped is
                // the only known variant.
                1 -> Wrapped(String.read(error_buf))
                else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
            }
        }
    }

}
