/*
 * Runs the parent's upload flow for proof orders with no order attached, so order stats are
 * skipped and only the completion notice differs.
 */
package com.torberel.client.millers;

import com.torberel.utils.LabPrintLab;

import java.awt.Window;
import java.io.File;

public class UploadMillersProofOrder extends UploadMillersOrder
{
	public UploadMillersProofOrder(LabPrintLab lab, Window parentComp, File fileToUpload, MillersOrderData oData)
	{
		super(lab, parentComp, fileToUpload, oData,null);		
	}
	protected String notifyUploadCompleted(String uniqueID)
	{
		return MillersUtils.notifyMillersCompletedProofUpload(uniqueID);
	}
}
