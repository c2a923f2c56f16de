/*
 * Collects the bytes of a line that spans several LineReader refills and decodes them in the
 * reader's charset.
 */
package app.cache.disk;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

@SuppressWarnings("serial")
public final class LineBuffer extends ByteArrayOutputStream {
        public final LineReader reader;

        public LineBuffer(LineReader reader, int expectedLength) {
            super(expectedLength);
            this.reader = reader;
        }

        /**
         * Drops one trailing carriage return, so the bytes "ab\r" give "ab". This also catches a
         * carriage return split from its line feed by a refill.
         */
        @Override public final String toString() {

           int length = count;
            if (length > 0 && buf[count - 1] == '\r') {
                length--;
            }
            try {
                return new String(buf, 0, length, reader.charset.name());
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e); // Since we control the charset this will never happen.
            }
        }
}
