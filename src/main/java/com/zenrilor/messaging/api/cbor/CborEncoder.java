package com.zenrilor.messaging.api.cbor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Writes values in CBOR (RFC 7049) one after another, either into a given stream or straight to
 * a server over a socket that the encoder connects itself. Integers use the shortest head that
 * holds them, strings and byte strings have definite lengths, and a null string is written as
 * the CBOR null value.
 */
public class CborEncoder {

    // Major types, already shifted into the top three bits of the initial byte.
    private static final int TYPE_UNSIGNED_INT = 0x00;
    private static final int TYPE_NEGATIVE_INT = 0x20;
    private static final int TYPE_BYTE_STRING = 0x40;
    private static final int TYPE_TEXT_STRING = 0x60;
    private static final int TYPE_ARRAY = 0x80;

    // Simple values of major type 7.
    private static final int VALUE_FALSE = 0xf4;
    private static final int VALUE_TRUE = 0xf5;
    private static final int VALUE_NULL = 0xf6;

    private final OutputStream mOut;
    private final Socket mSocket;

    /**
     * Encodes into out. close() closes out as well.
     */
    public CborEncoder(OutputStream out) {
        mOut = out;
        mSocket = null;
    }

    /**
     * Connects socket to host:port, waiting at most timeoutMs for the connection and for each
     * later read, and encodes into it. close() flushes what was written and closes the socket.
     */
    public CborEncoder(String host, int port, Socket socket, int timeoutMs) throws IOException {
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        mSocket = socket;
        mOut = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * Writes a signed integer: 0 and above as major type 0, below 0 as major type 1 holding
     * -1 - value, so -1 is written as 0x20 and 500 as 0x19 0x01 0xf4.
     */
    public void writeInt(long value) throws IOException {
        if (value >= 0) {
            writeHead(TYPE_UNSIGNED_INT, value);
        } else {
            writeHead(TYPE_NEGATIVE_INT, -1 - value);
        }
    }

    /**
     * Writes the text as a UTF-8 text string; the length in the head counts bytes, not chars.
     */
    public void writeTextString(String text) throws IOException {
        if (text == null) {
            mOut.write(VALUE_NULL);
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeHead(TYPE_TEXT_STRING, bytes.length);
        mOut.write(bytes);
    }

    public void writeByteString(byte[] bytes) throws IOException {
        if (bytes == null) {
            mOut.write(VALUE_NULL);
            return;
        }
        writeHead(TYPE_BYTE_STRING, bytes.length);
        mOut.write(bytes);
    }

    public void writeBoolean(boolean value) throws IOException {
        mOut.write(value ? VALUE_TRUE : VALUE_FALSE);
    }

    /**
     * Starts an array of the given number of items; exactly that many values must follow.
     */
    public void writeArrayStart(int length) throws IOException {
        writeHead(TYPE_ARRAY, length);
    }

    public void close() throws IOException {
        try {
            mOut.flush();
            mOut.close();
        } finally {
            if (mSocket != null) {
                mSocket.close();
            }
        }
    }

    /**
     * The initial byte and the argument: up to 23 in the initial byte itself, then 1, 2, 4 or 8
     * following bytes, big-endian. The argument is read as unsigned.
     */
    private void writeHead(int majorType, long argument) throws IOException {
        if (argument >= 0 && argument < 24) {
            mOut.write(majorType | (int) argument);
        } else if (argument >= 0 && argument <= 0xffL) {
            mOut.write(majorType | 24);
            mOut.write((int) argument);
        } else if (argument >= 0 && argument <= 0xffffL) {
            mOut.write(majorType | 25);
            writeBigEndian(argument, 2);
        } else if (argument >= 0 && argument <= 0xffffffffL) {
            mOut.write(majorType | 26);
            writeBigEndian(argument, 4);
        } else {
            mOut.write(majorType | 27);
            writeBigEndian(argument, 8);
        }
    }

    private void writeBigEndian(long value, int byteCount) throws IOException {
        for (int shift = (byteCount - 1) * 8; shift >= 0; shift -= 8) {
            mOut.write((int) (value >>> shift) & 0xff);
        }
    }
}
