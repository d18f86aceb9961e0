/*
 * Detects a Unicode byte order mark and wraps the stream in a reader for the matching encoding.
 * The constructor reads up to four bytes through a PushbackInputStream and compares them with the
 * known marks, longest first. It pushes back whatever follows the mark, so the reader starts at
 * the first character. Reads and close pass straight to that inner reader.
 */
package com.norvavel.flashcards.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads a stream in the encoding its byte order mark shows, skipping the mark. Without a mark the
 * default encoding is used and nothing is skipped.
 */
public class UnicodeStreamReader extends Reader {
    private static final String TAG = UnicodeStreamReader.class.getSimpleName();

    private static final int BOM_SIZE = 4;

    private final InputStreamReader mReader;
    private final String mEncoding;

    /**
     * Reads up to four bytes at once to look for a byte order mark.
     *
     * @param in              stream to read
     * @param defaultEncoding encoding when there is no mark
     * @throws IOException when the stream cannot be read or the encoding is not supported
     */
    public UnicodeStreamReader(InputStream in, String defaultEncoding) throws IOException {
        PushbackInputStream input = new PushbackInputStream(in, BOM_SIZE);
        byte[] bom = new byte[BOM_SIZE];
        int n = 0;
        // One read may return fewer bytes than asked for, so the loop runs until four bytes are in
        // or the stream ends. A stream shorter than four bytes leaves n at its length, and an
        // empty stream leaves n at 0.
        while (n < BOM_SIZE) {
            int read = input.read(bom, n, BOM_SIZE - n);
            if (read == -1) {
                break;
            }
            n += read;
        }

        int bomLength;
        // UTF-32LE (FF FE 00 00) must be tested before UTF-16LE (FF FE).
        if (n >= 4 && bom[0] == 0x00 && bom[1] == 0x00 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
            mEncoding = "UTF-32BE";
            bomLength = 4;
        } else if (n >= 4 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == 0x00 && bom[3] == 0x00) {
            mEncoding = "UTF-32LE";
            bomLength = 4;
        } else if (n >= 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
            mEncoding = "UTF-8";
            bomLength = 3;
        } else if (n >= 2 && bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
            mEncoding = "UTF-16BE";
            bomLength = 2;
        } else if (n >= 2 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
            mEncoding = "UTF-16LE";
            bomLength = 2;
        } else {
            mEncoding = defaultEncoding;
            bomLength = 0;
        }

        // Bytes read past the mark are given back to the stream.
        if (n > bomLength) {
            // Example: EF BB BF 41 gives n = 4 and bomLength 3, so the single byte 41 goes back.
            // With no mark, all n bytes go back. The pushback buffer holds BOM_SIZE bytes, which
            // is just enough for this.
            input.unread(bom, bomLength, n - bomLength);
        }
        mReader = new InputStreamReader(input, mEncoding);
    }

    /**
     * @return the encoding shown by the byte order mark, else the default encoding
     */
    public String getEncoding() {
        return mEncoding;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return mReader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        mReader.close();
    }
}
