/*
 * Loads an image file through ImageUtils and derives three files from it in the project's template
 * images directory. The files share a unique timestamp name: an HR_ TIFF without alpha, an
 * HR_..._mask JPEG made by AlphaConverter, and a scaled LR_ JPEG. It then adds a FrameLayer to the
 * designer's canvas with one ImageFrame on those files, scaled to fit. read runs these steps in
 * order and needs a non-null designer; getImage returns the loaded image afterwards.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class TiffReader {

	public static int ImageType = BufferedImage.TYPE_INT_ARGB;
	protected int width = 0;
	protected int height = 0;
	private double scaleSize = 0;
	private TemplateDesigner templateDesigner = null;
	private short[] dummyLineLens = null;
	private File file = null;
	private BufferedImage bi = null;

	public static void main(String[] args) {
		try{
		    new TiffReader(new File("C:\\img.psd"), null).read();
		}catch(Exception ioe){
			ioe.printStackTrace();
		}
	}

	public TiffReader(File file, TemplateDesigner designer)
			throws IOException {
		this.templateDesigner = designer;
		this.file = file;
	}

	public void read() throws Exception {
         bi = ImageUtils.getImage(file);
		 setLayerScaleSize();
		 File f = processPSDImageLayer(bi);
		 addFrameLayer(f);
	}


	/**
	 * The image fits inside the canvas by comparing aspect ratios. For an 800x600 canvas (1.33)
	 * and a 2000x1000 image (2.0), the canvas is narrower, so scale = 800/2000 = 0.4.
	 */
	private void setLayerScaleSize(){
		Dimension canvasDim = templateDesigner.getDigitalCanvas().getSize();
		double dbCAR = canvasDim.getWidth()/canvasDim.getHeight();
		double dbIAR = (double)bi.getWidth()/(double)bi.getHeight();

		if(dbCAR < dbIAR){
			scaleSize = canvasDim.getWidth()/(double)bi.getWidth();
		} else{
			scaleSize = canvasDim.getHeight()/(double)bi.getHeight();
		}
	}
	private void addFrameLayer(File file){
		Dimension dim = new Dimension(bi.getWidth(), bi.getHeight());
		DigitalCanvas canvas = templateDesigner.getDigitalCanvas();
		Dimension cDim = canvas.getSize();
		double scale = scaleSize;
		double w = dim.getWidth()*scale;
		double h = dim.getHeight()*scale;
		double x = 0.0;
		double y = 0.0;
		// The layer rectangle is a fraction of the canvas size at the origin; the example above
		// gives 1.0 wide and 400/600 ≈ 0.667 high.
		Rectangle2D rect = new Rectangle2D.Double(x/cDim.getWidth(), y/cDim.getHeight(), w/cDim.getWidth(), h/cDim.getHeight());
		FrameLayer fLayer = new FrameLayer(templateDesigner.getDigitalCanvas(), canvas.getNextLayerSequenceNum(), rect, ImageMain.mainImageMain.getProject(),Color.white);
		rect = new Rectangle2D.Double(0.0,0.0,1.0,1.0);
		ImageFrame iFrame = new ImageFrame(rect,rect,fLayer,null,null, ImageMain.mainImageMain.getProject(),file,new Dimension(bi.getWidth(), bi.getHeight()));
		File lrm = new File(file.getParentFile(),new StringBuffer("HR_").append(file.getName()).append("_mask").toString());
		// The mask is attached only if processPSDImageLayer wrote it, since AlphaConverter may
		// return null.
		if (lrm.exists()) iFrame.setImageMaskFile(lrm);
		fLayer.addImageArea(iFrame);
		canvas.addLayer(fLayer);

	}

	protected File processPSDImageLayer(BufferedImage bi) throws Exception{

    	File file = getImageLayerFile();
    	File hr = new File(file.getParentFile(),new StringBuffer("HR_").append(file.getName()).toString());
    	File lr = new File(file.getParentFile(),new StringBuffer("LR_").append(file.getName()).toString());
    	File hrm = new File(file.getParentFile(),new StringBuffer(hr.getName()).append("_mask").toString());

    	// The mask JPEG is saved at quality 1.0 when AlphaConverter returns one.
    	BufferedImage mask = new AlphaConverter(bi,Color.black).processImage();
    	if (mask!=null) {
	    	ImageUtils.saveJPEG(mask,hrm,1.0f);
	    	mask.flush();
	    	mask=null;
    	} 
    	
    	// Drawing into a TYPE_INT_RGB image drops the alpha channel before the TIFF is saved.
    	BufferedImage noA = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
    	((Graphics2D) noA.getGraphics()).drawImage(bi, 0, 0, bi.getWidth(), bi.getHeight(), null);
    	ImageUtils.saveAsTIFF(noA,hr);
    	
    	noA.flush();
    	noA=null;
    	 double size = SystemPreferences.getLowResSize();
    	 // The longest side is scaled to getLowResSize; a size of 500 on a 2000x1000 image gives
    	 // 0.25, so the low-res image is 500x250.
    	 double scale = size/(double)(Math.max(bi.getWidth(), bi.getHeight()));
    		
    	 bi = ImageUtils.scaleImage(bi,scale);
    	 ImageUtils.saveJPEG(bi,lr,0.95f);

    	bi.flush();
    	bi=null;
    	return file;
    }
    
    private File getImageLayerFile(){
        File file = CompositeUtils.getProjectTemplateImagesDir(templateDesigner.getDigitalCanvas());
        file = new File(file,String.valueOf(System.currentTimeMillis()));
        // A new millisecond name is taken until neither the HR_ nor the LR_ file exists.
        while(new File(file.getParentFile(),new StringBuffer("HR_").append(file.getName()).toString()).exists() ||
              new File(file.getParentFile(),new StringBuffer("LR_").append(file.getName()).toString()).exists()){
            file = new File(file.getParentFile(),String.valueOf(System.currentTimeMillis()));
        }
        return file;
    }

	public Dimension getFrameSize() {
		return new Dimension(width, height);
	}

	/**
	 * @return image Returns the image.
	 */
	public BufferedImage getImage() {
		return bi;
	}

	/**
	 * Releases the image's resources and drops the reference, so getImage returns null afterwards.
	 */
	public void flush(){
		if(bi != null){
			bi.flush();
		}
		bi = null;
	}
}
