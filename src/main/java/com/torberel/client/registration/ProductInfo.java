/*
 * Holds a fixed registry of product registration entries, built once in a static initializer, and
 * offers lookups by name, data index and id, plus a count. Each lookup scans the list in insertion
 * order and returns the first match, or null if none matches. An entry flagged duplicate shares
 * its data index and id with another entry; index lookups and the count skip it, while name and id
 * lookups do not.
 */
package com.torberel.client.registration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registration details of the known products
 *
 */
public class ProductInfo{
	public static final String LP_DIGITAL_STUDIO_V4="LP Digital Studio V4";
	public static final String LP_DIGITAL_STUDIO_V5="LP Digital Studio V5";
	public static final String LP_ALBUM_DESIGNER="LP Album Designer";
	public static final String LP_TEMPLATE_DESIGNER="LP Template Designer";
	public static final String LP_PRODUCTION_STUDIO="LP Production Studio";
	public static final String LP_PROJECTION_STUDIO="LP Projection Studio";
	public static final String LP_IMAGE_ALIGNER="LP Image Aligner";

	private String productName;
	private int dataIndex;
	private String productId;
	private String productCode;
	private String productDemo;
	private String data;
	/**
	 * When true, this entry is left out of getByIndex and getNumberOfProducts.
	 */
	private boolean duplicate;

	public ProductInfo(String productName, int dataIndex, String productId, String productCode, String productDemo, String data,boolean duplicate) {
		this.productName = productName;
		this.dataIndex = dataIndex;
		this.productId = productId;
		this.productCode = productCode;
		this.productDemo = productDemo;
		this.data = data;
		this.duplicate = duplicate;
	}
	/**
	 * Builds an entry that is not flagged duplicate.
	 */
	public ProductInfo(String productName, int dataIndex, String productId, String productCode, String productDemo, String data) {
		this(productName,dataIndex,productId,productCode,productDemo,data,false);
	}

	public int getDataIndex() {
		return dataIndex;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductDemo() {
		return productDemo;
	}

	public String getProductName() {
		return productName;
	}

	public String getData() {
		return data;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	/**
	 * Insertion order decides which entry a search returns when several entries match.
	 */
	private final static List products = new ArrayList<>();
	
	static {
		// Flagged duplicate because it shares data index 0 and id "1" with the next entry, so
		// getByIndex(0) resolves to the V5 entry instead.
		products.add(new ProductInfo(LP_DIGITAL_STUDIO_V4, 0, "1","seb$$#3","%65N34D4177W","@a62382hsb3g7d387",true));
		products.add(new ProductInfo(LP_DIGITAL_STUDIO_V5, 0, "1","&65K82$23&HJ","%65N34D4177W","@a62382hsb3g7d387"));
		products.add(new ProductInfo(LP_ALBUM_DESIGNER, 1, "14","&65DIDEBGEB3","%65DM3OUF348","@xcbfcct484d3dm5f"));
		products.add(new ProductInfo(LP_TEMPLATE_DESIGNER, 2, "15","&65KDE82YT21","%65D89498JVN","@ee3d3hp87g54yeuu"));
		products.add(new ProductInfo(LP_PRODUCTION_STUDIO, 3, "9","&65LPOQ09JA1","%65SD0GKFWS3","@op6kpk2asq43423e"));
		products.add(new ProductInfo(LP_PROJECTION_STUDIO, 4, "13","&65QAXYSASAW","%65DBSBO236G","@c5w235ko98fduheg"));
		products.add(new ProductInfo(LP_IMAGE_ALIGNER, 5, "17","&65DA1ZXWT5V","%65UO7WB3XRE","@v54a3pe7x13vq7b"));
	}

	/**
	 * Matching ignores case, so "lp image aligner" finds the LP_IMAGE_ALIGNER entry; a null name
	 * never matches and gives null.
	 */
	public static ProductInfo getByName(String productName){
		for(Iterator i=products.iterator();i.hasNext();){
			ProductInfo pinfo=(ProductInfo)i.next();
			if(pinfo.getProductName().equalsIgnoreCase(productName))
				return pinfo;
		}
		return null;
	}

	public static ProductInfo getByIndex(int dataIndex){
		for(Iterator i=products.iterator();i.hasNext();){
			ProductInfo pinfo=(ProductInfo)i.next();
			// A duplicate entry is passed over even when its index matches.
			if((pinfo.getDataIndex()==dataIndex)&&!(pinfo.isDuplicate()))
				return pinfo;
		}
		return null;
	}
	/**
	 * Duplicates are not skipped here, so id "1" yields the V4 entry because it is added first; a
	 * null id gives null.
	 */
	public static ProductInfo getById(String prodId){
		for(Iterator i=products.iterator();i.hasNext();){
			ProductInfo pinfo=(ProductInfo)i.next();
			if(pinfo.getProductId().equalsIgnoreCase(prodId))
				return pinfo;
		}
		return null;
	}

	/**
	 * Counts only entries not flagged duplicate, which is six for the registry above.
	 */
	public static int getNumberOfProducts(){
		int n=0;
		for(Iterator i=products.iterator();i.hasNext();){
			ProductInfo pinfo=(ProductInfo)i.next();
			if(pinfo.isDuplicate())
				continue;
			++n;
		}
		return n;
	}
}
