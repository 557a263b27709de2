/*
 * A ServletOutputStream that throws away every byte written to it, always reports that it is not
 * ready, and ignores any write listener it is given.
 */
package dk.lansabex.nsp.accesshandler.utils;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;

public final class ServletOutputStreamWrapper extends ServletOutputStream {
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {

    }

    @Override
    public void write(int b) throws IOException {

    }
}
