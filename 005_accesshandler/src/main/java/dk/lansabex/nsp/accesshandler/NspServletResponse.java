/*
 * Wraps an HTTP servlet response so the body goes through counting wrappers and Content-Length is
 * taken from what was actually written. Every way of setting Content-Length only records a flag.
 * getOutputStream and getWriter lazily wrap the delegate's stream or writer in an
 * NspServletOutputStream or NspWriter. flushBuffers then sets the counted length as Content-Length
 * and flushes the wrapper. No Content-Length reaches the delegate before flushBuffers runs, so it
 * has to be called once the body is complete.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.io.NspServletOutputStream;
import dk.lansabex.nsp.accesshandler.io.NspWriter;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;

public class NspServletResponse extends HttpServletResponseWrapper {
    private NspServletOutputStream nspServletOutputStream;
    private NspWriter nspWriter;

    /**
     * True once a caller tried to set Content-Length by any route. The value they passed is
     * discarded and only this flag is kept, so a length is sent only if the application asked for
     * one.
     */
    private boolean contentLengthSet = false;

    public NspServletResponse(HttpServletResponse delegate) {
        super(delegate);
    }

    public NspServletOutputStream getNspServletOutputStream() {
        return nspServletOutputStream;
    }

    public NspWriter getNspWriter() {
        return nspWriter;
    }

    /**
     * Runs the stream branch and then the writer branch. If both wrappers exist, the writer's
     * count is set last and is the value the delegate keeps. The header is set before the wrapper
     * is flushed because the servlet container ignores headers set after the response is
     * committed.
     */
    public void flushBuffers() throws IOException {
        if (nspServletOutputStream != null) {
            if (contentLengthSet) {
                // super.setHeader is called directly because this class's own setHeader would
                // swallow Content-Length.
                super.setHeader("Content-Length", String.valueOf(nspServletOutputStream.getWriteCount()));
            }
            nspServletOutputStream.flushBuffer();
        }
        if (nspWriter != null) {
            if (contentLengthSet) {
                super.setHeader("Content-Length", String.valueOf(nspWriter.getWriteCount()));
            }
            nspWriter.flushBuffer();
        }
    }

    @Override
    public void setContentLength(int len) {
        contentLengthSet = true;
    }

    @Override
    public void setContentLengthLong(long len) {
        contentLengthSet = true;
    }

    /**
     * The name match ignores case, so "content-length" is caught too; a null name is passed on to
     * the delegate unchanged.
     */
    @Override
    public void setHeader(String name, String value) {
        if (name != null && name.equalsIgnoreCase("Content-Length")) {
            contentLengthSet = true;
        } else {
            super.setHeader(name, value);
        }
    }

    @Override
    public void setIntHeader(String name, int value) {
        if (name != null && name.equalsIgnoreCase("Content-Length")) {
            contentLengthSet = true;
        } else {
            super.setIntHeader(name, value);
        }
    }

    @Override
    public void setDateHeader(String name, long date) {
        if (name != null && name.equalsIgnoreCase("Content-Length")) {
            contentLengthSet = true;
        } else {
            super.setDateHeader(name, date);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        if (name != null && name.equalsIgnoreCase("Content-Length")) {
            contentLengthSet = true;
        } else {
            super.addHeader(name, value);
        }
    }

    @Override
    public void addIntHeader(String name, int value) {
        if (name != null && name.equalsIgnoreCase("Content-Length")) {
            contentLengthSet = true;
        } else {
            super.addIntHeader(name, value);
        }
    }

    @Override
    public void addDateHeader(String name, long date) {
        if (name != null && name.equalsIgnoreCase("Content-Length")) {
            contentLengthSet = true;
        } else {
            super.addDateHeader(name, date);
        }
    }


    /**
     * The same wrapper is returned on every call, so its write count covers the whole body.
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (nspServletOutputStream == null) {
            nspServletOutputStream = new NspServletOutputStream(super.getOutputStream());
        }
        return nspServletOutputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (nspWriter == null) {
            nspWriter = new NspWriter(super.getWriter(), getCharacterEncoding());
        }
        // A new PrintWriter is built on each call, but every one writes into the single NspWriter,
        // so the count is shared.
        return new PrintWriter(nspWriter);
    }
}
