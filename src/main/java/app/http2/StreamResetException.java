package app.http2;

import java.io.IOException;

import okhttp3.internal.http2.ErrorCode;

/**
 * Thrown when a stream is reset. {@link #errorCode} tells the cause.
 */
public final class StreamResetException extends IOException {

    /**
     * The cause of the reset. It is also placed in the exception message.
     */
    public final ErrorCode errorCode;

    public StreamResetException(ErrorCode errorCode) {
        super("stream was reset: " + errorCode);
        this.errorCode = errorCode;
    }
}
