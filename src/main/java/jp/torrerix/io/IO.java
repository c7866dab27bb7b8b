/*
 * Static helpers that read a stream or file fully into a byte array and copy bytes between streams
 * and files through a 4096-byte buffer. The overloads funnel into two workers: the four-argument
 * getByteArray, which reads up to a byte limit or end of stream, and the two-argument copy, which
 * loops to end of stream and flushes. File overloads close the file streams they open; caller
 * streams are closed only when a boolean flag asks.
 */
package jp.torrerix.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Private so the class is used only through its static methods.
     */
    private IO() {

    }

    public static byte[] getByteArray(final InputStream input) throws IOException {
        return getByteArray(input, true);
    }

    public static byte[] getByteArray(final InputStream input, final long maxSize) throws IOException {
        return getByteArray(input, maxSize, true);
    }

    public static byte[] getByteArray(final InputStream input, final boolean bufferedStream) throws IOException {
        return getByteArray(input, Long.MAX_VALUE, bufferedStream);
    }

    /**
     * expectedSize stays within what maxSize still allows, so the array never exceeds maxSize
     * bytes: with maxSize 5000 the reads ask for 4096, then at most 904; the int cast cannot
     * overflow because the minimum is at most 4096.
     */
    public static byte[] getByteArray(InputStream input, final long maxSize, final boolean bufferedStream)
            throws IOException {
        // The wrapper is not closed; the caller keeps ownership of the stream.
        if (bufferedStream) {
            input = new BufferedInputStream(input);
        }
        long totalSize = 0;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] readBuffer = new byte[BUFFER_SIZE];
        // A maxSize of zero or less skips the loop and yields an empty array.
        while (totalSize < maxSize) {
            final int expectedSize = (int) Math.min(BUFFER_SIZE, maxSize - totalSize);
            final int readSize = input.read(readBuffer, 0, expectedSize);
            if (readSize == -1) {
                break;
            }
            totalSize += readSize;
            buffer.write(readBuffer, 0, readSize);
        }
        return buffer.toByteArray();
    }

    public static byte[] getByteArray(final File file) throws FileNotFoundException, IOException {
        final InputStream input = new FileInputStream(file);
        byte[] result;
        try {
            result = getByteArray(input);
        } finally {
            try {
                input.close();
            } catch (final IOException e) {
                // A close failure is rewrapped in a new IOException, and because it is thrown from
                // finally it replaces any exception the read raised.
                throw new IOException(e);
            }
        }
        return result;
    }

    public static long copy(final InputStream input, final OutputStream output) throws IOException {
        long totalSize = 0;
        final byte[] buffer = new byte[BUFFER_SIZE];
        while (true) {
            final int readSize = input.read(buffer, 0, BUFFER_SIZE);
            if (readSize == -1) {
                break;
            }
            totalSize += readSize;
            output.write(buffer, 0, readSize);
        }
        // Only flushes; output stays open so the caller can keep writing.
        output.flush();
        return totalSize;
    }

    public static long copy(final InputStream input, final boolean closeInput, final OutputStream output,
            final boolean closeOutput) throws IOException {

        try {
            return copy(input, output);
        } finally {
            if (closeInput) {
                input.close();
            }
            if (closeOutput) {
                output.close();
            }
        }
    }

    public static long copy(final File source, final OutputStream output)
            throws FileNotFoundException, IOException {

        return copy(source, output, false);
    }

    public static long copy(final File source, final OutputStream output, final boolean closeOutput)
            throws FileNotFoundException, IOException {

        // closeInput is true because the FileInputStream is opened here and no caller holds it.
        return copy(new FileInputStream(source), true, output, closeOutput);
    }

    public static File copy(final InputStream input, final File destination) throws IOException {
        return copy(input, false, destination);
    }

    /**
     * The destination stream is always closed, and input is closed when closeInput is set even if
     * the destination cannot be opened. FileOutputStream truncates an existing file before writing.
     */
    public static File copy(final InputStream input, final boolean closeInput, final File destination)
            throws IOException {

        OutputStream output = null;
        try {
            output = new FileOutputStream(destination);
        } finally {
            // output is still null only if opening the file threw, so input is closed before that
            // exception propagates; otherwise input stays open for the copy below.
            if (output == null && closeInput) {
                input.close();
            }
        }
        copy(input, closeInput, output, true);
        return destination;
    }

    public static File copy(final File source, final File destination) throws FileNotFoundException, IOException {
        return copy(new FileInputStream(source), true, destination);
    }
}
