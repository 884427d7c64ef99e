/*
 * Stand-in for imagero's JPEG metadata reader: the embedded (EXIF/JFIF) thumbnail through the
 * javax.imageio JPEG reader, and the APP2 ICC profile and APP13 Photoshop segments through
 * TwelveMonkeys' JPEGSegmentUtil.
 */
package com.imagero.reader.jpeg;

import com.imagero.reader.marker.JFIFApp13;
import com.twelvemonkeys.imageio.metadata.jpeg.JPEGSegment;
import com.twelvemonkeys.imageio.metadata.jpeg.JPEGSegmentUtil;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JpegMetadataReader {

    private static final int APP2 = 0xFFE2;
    private static final int APP13 = 0xFFED;

    private final File file;

    JpegMetadataReader(File file) {
        this.file = file;
    }

    public Image getThumbnail() throws IOException {
        ImageInputStream iis = ImageIO.createImageInputStream(file);
        ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("jpeg").next();
        try {
            reader.setInput(iis);
            return reader.getNumThumbnails(0) > 0 ? reader.readThumbnail(0, 0) : null;
        }
        finally {
            reader.dispose();
            iis.close();
        }
    }

    /** The ICC profile of the APP2 segments, joined in order; empty when there is none. */
    public byte[][] getICCProfile() throws IOException {
        List segments = segments(APP2, "ICC_PROFILE");
        if (segments.isEmpty())
            return new byte[0][];
        ByteArrayOutputStream profile = new ByteArrayOutputStream();
        for (int i = 0; i < segments.size(); i++) {
            byte[] data = bytes(((JPEGSegment) segments.get(i)).data());
            // each chunk starts with its sequence number and the chunk count
            profile.write(data, 2, data.length - 2);
        }
        return new byte[][] { profile.toByteArray() };
    }

    public JFIFApp13[] getICC() throws IOException {
        List segments = segments(APP13, "Photoshop 3.0");
        JFIFApp13[] result = new JFIFApp13[segments.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = new JFIFApp13(bytes(((JPEGSegment) segments.get(i)).data()));
        return result;
    }

    private List segments(int marker, String id) throws IOException {
        ImageInputStream iis = ImageIO.createImageInputStream(file);
        try {
            return JPEGSegmentUtil.readSegments(iis, marker, id);
        }
        finally {
            iis.close();
        }
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
