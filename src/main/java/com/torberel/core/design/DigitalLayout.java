package com.torberel.core.design;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.MetadataWriter;
import com.torberel.core.system.SystemCatalog;
import com.torberel.core.system.SystemOrder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named print layout with its order settings and order items. Subclasses supply validation,
 * persistence and metadata I/O.
 */
public abstract class DigitalLayout {
	/**
	 * Tabelas de uso
	 * <TR><TD><FONT size="-1">EnumOrderMethodPost...........</FONT></TD><TD></TD><TD><FONT size="-1">M&eacute;todo de pedido por submiss&atilde;o.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">EnumOrderMethodSave...........</FONT></TD><TD></TD><TD><FONT size="-1">M&eacute;todo de pedido por grava&ccedil;&atilde;o de m&iacute;dia.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mOrderMethodType..............</FONT></TD><TD></TD><TD><FONT size="-1">Tipo de método de pedido escolhido, dentre os tipos operacionais.</FONT></TD><TD></TD></TR>
	 */
	private static final int EnumOrderMethodPost = 0;
	private static final int EnumOrderMethodSave = 1;	
	/**
	 * Tabelas de uso
	 * <TR><TD><FONT size="-1">mLayoutName.....................</FONT></TD><TD><FONT size="-1">Nome atribuído ao leiaute. A busca pode decorrer por este nome.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mOrderMethodType................</FONT></TD><TD><FONT size="-1">Tipo de método de pedido escolhido, dentre os tipos operacionais.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mOrderMethodSize................</FONT></TD><TD><FONT size="-1">O tamanho das mídias de grava&ccedil;&atilde;o operacionais.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mLayoutOrderItem................</FONT></TD><TD><FONT size="-1">Quantidade de itens constituintes dos pedidos a serem solicitados.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mLayoutOrderQtty................</FONT></TD><TD><FONT size="-1">Quantidade total de produtos constituintes do pedido de impressão.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mLayoutOrderSet.................</FONT></TD><TD><FONT size="-1">Conjunto de itens de pedido para o leiaute installado.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mLayoutOrderType................</FONT></TD><TD><FONT size="-1">Tipo de serviço a ser definido para impressão.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mCanvasPath.....................</FONT></TD><TD><FONT size="-1">Caminho de instalação do leiaute.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mLayoutIden.....................</FONT></TD><TD><FONT size="-1">Identificação única atribuída ao leiaute.</FONT></TD><TD></TD></TR>
	 */
	private String mLayoutName = null;
	private String mLayoutIden = null;
	private File mCanvasPath = null;
	private File mLayoutPath = null;
	public DigitalDesign mDigitalDesign = null;
	private int mLayoutOrderItem = 0;
	private int mLayoutOrderQtty = 0;
	private String mLayoutOrderType = null;
	protected Set mLayoutOrderSet = null;
	/**
	 * Every layout starts with the post order method until setOrderMethodSaveType is called.
	 */
	private int mOrderMethodType = EnumOrderMethodPost;
	/**
	 * 700 * 1024 * 1024 = 734,003,200 bytes. This is computed in int and is below
	 * Integer.MAX_VALUE (2,147,483,647), so it does not overflow before widening to long.
	 */
	private long mOrderMethodSize = 700 * 1024 * 1024;
	private SystemCatalog mSystemCatalog;

	public final SystemCatalog getSystemCatalog() { return mSystemCatalog; }
	public String getDesignName() { return mDigitalDesign.getDesignName(); }
	public String getLayoutName() { return mLayoutName; }
	protected void setLayoutName(String layoutName) { mLayoutName = layoutName; }
	protected void setLayoutIden(String layoutIden) { mLayoutIden = layoutIden; }
	public int getLayoutOrderItem() { return mLayoutOrderItem; }
	public void setLayoutOrderItem(int orderItem) { mLayoutOrderItem = orderItem; }
	public int getLayoutOrderQtty() { return mLayoutOrderQtty; }
	public void setLayoutOrderQtty(int orderQtty) { mLayoutOrderQtty = orderQtty; }
	public final void setLayoutOrderType(String orderType) { mLayoutOrderType = orderType; }
	public final String getLayoutOrderType() { return mLayoutOrderType; }

	public abstract boolean isLayoutValid();
	public abstract boolean isLayoutCreated();
	public abstract boolean isPreparedForLayout();

	public DigitalLayout(SystemCatalog systemCatalog, String layoutName) {
		construct(systemCatalog, layoutName);
	}
	
