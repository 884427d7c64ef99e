package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.client.ImportInstance;
import com.torberel.client.proofing.ProofOrder;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Title: BuildMillersProofOrderFile</p> <p>Description:
 * BuildMillersProofOrderFile.java - same as regular build order file but writes different ini file</p>
 */
public class BuildMillersProofOrderFile extends BuildMillersOrderFile {

    private ProofOrder proofOrder = null;

    /**
     * Proof variant that writes a proof ini file and uses the proofing ID lookup.
     */
    public BuildMillersProofOrderFile(ImageMain imageMain, boolean bUpload, MillersOrderData oData, Window parentComp,
                                      ProofOrder proofOrder) {
        super(imageMain, bUpload, oData, parentComp);
        this.proofOrder = proofOrder;
    }

    protected boolean addOrderDataFile() throws IOException {
        File iniFile = null;
        if (bUploadOrder) iniFile = new File(currentOrderFile.getParent(), "1234567.ini");
        else iniFile = new File(directoryToPutOrder, "1234567.ini");
        MillersProofIniFile ini = new MillersProofIniFile(proofOrder, moData, iniFile);
        // The buildINI result is not checked, so this returns true whenever no exception occurs.
        ini.buildINI();
        if (!bUploadOrder) {
            try {
                copyAndZipFileToAllOrders(iniFile);
            } catch (IOException ioe) {
                iniFile.delete();
                throw ioe;
            }
            FileUtils.deleteFile(iniFile);
        }
        return true;
    }

    /**
     * This override makes setMillersID fetch proofing IDs.
     */
    protected String[] getMillersUniqueID(String custID) throws IOException {
        return MillersUtils.getMillersProofingUniqueID(custID);
    }

    /**
     * Seperates proofproject images into seperate lists according to import instance.
     *
     * @return an object[] containing 1.) A map containing ImportInstance -> ArrayList of its image files.
     * 2.) ArrayList of duplicate images
     */
    protected Object[] getOrganizedOrderData() {
        Map ids = new HashMap();

        //clone: long id -> new ArrayList
        Iterator itr = iProj.getImportInstances().iterator();
        while (itr.hasNext()) {
            // Instances are keyed by timestamp. Two instances with the same timestamp share one
            // list, which the last put replaces.
            ids.put(new Long(((ImportInstance) itr.next()).getTimeStamp()), new ArrayList());
        }

        ArrayList orgFiles = new ArrayList();//list of original files/urls
        ArrayList probs = new ArrayList();//list of ImageData problems
        Map impInst = new HashMap();

        //now clone and fill
        Iterator itrImages = proofOrder.getOrderGroup().getImageList().iterator();
        while (itrImages.hasNext()) {

            ImageData iData = iProj.getImageData((String) itrImages.next());
            // Only the second and later uses of an original file go to probs. The image is still
            // added to its instance list, so for A, B, A the list holds A twice and probs holds
            // one A.
            if (orgFiles.contains(iData.getOriginalFile().toString())) probs.add(iData);
            orgFiles.add(iData.getOriginalFile().toString());
            Long timeStamp = new Long(iData.getImportInstanceTimeStamp());

            if (ids.containsKey(timeStamp)) ((ArrayList) ids.get(timeStamp)).add(iData);
            else {
                // An image whose timestamp matches no import instance produces an error and is
                // left out of every list.
                showCouldNotFindImportInstanceError();
            }
            //end check if contains
        }

        //check if there is a bkg image that was not used otherwise
        //then add to some existing import instance

        if ("Image".equalsIgnoreCase(proofOrder.getProofBookBackgroundColor())) {
            String bgImage = proofOrder.getProofBookBackgroundImage();
            ImageData iData = iProj.getImageData(bgImage);
            // The background image is added only when the background color is "Image" (any case)
            // and its file is not already in the order.
            if (!orgFiles.contains(iData.getOriginalFile().toString())) {
                orgFiles.add(iData.getOriginalFile().toString());
                Long timeStamp = new Long(iData.getImportInstanceTimeStamp());
                if (ids.containsKey(timeStamp)) ((ArrayList) ids.get(timeStamp)).add(iData);
                else showCouldNotFindImportInstanceError();
            }
        }

        //set the map
        Iterator itrImports = iProj.getImportInstances().iterator();
        while (itrImports.hasNext()) {
            ImportInstance imp = (ImportInstance) itrImports.next();
            // Only import instances that received at least one image go into the map.
            if (((ArrayList) ids.get(new Long(imp.getTimeStamp()))).size() > 0) {
                impInst.put(imp, ids.get(new Long(imp.getTimeStamp())));
            }
        }

        Object[] obj = new Object[]{impInst, probs};

        return obj;
    }
}
