/*
 * Stand-in for imagero's ReaderFactory: picks the reader from the file's signature (JPEG, TIFF
 * or Photoshop); any other file gets none (null).
 */
package com.imagero.reader;

import com.imagero.reader.jpeg.JpegReader;
import com.imagero.reader.ps6.PsdMetadataReader;
import com.imagero.reader.tiff.TiffReader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ReaderFactory {

    private ReaderFactory() {
    }

    public static ImageReader createReader(String path) throws IOException {
        File f = new File(path);
        byte[] sig = new byte[4];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            in.readFully(sig);
        }
        catch (IOException e) {
            return null;
        }
        finally {
            in.close();
        }
        String s = new String(sig, "ISO-8859-1");
        if ((sig[0] & 0xff) == 0xFF && (sig[1] & 0xff) == 0xD8)
            return new JpegReader(f);
        if (s.equals("II*\0") || s.equals("MM\0*"))
            return new TiffReader(f);
        if (s.equals("8BPS"))
            return new PsdMetadataReader(f);
        return null;
    }
}
