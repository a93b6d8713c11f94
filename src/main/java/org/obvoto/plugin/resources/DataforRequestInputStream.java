/*
 * Serves a byte array as a blocking servlet input stream, so a body read out earlier can be handed
 * to the next reader.
 */
package org.obvoto.plugin.resources;

import java.io.ByteArrayInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

//把已读出的body再次作为请求输入流
public class DataforRequestInputStream extends ServletInputStream {

    private final ByteArrayInputStream input;

    public DataforRequestInputStream(byte[] data) {
        this.input = new ByteArrayInputStream(data);
    }

    @Override
    public int read() {
        return input.read();
    }

    @Override
    public boolean isFinished() {
        // True once read has used every byte, and at once for an empty array; read then answers
        // -1.
        return input.available() == 0;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        throw new UnsupportedOperationException("the body is already read");
    }
}
