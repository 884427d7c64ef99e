/*
 * Builds a read-only Swing table that summarizes an image project's order: one row per image that
 * has orders, one column per chosen print size with its quantity, a dollar subtotal per row, and a
 * closing Total row with per-size quantity sums and the grand total. The constructor does all the
 * work in one pass over the order's image list and advances the supplied progress bar once per
 * image. The static helpers read the project's "UnorderedImages" file through AlbumFiling and
 * format its nested map into a JList. getCropTypeSize turns "WxH" size text into labels tagged by
 * orientation.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumFiling;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import layout.TableLayout;

public class InvoiceOrderTable extends JPanel{

    private Order iOrder = null;
    private String[] strColumnNames;
    private JProgressBar progBar = null;
    /**
     * Money format with exactly two decimals, e.g. 7.5 becomes "7.50"; it is used for subtotals
     * and the grand total.
     */
    public DecimalFormat dFormat = new DecimalFormat("0.00");
    private ImageProject iProj = null;

    public InvoiceOrderTable(ImageProject iProj, JProgressBar progBar){
        this.progBar = progBar;
        progBar.setString("Building Order Table");
        // Columns are 1, FILL, 150 and 1, and rows are 10, .99 and 1; the table's scroll pane is
        // later placed across columns 1 to 2 of row 1.
        double size[][] = {{1, TableLayout.FILL, 150, 1}, {10,.99, 1}};
        this.setLayout(new TableLayout(size));
        this.setOpaque(true);
        this.setBackground(Color.white);
        iOrder = iProj.getOrder();
        this.iProj = iProj;
        
        ArrayList lstAvailSizes = new ArrayList();
        Map mapImageSizeData = new HashMap();
        Map mapSizeTotals = new HashMap();
        // Sizes that appear in the order's size totals; a size in the earlier part of the
        // available list becomes a column only if it is in here.
        ArrayList orderedSizes = new ArrayList(iProj.getOrder().getSizeTotals(true).keySet());
        int ct = 0;
        // Traced: with 20 available sizes max_sizes is 7, so sizes at indexes 8 to 19 (the last
        // twelve in iteration order) always become columns, and earlier sizes only when ordered.
        int max_sizes = iProj.getAvailablePrintSizes(true).size() - 13;
        Iterator itr = iProj.getAvailablePrintSizes(true).iterator();
        while(itr.hasNext()){
            ImageSize iSize = (ImageSize)itr.next();
            String des = iSize.getDescription();
            if(ct > max_sizes){
                lstAvailSizes.add(des);
                // Column headers are size descriptions, so this map is the only way back from a
                // header to its ImageSize for quantity and price lookups.
                mapImageSizeData.put(des, iSize);
            }
            else if(orderedSizes.contains(iSize)){
                lstAvailSizes.add(des);
                mapImageSizeData.put(des, iSize);
            }
            ct++;
        }
        // Reversed so columns run opposite to the iteration order; Name is then put first and
        // SubTotal last, giving sizes + 2 columns.
        Collections.reverse(lstAvailSizes);
        lstAvailSizes.add(0, "Name");
        lstAvailSizes.add(lstAvailSizes.size(), "SubTotal");
        ArrayList orderedImages = iOrder.getOrderedImagesList();
        // One row per listed image plus one for the Total row.
        Object objData[][] = new Object[orderedImages.size()+1][lstAvailSizes.size()];
        int progCount = 0;
        int x = 0;
        int y = 0;
        double dbSubTotal = 0;
        double dbTotal = 0;
        int intQty = 0;
        progBar.setMaximum(orderedImages.size());
        // Sorted so rows appear in ImageData's natural order.
        Collections.sort(orderedImages);
        Iterator itr1 = orderedImages.iterator();
        while (itr1.hasNext()){
            ImageData iData = (ImageData)itr1.next();
            // An image with no orders does x-- here and x++ below, so the next ordered image
            // reuses the same row index.
            if(iOrder.hasOrders(iData)){
                dbSubTotal = 0;
                objData[x][0] = iData.getName();
                y = 1;
                Iterator itr2 = lstAvailSizes.iterator();
                while(itr2.hasNext()){
                    String strColumnName = (String)itr2.next();
                    if(!strColumnName.equals("SubTotal") && !strColumnName.equals("Name")){
                        // Each size column is looked up by its description; a zero quantity is
                        // shown as an empty cell rather than "0".
                        intQty = iOrder.getImageSizeQty(iData, (ImageSize)mapImageSizeData.get(strColumnName));
                        objData[x][y] = intQty == 0 ? "" :  String.valueOf(intQty);
                        // Running quantity per size column across all rows, used for the Total
                        // row.
                        if(mapSizeTotals.containsKey(strColumnName)){
                            int totalSoFar = ((Integer)mapSizeTotals.get(strColumnName)).intValue();
                            mapSizeTotals.put(strColumnName, new Integer(totalSoFar+intQty));
                        }
                        else{
                            mapSizeTotals.put(strColumnName, new Integer(intQty));
                        }
                        // Example: quantity 3 at price 2.5 adds 7.5 to this row's subtotal.
                        dbSubTotal = dbSubTotal + intQty*((ImageSize)mapImageSizeData.get(strColumnName)).getPrice();
                        y++;
                    }
                }
                // After the size loop y points at the SubTotal column.
                objData[x][y] = new StringBuffer("$").append(dFormat.format(dbSubTotal)).toString();
                dbTotal += dbSubTotal;
            }
            else{
                x--;
            }
            progCount++;
            progBar.setValue(progCount);
            x++;
        }
        int numPrintSizes = lstAvailSizes.size();
        // x now equals the number of filled image rows, so the Total row lands right after the
        // last one; y is the SubTotal column index.
        y = numPrintSizes - 1;
        objData[x][0] = "Total";
        // y is set to the SubTotal index, so this loop fills only the size
        // columns.
        for(int j = 1; j<y; j++){
            if(j < numPrintSizes){
                String id = (String)lstAvailSizes.get(j);
                Integer i = (Integer)mapSizeTotals.get(id);
                // A size with no entry or a zero sum is shown as "-".
                if(i == null || i.intValue()==0)
                    objData[x][j] = "-";
                else
                    objData[x][j] = i;
            }
            else
                objData[x][j] = "";
        }
        objData[x][y] = new StringBuffer("$").append(dFormat.format(dbTotal)).toString();
        
        JTable jtOrderTable = new JTable(objData, lstAvailSizes.toArray());
        jtOrderTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        // y is the SubTotal column here, so that column is sized to fit its header.
        jtOrderTable.getColumnModel().getColumn(y).sizeWidthToFit();
        // Disabling the table stops cell editing and interaction, so it only displays the order.
        jtOrderTable.setEnabled(false);
        jtOrderTable.setRowSelectionAllowed(true);
        jtOrderTable.setColumnSelectionAllowed(false);
        if(SystemPreferences.isMac)
            jtOrderTable.setGridColor(Color.darkGray);
        
        JScrollPane jsScroll = new JScrollPane(jtOrderTable);
        
        this.add(jsScroll, "1,1,2,1");
        
        JScrollPane jsScroll2 = new JScrollPane(getUnOrderedImageList(iProj));
        jsScroll2.setColumnHeaderView(new JLabel("Unordered Album Images"));
        this.validate();
        
    }
    
    
    private static JList getUnOrderedImageList(ImageProject iProj){
        Map mapUnOrderedImages = getUnOrderedImages(iProj);
        List lstUnordered = new ArrayList();
        // The map holds an inner map of size text to count under each outer key; an inner entry
        // "8x10" with count 2 under outer key k becomes "(2) V-8x10 k".
        if(mapUnOrderedImages.size() > 0){
            Iterator itr = mapUnOrderedImages.entrySet().iterator();
            while(itr.hasNext()){
                Map.Entry me = (Map.Entry)itr.next();
                Iterator itr2 = ((Map)me.getValue()).entrySet().iterator();
                while(itr2.hasNext()){
                    Map.Entry me2 = (Map.Entry)itr2.next();
                    lstUnordered.add(new StringBuffer("(").append(String.valueOf(((Integer)me2.getValue()).intValue())).append(") ").append(getCropTypeSize((String)me2.getKey())).append(" ").append((String)me.getKey()).toString());
                }
            }
        }
        else{
            // With an empty map the list shows a single placeholder line instead.
            lstUnordered.add("No unordered images");
        }
        return new JList(lstUnordered.toArray());
    }
    
    
    /**
     * Splits at the first "x" and truncates each side, so "8.5x11" gives 8 and 11, then "V-8x11";
     * text with no "x" is returned unchanged, and non-numeric sides throw NumberFormatException.
     */
    public static String getCropTypeSize(String sizeText){
        if(sizeText.indexOf("x") != -1)
            return getCropTypeSize((int)Double.parseDouble(sizeText.substring(0, sizeText.indexOf("x"))),(int)Double.parseDouble(sizeText.substring(sizeText.indexOf("x")+1)));
        else
            return sizeText;
    }
    
    
    /**
     * The label puts the smaller side first after an H, V or S tag: 10,8 gives "H-8x10", 8,10
     * gives "V-8x10" and 5,5 gives "S-5x5".
     */
    public static String getCropTypeSize(int intW, int intH){
        if(intW > intH)
            return new StringBuffer("H-").append(String.valueOf(intH)).append("x").append(String.valueOf(intW)).toString();
        else if(intH > intW)
            return new StringBuffer("V-").append(String.valueOf(intW)).append("x").append(String.valueOf(intH)).toString();
        else
            return new StringBuffer("S-").append(String.valueOf(intW)).append("x").append(String.valueOf(intH)).toString();
    }
    
    
    
    /**
     * A missing file yields an empty map, which getUnOrderedImageList turns into the "No unordered
     * images" entry.
     */
    private static Map getUnOrderedImages(ImageProject iProj){
        File f = new File(iProj.getProjectDir(), "UnorderedImages");
        if(f.exists()){
            return new AlbumFiling.OpenUnorderedImages(f).getData();
        }
        else{
            return new HashMap();
        }
    }
    
}
