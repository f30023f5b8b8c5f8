/*
 * Checks that MjpegInputStream pulls JPEG frames out of a multipart body, whether or not a part
 * carries a Content-Length, returns null for a part that does not decode and throws EOFException
 * once the body is used up. part builds a single part, and the test joins three parts and reads
 * four times.
 */
package com.landero.videodoorbellandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

    private static byte[] part(byte[] jpeg, boolean withLength) {
        // Boundary line, content type and an optional length header; the empty line ends the
        // headers.
        String header = "--frame\r\nContent-Type: image/jpeg\r\n" + (withLength ? "Content-Length: " + jpeg.length + "\r\n" : "") + "\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(jpeg);
        out.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    @Test
    public void readsPartsWithAndWithoutLengthThenGarbageThenEnd() throws Exception {
        byte[] jpeg = Files.readAllBytes(Paths.get("stubs/door-server/snapshots/1.jpg"));
        // The bytes open with FF D8 and close with FF D9, the JPEG start and end markers, so a
        // frame is found but decoding it fails.
        byte[] garbage = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(part(jpeg, true));
        body.writeBytes(part(jpeg, false));
        body.writeBytes(part(garbage, false));
        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(body.toByteArray()));

        // The sample snapshot is 320 by 240; the first read uses the length header, and the second
        // must find the frame's end without one.
        assertEquals(320, in.readMjpegFrame().getWidth());
        assertEquals(240, in.readMjpegFrame().getHeight());
        // An undecodable frame yields null rather than an exception, and only the read after it
        // meets the end of the stream.
        assertNull(in.readMjpegFrame());
        try {
            in.readMjpegFrame();
            fail("end of stream");
        } catch (EOFException expected) {
        }
    }
}
