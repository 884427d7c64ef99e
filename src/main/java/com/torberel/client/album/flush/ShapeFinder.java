/*
 * Scans an image in row order for pixels matching one RGB colour, ignoring alpha, and records
 * rectangles larger than 50 by 50 pixels that start at such pixels. handlepixels loads all pixels,
 * feeds each to handlesinglepixel and returns the collected rectangles. Every step writes a trace
 * line through println to a lazily opened log file, which handlepixels closes at the end.
 */
package com.torberel.client.album.flush;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class ShapeFinder 
{
    private BufferedImage bi = null;
    private int red = -1;
    private int blue = -1;
    private int green = -1;
    private int height = -1;
    private int width = -1;
    /**
     * Filled only by handlepixels, in row-major order; handlesinglepixel indexes it, so it must
     * run after that load.
     */
    private int[] pixels = null;
    
    private ArrayList shapes = new ArrayList();

    public ShapeFinder(BufferedImage bi, Color c)
    {
        this.red = c.getRed();
        this.blue = c.getBlue();
        this.green = c.getGreen();
                
        this.height = bi.getHeight();
        this.width = bi.getWidth();
        
        this.bi = bi;

        
    }

    
    /**
     * A matching pixel that lies inside an already recorded rectangle is skipped, which keeps one
     * region from being recorded again at each of its pixels.
     */
    public void handlesinglepixel(int x, int y, int pixel)
    {
        int[] rgb = getRGB(pixel);
        
        println(" x "+x+" y "+y+" pixel "+pixel+" r "+rgb[0]+" g "+rgb[1]+" b "+rgb[2]);
        
      
        // Alpha, the fourth element, is not compared.
        if (rgb[0] == red && rgb[1] == green && rgb[2] == blue)
        {
            //does this point exist in a previous shape?
            Iterator itr = shapes.iterator();
            Shape s = null;
            while (itr.hasNext())
            {
                s = (Shape)itr.next();
                
                if (s.contains(x, y))
                {
                    return;
                }
            }
            
            //now we have a point that is not part of a shape, so its time to find it
            
            //first start with end x and end y
            int endX = -1;
            // Each end is the first non-matching index, or the image width or height when the
            // colour runs to the edge.
            int endY = -1;
            
            //move along the x line until the colour changes
            for (int ct = x + 1; ct < width && endX == -1; ct++)
            {
                // Walks right along row y from the next column.
                rgb = getRGB(pixels[y*width + ct]);
                
                println(" FINDING END X ct "+ct+" r "+rgb[0]+" g "+rgb[1]+" b "+rgb[2]);
                
                
                
                if (!(rgb[0] == red && rgb[1] == green && rgb[2] == blue))                                        
                {
                    // Example: a match at x = 10 whose row matches through column 70 gives endX =
                    // 71, a width of 61.
                    endX = ct;
                }
            }
            
            if (endX == -1)
            {
                endX = width;
            }
            
            
            println(" end x "+endX);
            
            
            
            //now move along y and figure out where to end
            for (int ct = y + 1; ct < height && endY == -1; ct++)
            {
                // Walks down column x only, so the height comes from that single column, not the
                // whole region.
                rgb = getRGB(pixels[ct*width + x]);
                
                if (!(rgb[0] == red && rgb[1] == green && rgb[2] == blue))                                        
                {
                    endY = ct;
                }
            }

            if (endY == -1)
            {
                endY = height;
            }
                        
            
            
            println(" end y "+endY);
            
            //add this as a possible shape
            if ((endX - x) > 50 && (endY - y) > 50)
            {
                // Added only when both width and height exceed 50, i.e. at least 51 pixels each.
                Rectangle r = new Rectangle(x, y, endX - x, endY - y);
                shapes.add(r);
                println(" adding r "+r);
            }
        }
        
    }

    /**
     * Unpacks an ARGB int as {red, green, blue, alpha}; for example, 0xFF336699 gives {51, 102,
     * 153, 255}.
     */
    private int[] getRGB(int pixel)
    {
                    
        int alpha = (pixel >> 24) & 0xff;
        int r = (pixel >> 16) & 0xff;
        int g = (pixel >> 8 ) & 0xff;
        int b = (pixel) & 0xff;
        
        int[] rgb = {r,g,b,alpha};
        
        return rgb;
    }
    
    public ArrayList handlepixels()
    {
        pixels = new int[width*height];
        
         // BufferedImage.getRGB returns default sRGB ARGB values with a scan size of width, so
         // pixel (x, y) sits at y*width + x.
         pixels = bi.getRGB(0, 0, width, height, pixels, 0, width);
    
        for (int ct1 = 0; ct1 < height; ct1++)
        {
            for (int ct2 = 0; ct2 < width; ct2++)
            {
                handlesinglepixel(ct2, ct1, pixels[ct1*width + ct2]);
            }
        }
            
        println(" total num pixels "+pixels.length);
        
        // Closing and clearing the writer means a later println reopens the file, and FileWriter
        // then truncates it.
        if (fOut != null) {
            try {
                fOut.close();
            } catch (IOException e) {
            }
            fOut = null;
        }
      
        // Returns the internal list itself.
        return shapes;
    }
    
    File file = new File("c:\\output.txt");
    OutputStreamWriter fOut = null;
    
    /**
     * Opens the writer on first use; if opening fails, the line is dropped and the open is retried
     * on the next call.
     */
    private void println(String str)
    {
        
        if (fOut == null) {
            try {
                fOut = new FileWriter(file);
            } catch (IOException e) {                
            }
        }
        
        // the log file could not be opened
        if (fOut == null) {
            return;
        }
        
        try {
            String s = str+"\r\n";            
            fOut.write(s);
        }
        catch (IOException ioe) {
            // Write failures are reported on standard output and do not stop the scan.
            System.out.println(" err "+ioe);
        }
    }
}
