package com.torberel.utils;

import com.torberel.client.JavaFuncs;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;

public class DP2Utils
{
	/**
	 * This function also handles the rotated crop by rotating it before finding the
	 * final crop in the DP coordinate system
	 */
	public static double[] getLPCropAsDP2Crop( Dimension imageDim, double dbAR, CropSet cSet )
	{
		Rectangle2D rectAR;
		
		if( cSet.getCropType() == 1 )
			// width
			rectAR = CropSet.getWidthRect(cSet.getCropSetLocation(), dbAR, imageDim);
		else
			// height
			rectAR = CropSet.getHeightRect(cSet.getCropSetLocation(), dbAR, imageDim);
		
		// If the crop was rotated, the image bounds grow because the corners stick out
		if( cSet.isRotated() )
		{
			rectAR = CropSet.getRotatedCrop(imageDim, rectAR, cSet.getCropSetRotation());
			imageDim = CropSet.getRotatedDimensionMaxSize(imageDim, cSet.getCropSetRotation());
		}
		
		// now compute the *real* item AR rect.
		Rectangle2D crop = new Rectangle2D.Double(
		    rectAR.getX() * imageDim.getWidth(),
			rectAR.getY() * imageDim.getHeight(),
			rectAR.getWidth() * imageDim.getWidth(),
			rectAR.getHeight() * imageDim.getHeight());

		double dbCropCenterX = (crop.getX() + crop.getWidth()/2);
		double dbCropCenterY = (crop.getY() + crop.getHeight()/2);
			
		// center x, center y, rotation center x, rotation center y, width, height (all in percent)
		double[] dp2 = new double[6];
			
		dp2[0] = (dbCropCenterX / imageDim.getWidth()) * 100.0;
		dp2[1] = (dbCropCenterY / imageDim.getHeight()) * 100.0;
		
		dp2[2] = 50;
		dp2[3] = 50;
		
		dp2[4] = rectAR.getWidth() * 100.0;
		dp2[5] = rectAR.getHeight() * 100.0;

		return dp2;
	}
	
	public static double[] getFRAMELPCropAsDP2Crop( java.awt.geom.Rectangle2D perctRect, Dimension imageDim, double cropAR, double rotation)
	{
		Rectangle2D rectAR;
		
		boolean bWidth = imageDim.getWidth()*perctRect.getWidth() > imageDim.getHeight()*perctRect.getHeight();
		
		if( bWidth )
			// width
			rectAR = CropSet.getWidthRect(perctRect, cropAR, imageDim);
		else
			// height
			rectAR = CropSet.getHeightRect(perctRect, cropAR, imageDim);

		// If the crop was rotated, the image bounds grow because the corners stick out
		if( rotation != 0 )
		{
			rectAR = CropSet.getRotatedCrop(imageDim, rectAR, rotation);
			imageDim = CropSet.getRotatedDimensionMaxSize(imageDim, rotation);
		}
		
		// now compute the *real* item AR rect.
		Rectangle2D crop = new Rectangle2D.Double(
		    rectAR.getX() * imageDim.getWidth(),
			rectAR.getY() * imageDim.getHeight(),
			rectAR.getWidth() * imageDim.getWidth(),
			rectAR.getHeight() * imageDim.getHeight());

		double dbCropCenterX = (crop.getX() + crop.getWidth()/2);
		double dbCropCenterY = (crop.getY() + crop.getHeight()/2);
			
		// center x, center y, rotation center x, rotation center y, width, height (all in percent)
		double[] dp2 = new double[6];
			
		dp2[0] = (dbCropCenterX / imageDim.getWidth()) * 100.0;
		dp2[1] = (dbCropCenterY / imageDim.getHeight()) * 100.0;
		
		dp2[2] = 50;
		dp2[3] = 50;
		
		dp2[4] = rectAR.getWidth() * 100.0;
		dp2[5] = rectAR.getHeight() * 100.0;
		return dp2;
	}

	public static String getDP2LineBreakString(String brString)
	{
		if(brString==null || "".equals(brString)) return "";
		if(brString.indexOf("\n")==-1) return brString;
		String t = null;
		if(brString.indexOf("~")==-1) t="~";
		else if(brString.indexOf("`")==-1) t="`";
		else if(brString.indexOf("^")==-1) t="^";
		brString = JavaFuncs.replaceAll(brString, "\n",t);
		StringTokenizer toke = new StringTokenizer(brString, t);
		StringBuffer buff = new StringBuffer();
		while(toke.hasMoreTokens())
		{
			String str = toke.nextToken();
			buff.append(str);
			if(toke.hasMoreTokens()) buff.append("<$Chr.CRLF>");
		}
		return buff.toString();
	}

}
