/*
 * Checks two HTTP/2 helpers. The no-op frame listener consumes exactly the stated payload length,
 * and a stream reset keeps its error code and puts it in the message.
 */
package app.http2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.internal.http2.ErrorCode;
import okio.Buffer;

import org.junit.Test;

public class Http2Test {
    @Test
    public void noOpListenerSkipsTheDataToTheNextFrame() throws Exception {
        Buffer source = new Buffer().writeUtf8("payload").writeUtf8("NEXT");
        // Only the 7 bytes of "payload" are consumed, so "NEXT" is all that remains in the buffer.
        assertTrue(FrameListener.NO_OP.onData(1, source, 7, false));
        assertEquals("NEXT", source.readUtf8());
    }

    @Test
    public void resetCarriesItsErrorCode() {
        StreamResetException reset = new StreamResetException(ErrorCode.CANCEL);
        assertEquals(ErrorCode.CANCEL, reset.errorCode);
        assertEquals("stream was reset: CANCEL", reset.getMessage());
    }
}
