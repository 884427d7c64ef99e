package com.torberel.client.millers;

import com.torberel.utils.order.OrderData;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adds the IDs and upload target that the lab returns when logging in.
 */
public class MillersOrderData extends OrderData{

    private String uploadAddress = null;
    private String uploadPort = null;
    private String uniqueID = null;
    private String orderID = null;

    /**
     * Holds the services that are non-matrix
     */
    private ArrayList nonMatrixServices = null;

    public MillersOrderData(Map orderMap){
        super(orderMap);
    }

    public MillersOrderData(){
    }

    public void setOrderID(String id){
        orderID = id;
    }

    public String getOrderID(){
        // Never returns null; an unset order ID reads as "".
        return (orderID == null) ? "" : orderID;
    }

    public void setUniqueID(String id){
        uniqueID = id;
    }

    public String getUniqueID(){
        return (uniqueID == null) ? "" : uniqueID;
    }

    public void setUploadAddress(String addr){
        uploadAddress = addr;
    }

    /**
     * Unlike the two IDs, this can return null until set.
     */
    public String getUploadAddress(){
        return uploadAddress;
    }

    public void setUploadPort(String port){
        uploadPort = port;
    }

    public String getUploadPort(){
        return uploadPort;
    }

    /**
     * Sets the services that are non-matrix
     * @param list list of services
     */
    public void setNonMatrixServices(ArrayList list){
        nonMatrixServices = list;
    }

    /**
     * Requests the services that are non-matrix
     * @return the list of services, may be null
     */
    public ArrayList getNonMatrixServices(){
        // May be null if never set.
        return nonMatrixServices;
    }

}
