package com.calsavan.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains static utility methods for working with Streams.
 *
 */
public class StreamUtilities {

    /**
     * Buffer size.
     */
    private static final int BUFFER_SIZE = 1024 * 4;

    /**
     * Copies one stream to another stream.
     *
     * @param sourceStream input stream
     * @param destStream   output stream
     * @param length       number of bytes to copy, or a negative value to
     *                     copy until the end of the source stream
     * @throws java.io.IOException Is thrown when an I/O error occurs.
     */
    public static void copy(InputStream sourceStream,
                            OutputStream destStream,
                            long length) throws IOException {
        try {
            // Create a read buffer.
            byte[] readBuffer = new byte[BUFFER_SIZE];

            // A negative length means copy until the source ends.
            if (length < 0) {
                // Loop until the end of the source stream is reached and
                // transfer each buffered chunk to the output stream.
                while (true) {
                    // Reset target buffer index.
                    int bufferIdx = 0;
                    // Number of buffered bytes to write.
                    int numToWrite = BUFFER_SIZE;
                    int r = 0;
                    // Fills the whole buffer before writing, so writes are 4096 bytes each except
                    // the last.
                    while (bufferIdx < numToWrite &&
                            (r = sourceStream.read(readBuffer, bufferIdx, numToWrite - bufferIdx)) != -1) {
                        bufferIdx += r;
                    }
                    // A short final buffer is written first. The next pass reads nothing, sees -1
                    // and stops.
                    if (bufferIdx > 0) {
                        // Write the transferred bytes to the output stream
                        destStream.write(readBuffer, 0, bufferIdx);
                        // Allow other threads a chance to be scheduled.
                        Thread.currentThread().yield();
                    } else if (r == -1) {
                        break;
                    }
                }
            } else {
                // Amount of bytes read from source
                long totalNumRead = 0;
                // Message transfer loop. Note that
                // IOExceptions are not caught here.
                while (totalNumRead < length) {
                    // Reset target buffer index.
                    int bufferIdx = 0;
                    // Number of buffered bytes to write.
                    int numToWrite = BUFFER_SIZE;
                    // For a length of 10000 the chunks are 4096, 4096 and then 1808 bytes.
                    if (length - totalNumRead < BUFFER_SIZE) {
                        numToWrite = (int) (length - totalNumRead); // Less than 1 BUFFER_SIZE (int) to read
                    }
                    int r = 0;
                    while (bufferIdx < numToWrite &&
                            (r = sourceStream.read(readBuffer, bufferIdx, numToWrite - bufferIdx)) != -1) {
                        bufferIdx += r;
                    }
                    // If the source ends before length bytes arrive, copying stops quietly with no
                    // error.
                    if (bufferIdx > 0) {
                        totalNumRead += bufferIdx;
                        // Write the transferred bytes to the output stream
                        destStream.write(readBuffer, 0, bufferIdx);
                    } else if (r == -1) {
                        break;
                    }
                }
            }
        } finally {
            // Flushes even when an exception escapes. Neither stream is closed here, so the caller
            // keeps ownership.
            destStream.flush();
        }
    }
}
