/*
 * Stores an order's extra products for each image, keyed by image ID, then by a crop set plus size
 * token, then by product type. Products are added, looked up and removed through the outer
 * methods, which delegate to one ImagesProducts per image. openProducts rebuilds entries from XML
 * nodes, and productsToXml writes one crop set and size back out. Emptied inner maps and images
 * are pruned on removal.
 */
package com.torberel.utils.order;

import com.torberel.client.Order;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.XmlUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageOrderProducts {

	private Order iOrder = null;
	/**
	 * Image ID mapped to that image's ImagesProducts.
	 */
	private HashMap imgProducts = new HashMap();
	
	public ImageOrderProducts(Order iOrder) { this.iOrder = iOrder; }
	
	public void addProduct(ImageData iData, CropSet cSet, ImageSize iSize, OrderProduct product) {
		ImagesProducts ip = (ImagesProducts)imgProducts.get(iData.getID());
		
		if (ip == null) {
			ip = new ImagesProducts();
			imgProducts.put(iData.getID(), ip);
		}
		
		ip.addProduct(cSet, iSize, product);
	}
	
	public OrderProduct getProduct(ImageData iData, CropSet cSet, ImageSize iSize, String type) {
		ImagesProducts ip = (ImagesProducts)imgProducts.get(iData.getID());
		
		if (ip == null) return null;
		
		return ip.getProduct(cSet, iSize, type);
	}
	
	public void removeProduct(ImageData iData, CropSet cSet, ImageSize iSize, String type) {
		ImagesProducts ip = (ImagesProducts)imgProducts.get(iData.getID());
		
		if (ip == null) return;
		
		ip.removeProduct(cSet, iSize, type);
		
		// Drops the image entry once its last product is removed, so lookups return null again.
		if (ip.isEmpty()) imgProducts.remove(iData.getID());
	}
	
	public void openProducts(String imgName, NodeList nList, CropSet cSet, ImageSize iSize) {
		if (nList == null || nList.getLength() == 0) return;
		
		// Keyed by imgName, which must equal iData.getID() for addProduct and getProduct to reach
		// the same entry.
		ImagesProducts ip = (ImagesProducts)imgProducts.get(imgName);
		
		if (ip == null) imgProducts.put(imgName, new ImagesProducts(nList, cSet, iSize));
		else ip.addProduct(nList, cSet, iSize);
	}
	
	public void productsToXml(String imgName, CropSet cSet, ImageSize iSize, Document doc, Element elem) {
		ImagesProducts ip = (ImagesProducts)imgProducts.get(imgName);
		
		if (ip == null || iSize == null || !"2.5x3.5".equals(iSize.getZeroPrecisionName())) return; // products are only written for 2.5x3.5 prints
		
		// The wrapper element is appended even when this crop set and size has no products, which
		// leaves it empty.
		Element pro = doc.createElement("image-products");
		elem.appendChild(pro);
		
		ip.productsToXml(doc, pro, cSet, iSize);
	}
	
	private class ImagesProducts {
		
		/**
		 * Token mapped to a map from product type to product.
		 */
		private HashMap sizeProducts = new HashMap();
		
		public ImagesProducts() { }
		
		public ImagesProducts(NodeList nList, CropSet cSet, ImageSize iSize) {
			HashMap map;
			OrderProduct op;
			
			for (int cter=0; cter<nList.getLength(); cter++) {
				op = this.openProduct((Element)nList.item(cter));
				if (op != null) addProduct(cSet, iSize, op);
			}
		}
		
		public ImagesProducts(CropSet cSet, ImageSize iSize, OrderProduct orderProduct) {
			addProduct(cSet, iSize, orderProduct);
		}
		
		/**
		 * Only "image-overlay" elements become products; other types return null and are skipped
		 * by both loaders.
		 */
		private OrderProduct openProduct(Element elem) {
		
			String type = XmlUtils.getNodeValue(elem, "product-type");
			
			if ("image-overlay".equals(type))
				return new OrderOverlays(iOrder, elem);
			
			return null;
		}
		
		public void addProduct(CropSet cSet, ImageSize iSize, OrderProduct orderProduct) {
			String toke = getToken(cSet, iSize);
			HashMap map = (HashMap)sizeProducts.get(toke);
			
			if (map == null) {
				map = new HashMap();
				sizeProducts.put(toke, map);
			}
			
			// One product per type per token; adding a second product of the same type replaces
			// the first.
			map.put(orderProduct.getType(), orderProduct);
		}
		
		public void addProduct(NodeList nList, CropSet cSet, ImageSize iSize) {
			HashMap map;
			OrderProduct op;
			
			for (int cter=0; cter<nList.getLength(); cter++) {
				op = this.openProduct((Element)nList.item(cter));
				if (op != null) addProduct(cSet, iSize, op);
			}
		}
		
		public OrderProduct getProduct(CropSet cSet, ImageSize iSize, String type) {
			String toke = getToken(cSet, iSize);
			HashMap map = (HashMap)sizeProducts.get(toke);
			if (map == null) return null;
			return (OrderProduct)map.get(type);
		}
		
		public void removeProduct(CropSet cSet, ImageSize iSize, String type) {
			String toke = getToken(cSet, iSize);
			HashMap map = (HashMap)sizeProducts.get(toke);
			if (map == null) return;
			map.remove(type);
			// Removes the token once its last type is gone, which lets isEmpty report an image
			// with nothing left.
			if (map.size() == 0) sizeProducts.remove(toke);
		}
		
		public boolean isEmpty() {
			if (sizeProducts.size() < 1) return true;
			else return false;
		}
		
		public void productsToXml(Document doc, Element parent, CropSet cSet, ImageSize iSize) {
			Iterator itr;
			HashMap map = (HashMap)sizeProducts.get(getToken(cSet, iSize));
			if (map == null) return;
			
			itr = map.values().iterator();
			
			while (itr.hasNext()) {
				parent.appendChild(((OrderProduct)itr.next()).toXml(doc));
			}
		}
		
		/**
		 * Joins the crop set ID and the size ID with no separator, e.g. crop set 3 with size "S5"
		 * gives "3S5".
		 */
		private String getToken(CropSet cSet, ImageSize iSize) {
			return new StringBuffer(String.valueOf(cSet.getId())).append(iSize.getID()).toString();
		}
	
	}
	
}
