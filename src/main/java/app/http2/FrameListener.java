package app.http2;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okio.BufferedSource;

/**
 * Receives data, reset and header events for streams.
 */
public interface FrameListener {
    /**
     * Listener that accepts every event and keeps nothing. Callers that need a listener but have
     * no consumer can pass this instead of null.
     */
    FrameListener NO_OP = new FrameListener() {
        @Override
        public boolean onData(int streamId, BufferedSource source, int length, boolean inFinished)
                throws IOException {
            // The payload bytes must still be consumed so the source lands on the next frame.
            // Returning without skipping would leave the data to be read as the following frame
            // header.
            source.skip(length);
            // Returning true accepts the data and ignores it.
            return true;
        }

        @Override
        public void onRstStream(int streamId, ErrorCode errorCode) {
        }

        @Override
        public boolean onHeaders(int streamId, List<Header> headerBlock) {
            return true;
        }

        @Override
        public boolean onHeadersEnd(int streamId, List<Header> headerBlock, boolean inFinished) {
            return true;
        }
    };

    /**
     * Handle data for a stream.
     *
     * @param streamId stream the data is associated with.
     * @param source the data to be handled.
     * @param byteCount the data byte count to be handled.
     * @param inFinished true if this is the last data for the stream.
     */
    boolean onData(int streamId, BufferedSource source, int byteCount,
                   boolean inFinished) throws IOException;

    /**
     * Reset stream {@code streamId} with the given error code.
     */
    void onRstStream(int streamId, ErrorCode errorCode);

    /**
     * Handle a set of headers for a stream.
     *
     * @param streamId stream the headers are associated with.
     * @param headerBlock the headers to be handled.
     */
    boolean onHeaders(int streamId, List<Header> headerBlock);

    /**
     * Handle a set of headers for a stream, with a flag for the last frame.
     *
     * @param streamId            stream the headers are associated with.
     * @param headerBlock         the headers to be handled.
     * @param last                true if this is the last frame for the stream.
     */
    boolean onHeadersEnd(int streamId, List<Header> headerBlock, boolean last);
}
