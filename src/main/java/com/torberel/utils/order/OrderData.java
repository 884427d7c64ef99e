package com.torberel.utils.order;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JToolBar;

/**
 *  The Order Data object contains the information needed for an Order.
 *  It provides methods to get and set data. 
 *
 */

public class OrderData
{
   /**
    * Null when built with the no-argument constructor. getNotesToLab reads notes from this map when it is set.
    */
   private Map orderSelections = null;
   private ArrayList selectedServices = null;
   
   private String dsName = null;
   private String dsAddress1 = null;
   private String dsAddress2 = null;
   private String dsCity = null;
   private String dsState = null;
   private String dsZip = null;

   private boolean bDropShip = false;
   /**
    * The default when setMaxOrderFileSize is never called.
    */
   private long maxOrderFileSize = 700;

   private String labNotes = null;
   
   private File dropShipInvoice = null;

   private String dropShippingService = null;

   private JToolBar servicesToolBar = null;
    
   /**
    * A list of lists, one ArrayList per order file. It is never null.
    */
   private ArrayList orderFileImageLists = new ArrayList();


   /**
    * Constructor.
    * @param orderSelections Map containing the information provided by the user for the order.
    */
   public OrderData(Map orderSelections)
   {
      this.orderSelections = orderSelections;
   }

   public OrderData()
   {
       // Do nothing.
   }
      
   /**
    * Gets the map containing the orders information.  
    * @return Map containing the orders information.  
    */
   public Map getOrderSelectionsMap() {
      return orderSelections;
   }

   public void setSelectedServices(ArrayList list) {
       // Stores the caller's list itself, so later changes to it show here.
       selectedServices = list;
   }
   public ArrayList getSelectedServices() {
       return selectedServices;
   }
    
    /**
    * Sets the map containing the orders information.
    * @param orderSelections Map containing the orders information.
    */
   public void setOrderSelectionsMap(HashMap orderSelections) {
      // Narrower than the constructor, which accepts any Map.
      this.orderSelections = orderSelections;
   }
   
   /**
    * Sets whether the user chose to drop ship the order.
    * @param isdropshipping Flag that indicates if users choose to dropship order or not. True if dropshipping, false otherwise.
    */
   public void setDoDropShipping(boolean isdropshipping) {
      this.bDropShip = isdropshipping;
   }

   /**
    * Tests if user did choose to drop ship order or not.
    * @return returns true if dropshipping, false otherwise.
    */
   public boolean getDoDropShipping() {
      return this.bDropShip;
   }


   /**
    * Sets the drop ship name.
    * @param name The drop ship name.
    */
   public void setDropShipName(String name) {
     dsName = name;
   }

   /**
    * Gets the drop ship name.
    * @return Returns the drop ship name, or an empty string if not set.
    */
   public String getDropShipName() {
      // The drop-ship getters return "" instead of null, so callers can use the value without a
      // null check.
      return dsName == null ? "" : dsName;
   }

   /**
    * Sets the drop ship address line 1.
    * @param addr1 The drop ship address line 1.
    */
   public void setDropShipAddress1(String addr1) {
      dsAddress1 = addr1;
   }

   /**
    * Gets the drop ship address line 1.
    * @return Returns the address line 1, or an empty string if not set.
    */
  public String getDropShipAddress1() {
       return dsAddress1 == null ? "" : dsAddress1;
    }

   /**
    * Sets the drop ship address line 2.
    * @param addr2 The drop ship address line 2.
    */
   public void setDropShipAddress2(String addr2) {
     dsAddress2 = addr2;
   }

   /**
    * Gets the drop ship address line 2.
    * @return Returns the address line 2, or an empty string if not set.
    */
   public String getDropShipAddress2() {
     return dsAddress2 == null ? "" : dsAddress2;
   }
   
   /**
    * Sets the drop ship city.
    * @param city The drop ship city.
    */
   public void setDropShipCity(String city) {
      dsCity = city;
   }

   /**
    * Gets the drop ship city.
    * @return Returns the city, or an empty string if not set.
    */
  public String getDropShipCity() {
      return dsCity == null ? "" : dsCity;
  }

   public void setDropShipService(String service) {
       dropShippingService = service;
   }
   
   public String getDropShipService() {
       return dropShippingService == null ? "" : dropShippingService;
   }

   /**
    * Sets the drop ship state.
    * @param state The drop ship state.
    */
   public void setDropShipState(String state) {
     dsState = state;
   }

   /**
    * Gets the drop ship state.
    * @return Returns the state, or an empty string if not set.
    */
  public String getDropShipState() {
      return dsState == null ? "" : dsState;
  }

   public void setDropShipInvoice(File invoiceFile) {
       dropShipInvoice = invoiceFile;
   }

   public File getDropShipInvoice() {
       // Null until an invoice file is set.
       return dropShipInvoice;
   }
    /**
    * Sets the drop ship zip.
    * @param zip The drop ship zip.
    */
   public void setDropShipZip(String zip) {
     dsZip = zip;
   }

   /**
    * Gets the drop ship zip.
    * @return Returns the zip, or an empty string if not set.
    */
  public String getDropShipZip() {
      return dsZip == null ? "" : dsZip;
  }

  public void setMaxOrderFileSize(long size) {
      maxOrderFileSize = size;
  }

  public long getMaxOrderFileSize() {
      return maxOrderFileSize;
  }

  public void addOrderFileImageList(ArrayList orderFileImages) {
      // Appends one more list each call. Adding the same list twice keeps both entries.
      orderFileImageLists.add(orderFileImages);
  }

  public void clearOrderFileImageList()
  {
      orderFileImageLists.clear();
  }
  public ArrayList getOrderFileImageList() {
      // Returns the internal list, so a caller's change to it changes this object.
      return orderFileImageLists;
  }

  public int getNumberOfOrderFileImageLists() {
      return orderFileImageLists.size();
  }
    
  public void setNotesToLab(String notes) {
      labNotes = notes;
  }

  public String getNotesToLab() {
      // Returns what setNotesToLab stored, else the map's "Notes" entry when the map is set. An
      // absent entry gives "".
      String notes = (labNotes != null || this.orderSelections == null) ? labNotes : (String)this.orderSelections.get("Notes");
      return (notes == null) ? "" : notes;
  }
    

}
