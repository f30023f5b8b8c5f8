package com.landero.videodoorbellandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JPEG frames from a multipart/x-mixed-replace body, or the one frame of an image/jpeg body.
 * A frame runs from the JPEG start marker to its end marker, or over the part's Content-Length.
 */
public class MjpegInputStream extends DataInputStream {
    private static final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
    private static final byte[] EOI_MARKER = { (byte) 0xFF, (byte) 0xD9 };
    private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final int HEADER_MAX_LENGTH = 10000;
    private static final int FRAME_MAX_LENGTH = 4000000;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }

    /**
     * Bytes up to the end of the first occurrence of the marker, -1 when it isn't found within
     * limit bytes. Throws an EOFException at the end of the stream.
     */
    private int getEndOfSequence(byte[] sequence, int limit) throws IOException {
        int matched = 0;
        for (int i = 0; i < limit; i++) {
            byte c = (byte) readUnsignedByte();
            if (c == sequence[matched]) {
                matched++;
                if (matched == sequence.length) return i + 1;
            } else {
                matched = (c == sequence[0]) ? 1 : 0;
            }
        }
        return -1;
    }

    /**
     * The next frame, or null when the bytes hold no frame that decodes.
     */
    public Bitmap readMjpegFrame() throws IOException {
        mark(FRAME_MAX_LENGTH);
        int headerLength = getEndOfSequence(SOI_MARKER, HEADER_MAX_LENGTH);
        if (headerLength < 0) return null;
        reset();
        byte[] header = new byte[headerLength - SOI_MARKER.length];
        readFully(header);

        Matcher m = CONTENT_LENGTH.matcher(new String(header, "ISO-8859-1"));
        int frameLength;
        if (m.find()) {
            frameLength = Integer.parseInt(m.group(1));
        } else {
            mark(FRAME_MAX_LENGTH);
            frameLength = getEndOfSequence(EOI_MARKER, FRAME_MAX_LENGTH);
            reset();
            if (frameLength < 0) return null;
        }
        if (frameLength > FRAME_MAX_LENGTH) return null;
        byte[] frame = new byte[frameLength];
        readFully(frame);
        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }
}
