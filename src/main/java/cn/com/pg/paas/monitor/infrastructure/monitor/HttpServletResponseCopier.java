/*
 * Wraps a servlet response so the body can be read after the handler has written it. Bytes written
 * through the stream, and text written through the writer, reach the real response and an
 * in-memory copy in the same call. getCopy returns that copy.
 */
package cn.com.pg.paas.monitor.infrastructure.monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Passes every byte of the body on to the wrapped response and keeps a copy of it.
 */
public class HttpServletResponseCopier extends HttpServletResponseWrapper {
    /**
     * Grows to the full size of the body and is never reset, so getCopy always returns everything
     * written since the wrapper was built.
     */
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    public HttpServletResponseCopier(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // The stream is built once, so repeated calls, and the writer built on top of it, all feed
        // the same copy.
        if (outputStream == null) {
            final ServletOutputStream target = getResponse().getOutputStream();
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // The target is written first. If it throws, the byte is neither sent nor
                    // copied, so the copy never holds more than the client was given.
                    target.write(b);
                    copy.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    target.write(b, off, len);
                    copy.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    // Only the target needs flushing; the copy is in memory.
                    target.flush();
                }

                @Override
                public boolean isReady() {
                    // isReady and setWriteListener go to the real stream, so non-blocking writes
                    // follow its state.
                    return target.isReady();
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    target.setWriteListener(writeListener);
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // The writer sits on this wrapper's own stream, so text is copied too. Its auto-flush
            // acts only on println, printf and format; a plain write stays buffered until
            // flushBuffer or getCopy flushes it. Characters are encoded with the response's
            // encoding.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()), true);
        }
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        // Flushing the writer before super.flushBuffer lets buffered text reach the response
        // before it is committed.
        if (writer != null) {
            writer.flush();
        }
        super.flushBuffer();
    }

    /**
     * The body written so far; text still buffered in the writer is flushed first.
     */
    public byte[] getCopy() {
        if (writer != null) {
            writer.flush();
        }
        return copy.toByteArray();
    }
}
