/*
 * Reads lines from a FileInputStream through an 8192-byte buffer, where pos to end marks the
 * unread bytes. Each readLine returns the text before the next line feed, minus a carriage return
 * just before it. Lines that run past the buffer spill into a LineBuffer across refills. Only
 * CharsetConstants.SUPPORTED_CHARSET is accepted. close nulls the buffer, and any later read
 * throws IOException. Both methods lock on the input stream.
 */
package app.cache.disk;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public final class LineReader implements Closeable {
    public final FileInputStream input;
    public final Charset charset;
    public byte[] buffer;
    public int end;
    public int pos;

    public LineReader(FileInputStream in, Charset charset) {
        if (charset == null) {
            throw new NullPointerException();
        }
        if (!charset.equals(CharsetConstants.SUPPORTED_CHARSET)) {
            throw new IllegalArgumentException("Unsupported encoding");
        }
        this.input = in;
        this.charset = charset;
        this.buffer = new byte[8192];
    }


    /**
     * If the stream ends before a line feed, it throws EOFException, so a final line without a
     * terminator is never returned.
     */
    public String readLine() throws IOException {
        var safeInput = this.input;
        synchronized (safeInput) {
            var safeBuffer = this.buffer;

            if (safeBuffer == null) {
                throw new IOException("LineReader is closed");
            }

            // The buffer is refilled only once every buffered byte has been consumed.
            if (this.pos >= this.end) {
                var bytes = safeInput.read(safeBuffer, 0, safeBuffer.length);
                if (bytes == -1) {
                    throw new EOFException();
                }
                this.pos = 0;
                this.end = bytes;
            }

            var start = this.pos;
            for (var i = start; i != this.end; ++i) {
                safeBuffer = this.buffer;
                if (safeBuffer[i] == 0xA) {
                    int lineEnd = i;
                    int pos = this.pos;
                    // A carriage return is dropped only when it lies inside the line, so an empty
                    // line needs no check. For example, "ab\r\n" gives "ab", and pos moves past
                    // the line feed.
                    if (i != this.pos) {
                        lineEnd = i - 1;
                        if (safeBuffer[lineEnd] != 13) {
                            lineEnd = i;
                        }

                    }
                    String line = new String(safeBuffer, pos, lineEnd - pos, this.charset.name());
                    this.pos = i + 1;
                    return line;
                }
            }
            // No line feed is left in the buffer. The rest goes into a LineBuffer sized 80 bytes
            // beyond it, and refilling continues until a line feed appears.
            var out = new LineBuffer(this, this.end - this.pos + 80);

            while (true) {
                safeBuffer = this.buffer;
                out.write(safeBuffer, this.pos, this.end - this.pos);
                // marks the buffer as empty in case the read fails
                this.end = -1;
                var read = safeInput.read(this.buffer, 0, this.buffer.length);
                if (read == -1) {
                    throw new EOFException();
                }
                this.pos = 0;
                this.end = read;
                for (int i = 0; i != this.end; ++i) {
                    safeBuffer = this.buffer;
                    var cond = safeBuffer[i] == 10;

                    if (cond) {
                        // pos is 0 here, so this writes the bytes before the line feed when there
                        // are any.
                        if (i != this.pos) {
                            out.write(safeBuffer, this.pos, i - this.pos);
                        }
                        this.pos = i + 1;
                        var line = out.toString();
                        return line;
                    }
                }
            }
        }
    }

    /**
     * A second call finds the buffer null and does not close the stream again.
     */
    @Override
    public void close() throws IOException {
        synchronized (input) {
            if (buffer != null) {
                buffer = null;
                input.close();
            }
        }
    }
}
