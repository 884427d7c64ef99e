/*
 * Uploads an image's low-resolution and thumbnail renditions to a remote upload service and
 * returns the server's reply text. The public method sends the low-res copy first and stops right
 * away if the server reports the image limit; otherwise it also sends the thumbnail and joins the
 * two replies. The private overload builds each POST with URLConnector, carrying the names, the
 * image size and the rendition type as arguments and the encoded image as the body, then reads the
 * reply line by line.
 */
package com.torberel.utils;

import com.torberel.utils.net.URLConnector;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImageUpload {
	public static String THUMB = "thumb"; 
	public static String LOW_RES = "low_res";
	public static String MAX_IMAGES = "MAX_IMAGES_REACHED";

	/**
	 * Returns MAX_IMAGES on its own if the low-res upload hits the limit; otherwise the low-res
	 * reply (null becomes "") followed directly by the thumbnail reply.
	 */
	public static String uploadImage(ImageData iData, String strWeddingName, String strGroupName) {
		String strErrorMessage =  uploadImage(iData, strWeddingName,  strGroupName, iData.getLowResImage(),LOW_RES);
		if(MAX_IMAGES.equals(strErrorMessage)){
			return strErrorMessage;
		}
		strErrorMessage = (strErrorMessage == null)?"":strErrorMessage;
		strErrorMessage = new StringBuffer().append(strErrorMessage).append(uploadImage(iData, strWeddingName, strGroupName, iData.getThumbImage() ,THUMB)).toString();

		return strErrorMessage;
	}


	/**
	 * Returns "IMAGE NULL" when there is no rendition, the exception text after an IOException,
	 * the limit marker as soon as a reply line equals it, otherwise every reply line joined with
	 * no separator, or null when the reply is empty.
	 */
	private static String uploadImage(ImageData iData, String strWeddingName, String strGroupName, BufferedImage bi, String strType) {
		String strErrorMessage = null;
		if(bi == null){return "IMAGE NULL";}
		
		try {
			URLConnector uc = new URLConnector();
			uc.setUrl("http://www.printservice.example/upload.php");
			uc.setMethod("POST");
			uc.addArg("upload", "true");
			// Spaces in the names are replaced with '%' before sending, so "June Smith" is sent as
			// "June%Smith".
			uc.addArg("wedding", strWeddingName.replace(' ', '%'));
			uc.addArg("classification", strGroupName.replace(' ', '%'));
			uc.addArg("image_upload_name", iData.getName().replace(' ', '%'));
			uc.addArg("photographer_id","242");
			uc.addArg("image_width", String.valueOf(bi.getWidth()));
			uc.addArg("image_height", String.valueOf(bi.getHeight()));
			uc.addArg("size_type", strType);
			
			uc.setContentType("application/octet-stream");
			uc.setContent(ImageUtils.toBytes(bi));

			uc.connect();

			InputStream is = uc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			try {
			String line = br.readLine();

			while(line != null){
				System.err.println(line);
				// Returning here still runs the finally block below, so the reader is closed on
				// this path too.
				if(line.compareTo(MAX_IMAGES) == 0){ return line;}
				strErrorMessage = new StringBuffer(strErrorMessage == null ? "" : strErrorMessage).append(line).toString();
				line = br.readLine();
			}
			} finally {
				br.close();
			}


		} catch (IOException excep) {
			excep.printStackTrace();
			strErrorMessage = excep.toString();
		}
		return strErrorMessage;
	}


}