	public DigitalLayout(SystemCatalog systemCatalog, File layoutFile) 
		throws FileNotFoundException {
		construct(systemCatalog, null);
	}

	/**
	 * Tabelas de uso
	 * <TR><TD><FONT size="-1">currentTimeMillis()..............</FONT></TD><TD></TD><TD><FONT size="-1">M&eacute;todo padr&atilde;o de ambiente.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mLayoutIden......................</FONT></TD><TD></TD><TD><FONT size="-1">Identifica&ccedil;&atilde;o &uacute;nica deste leia&uacute;te.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mLayoutName.....................</FONT></TD><TD></TD><TD><FONT size="-1">Nome definido para o leia&uacute;te.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mLayoutOrderSet..................</FONT></TD><TD></TD><TD><FONT size="-1">Conjunto de itens de pedido para o leiaute installado.</FONT></TD><TD></TD></TR>
	 * <TR><TD><FONT size="-1">mSystemCatalog................</FONT></TD><TD></TD><TD><FONT size="-1">Cat&aacute;logo de produtos operacionais no sistema.</FONT></TD><TD></TD></TR>
	 */
	private final void construct(SystemCatalog systemCatalog, String layoutName) {
		mSystemCatalog = systemCatalog;
		mLayoutName = layoutName;
		// The identifier is the decimal string of the milliseconds since the epoch at
		// construction, advanced by one when needed so that no two layouts share a value.
		mLayoutIden = String.valueOf(nextLayoutIden());
		// LinkedHashSet keeps order items in the order they were added and ignores an order
		// already present.
		mLayoutOrderSet = new LinkedHashSet();
	}

	private static long sLastLayoutIden = 0;

	private static synchronized long nextLayoutIden() {
		long iden = System.currentTimeMillis();
		if (iden <= sLastLayoutIden)
			iden = sLastLayoutIden + 1;
		sLastLayoutIden = iden;
		return iden;
	}
	
	public String toString() {
		return mLayoutName;
	}
	
	/**
	 * Equality is by name alone. Any object whose toString() equals the layout name counts as
	 * equal, and obj must not be null.
	 */
	public boolean equals(Object obj) {
		return obj.toString().equals(mLayoutName);
	}
	
	public abstract boolean dropLayout();
	public abstract boolean saveLayout(File saveFile);
	public abstract void writeMetadata(MetadataWriter xmlWriter) throws IOException;
	public abstract void importMetadata(MetadataReader xmlReader) throws IOException;

	public File getLayoutPath() {
		return mLayoutPath;
	}

	public void setLayoutPath(File layoutPath) {
		mLayoutPath = layoutPath;
	}

	public File getCanvasPath() {
		return mCanvasPath;
	}

	public void setCanvasPath(File canvasPath) 
		throws NullPointerException {
		// A null path is rejected before assignment, so the previous canvas path stays in place.
		if (canvasPath == null) 
			throw new NullPointerException("design-path is null");
		mCanvasPath = canvasPath;
	}

	public String getLayoutIden() {
		return mLayoutIden;
	}

	public final long getOrderMethodSize() {
		return mOrderMethodSize;
	}

	public final void setOrderMethodSize(long orderMethodSize) {
		mOrderMethodSize = orderMethodSize;
	}

	public final int getOrderMethodType() {
		return mOrderMethodType;
	}

	public final boolean hasPostOrderMethodType() {
		boolean returnCode = false;
		if (mOrderMethodType == EnumOrderMethodPost) 
			returnCode = true;
		return returnCode;
	}
	
	public final boolean hasSaveOrderMethodType() {
		boolean returnCode = false;
		if (mOrderMethodType == EnumOrderMethodSave) 
			returnCode = true;
		return returnCode;
	}
	
	final void setOrderMethodPostType() { mOrderMethodType = EnumOrderMethodPost; }
	final void setOrderMethodSaveType() { mOrderMethodType = EnumOrderMethodSave; }
	/**
	 * The item count is re-synced to the set size after each add. A duplicate order leaves the
	 * count unchanged. A later setLayoutOrderItem call can still overwrite it.
	 */
	final void addOrderSummaryItem(SystemOrder order) { 
		mLayoutOrderSet.add(order); 
		mLayoutOrderItem = mLayoutOrderSet.size(); 
	}
	final Set getOrderInfoList() { return mLayoutOrderSet; }

}
