/*
 * Describes one product template: its type, code, path and cover flag from the constructor, plus a
 * size, a span and a background colour read from metadata streams and decoded JPEG snapshot
 * images. An ImageProductReader walks the metadata, and each Layer element creates a LayerItem
 * whose own ImageLayerReader fills its width, height, colour and image flag. The outer reader then
 * counts consistent image-holding layers and takes the background colour.
 * loadSheetTemplateMetadata must succeed before size and span exist, and comparison and equality
 * rely on size, span and name being set.
 */
package com.torberel.core.design;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.system.ProductSize;
import com.torberel.core.system.ProductSpan;
import com.torberel.core.system.ProductType;
import com.sun.image.codec.jpeg.JPEGCodec;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;

public class FolioTemplate implements Comparable {

	/**
	 * One layer's values, filled entirely during construction by its own reader.
	 */
	private static class LayerItem {
		/**
		 * A state machine on the inherited mParserMode: an opening tag in the base state selects a
		 * mode, and the matching closing tag stores the value and calls setParserBaseMode.
		 */
		private static class ImageLayerReader extends MetadataReader {
			/**
			 * Tabelas de uso
			 * <TR><TD><FONT size="-1">XTagTemplateLayerArea..............</FONT></TD><TD><FONT size="-1">&Aacute;rea de imagem da camada</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">XTagTemplateLayerFlag..............</FONT></TD><TD><FONT size="-1">Indica se a camada cont&eacute;m imagem</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">XTagTemplateLayerHgt..............</FONT></TD><TD><FONT size="-1">Altura da camada</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">XTagTemplateLayerRGBb..............</FONT></TD><TD><FONT size="-1">N&iacute;vel azul da composi&ccedil;&atilde;o mista de cores</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">XTagTemplateLayerRGBg..............</FONT></TD><TD><FONT size="-1">N&iacute;vel verde da composi&ccedil;&atilde;o mista de cores</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">XTagTemplateLayerRGBr..............</FONT></TD><TD><FONT size="-1">N&iacute;vel vermelho da composi&ccedil;&atilde;o mista de cores</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">XTagTemplateLayerType..............</FONT></TD><TD><FONT size="-1">Tipo de camada selecionado</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">XTagTemplateLayerWdt..............</FONT></TD><TD><FONT size="-1">Largura da camada</FONT></TD></TR>
			 */
			private static final String XTagTemplateLayerWdt = "Width";		
			private static final String XTagTemplateLayerHgt = "Height";
			private static final String XTagTemplateLayerRGBr = "ColorR";
			private static final String XTagTemplateLayerRGBg = "ColorG";
			private static final String XTagTemplateLayerRGBb = "ColorB";
			private static final String XTagTemplateLayerType = "LayerType";
			private static final String XTagTemplateLayerArea = "ImageArea";
			private static final String XTagTemplateLayerFlag = "HoldsImage";
			
			/**
			 * Tabelas de uso
			 * <TR><TD><FONT size="-1">EnumTemplateLayerSizeMode..............</FONT></TD><TD><FONT size="-1">Estado de leitura dos tamanhos de camadas (largura e altura)</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">EnumTemplateLayerRGBrMode..............</FONT></TD><TD><FONT size="-1">Estado de leitura da composi&ccedil;&atilde;o vermelha</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">EnumTemplateLayerRGBgMode..............</FONT></TD><TD><FONT size="-1">Estado de leitura da composi&ccedil;&atilde;o verde</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">EnumTemplateLayerRGBbMode..............</FONT></TD><TD><FONT size="-1">Estado de leitura da composi&ccedil;&atilde;o azul</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">EnumTemplateLayerTypeMode..............</FONT></TD><TD><FONT size="-1">Estado de leitura dos tipos de camadas</FONT></TD></TR>
			 * <TR><TD><FONT size="-1">EnumTemplateLayerAreaMode..............</FONT></TD><TD><FONT size="-1">Estado de leitura da &aacute;rea de imagem</FONT></TD></TR>
			 */
			private static final int EnumTemplateLayerSizeMode = 1;
			private static final int EnumTemplateLayerRGBrMode = 2;
			private static final int EnumTemplateLayerRGBgMode = 3;
			private static final int EnumTemplateLayerRGBbMode = 4;
			private static final int EnumTemplateLayerTypeMode = 5;
			private static final int EnumTemplateLayerAreaMode = 6;

			/**
			 * Item de camada preenchido pela leitura.
			 */
			private final LayerItem layerItem;

			public ImageLayerReader(LayerItem layerItem, 
								 MetadataReader baseMetadataReader) {
				super(baseMetadataReader);
				this.layerItem = layerItem;
			}
			
			private final void updtTemplateLayerType(String data) {
				// O tipo de camada n&atilde;o &eacute; utilizado.
			}
		
			/**
			 * Only the exact text true sets the flag; any other text, including True, clears it.
			 */
			private final void updtTemplateLayerFlag(String data) {
				layerItem.hasImage = data.equals("true");
			}
		
			protected void handleData(String data) {
			}
		
			/**
			 * Handles closing tags; the Layer end tag in the base state goes to
			 * loadMetadataParent. A non-numeric width, height or colour is caught and reported
			 * through setParserFailCode instead of propagating.
			 */
			public void handleNodeEnd(String tag, String data) {
				try {
					switch(mParserMode) {
					case 0: // estado base
					    if (tag.equals(XTagTemplateLayerItem)) 
							loadMetadataParent(tag, data);
						break;
				    case EnumTemplateLayerSizeMode:
						// Width and Height share one mode; whichever closes stores its value, and
						// the state resets so the other can be read next.
						if (tag.equals(XTagTemplateLayerWdt)) 
						    layerItem.wdt = Double.parseDouble(data);
						else if (tag.equals(XTagTemplateLayerHgt))
						    layerItem.hgt = Double.parseDouble(data);
				    	setParserBaseMode();
						break;
				    case EnumTemplateLayerRGBrMode:
						if (tag.equals(XTagTemplateLayerRGBr)) 
						    layerItem.colorR = Integer.parseInt(data);
				    	setParserBaseMode();
						break;
				    case EnumTemplateLayerRGBgMode:
						if (tag.equals(XTagTemplateLayerRGBg)) 
						    layerItem.colorG = Integer.parseInt(data);
				    	setParserBaseMode();
						break;
				    case EnumTemplateLayerRGBbMode:
						if (tag.equals(XTagTemplateLayerRGBb)) 
						    layerItem.colorB = Integer.parseInt(data);
				    	setParserBaseMode();
						break;
					case EnumTemplateLayerTypeMode:
						if (tag.equals(XTagTemplateLayerType)) 
						    updtTemplateLayerType(data);
				    	setParserBaseMode();
						break;
					// Area mode persists across nested tags: a HoldsImage end inside ImageArea
					// sets the flag, and only the ImageArea end tag leaves the mode.
					case EnumTemplateLayerAreaMode:
						if (tag.equals(XTagTemplateLayerArea))
					    	setParserBaseMode();
					    else if (tag.equals(XTagTemplateLayerFlag)) 
							updtTemplateLayerFlag(data);
						break;
					}
				} catch (NumberFormatException exception) {
				    setParserFailCode();					
				}
			}

			/**
			 * Changes mode only from the base state, so tags opened inside a value or inside
			 * ImageArea, such as HoldsImage, leave the current mode as it is; null or empty tags
			 * are ignored.
			 */
			public void handleNodeTop(String tag, Attributes attibutes) {
				switch(mParserMode) {
				case 0: // estado base
					if (tag != null && tag.length() != 0) {
						if (tag.equals(XTagTemplateLayerWdt)) 
							mParserMode = EnumTemplateLayerSizeMode;
						else if (tag.equals(XTagTemplateLayerHgt)) 
							mParserMode = EnumTemplateLayerSizeMode;
						else if (tag.equals(XTagTemplateLayerRGBr)) 
							mParserMode = EnumTemplateLayerRGBrMode;
						else if (tag.equals(XTagTemplateLayerRGBg)) 
							mParserMode = EnumTemplateLayerRGBgMode;
						else if (tag.equals(XTagTemplateLayerRGBb)) 
							mParserMode = EnumTemplateLayerRGBbMode;
						else if (tag.equals(XTagTemplateLayerType)) 
							mParserMode = EnumTemplateLayerTypeMode;
						else if (tag.equals(XTagTemplateLayerArea)) 
							mParserMode = EnumTemplateLayerAreaMode;
					}
					break;
				default:
				    break;
				}
			}

		}

		private final FolioTemplate template;
		public double wdt;
		public double hgt;
		public int colorR;
		public int colorG;
		public int colorB;
		public boolean hasImage;

		/**
		 * Starts from zero size, black and no image, then runs the reader at once on the opening
		 * tag and attributes, so the item is filled when the constructor returns.
		 */
		public LayerItem(FolioTemplate template, String tag, Attributes attibutes, 
						 MetadataReader baseMetadataReader) {
			this.template = template;
			wdt = hgt = 0.0;
			colorR = colorG = colorB = 0;
			hasImage = false;
			(new ImageLayerReader(this, baseMetadataReader)).loadMetadata(tag, attibutes);
		}
		
		/**
		 * A layer with zero width or height is skipped by the product reader, neither counted nor
		 * used for colour.
		 */
		public boolean isConsistent() {
			return wdt != 0.0 && hgt != 0.0;
		}

	}

	/**
	 * Non-static so it can write the enclosing template's mSheetColor; since both sheet and cover
	 * readers do this, a cover load can replace the colour set by the sheet load.
	 */
	class ImageProductReader extends MetadataReader {
		/**
		 * Tabelas de uso
		 * <TR><TD><FONT size="-1">XTagTemplateHgt................</FONT></TD><TD><FONT size="-1">Altura do modelo</FONT></TD></TR>
		 * <TR><TD><FONT size="-1">XTagTemplateWdt................</FONT></TD><TD><FONT size="-1">Largura do modelo</FONT></TD></TR>
		 */
		private static final String XTagTemplateWdt = "TemplateWidth";
		private static final String XTagTemplateHgt = "TemplateHeight";

		/**
		 * Tabelas de uso
		 * <TR><TD><FONT size="-1">EnumTemplateGuideMode..........</FONT></TD><TD><FONT size="-1">Estado de leitura do modelo de layouts</FONT></TD></TR>
		 * <TR><TD><FONT size="-1">EnumTemplateLayerMode..........</FONT></TD><TD><FONT size="-1">Estado de leitura do modelo de camadas</FONT></TD></TR>
		 * <TR><TD><FONT size="-1">EnumTemplateShadeMode..........</FONT></TD><TD><FONT size="-1">Estado de leitura do modelo de tonalidades</FONT></TD></TR>
		 */
		private static final int EnumTemplateLayerMode = 1;
		private static final int EnumTemplateShadeMode = 2;
		private static final int EnumTemplateGuideMode = 3;

		/**
		 * Quantidade de camadas que cont&ecirc;m imagem.
		 */
		private int mProductSpan;
		/**
		 * Template width and height from TemplateWidth and TemplateHeight; both stay 0.0 when
		 * those tags are absent.
		 */
		private double mProductSizeWdt; 
		private double mProductSizeHgt;

		private LayerItem mLayerItem = null;

		private void loadLayerItem(String tag, Attributes attibutes) {
			mLayerItem = new LayerItem(
					FolioTemplate.this, tag, attibutes, this);
		}

		/**
		 * In the base state the DigitalTemplate end tag goes to loadMetadataParent and template
		 * size values are parsed here; unlike the layer reader, a bad number throws
		 * NumberFormatException out of this method.
		 */
		public void handleNodeEnd(String tag, String data) {
			switch(mParserMode) {
			case 0: // estado base
			    if (tag.equals(XTagTemplateItem)) 
					loadMetadataParent(tag, data);
				else if (tag.equals(XTagTemplateWdt))
				    mProductSizeWdt = Double.parseDouble(data);
				else if (tag.equals(XTagTemplateHgt))
				    mProductSizeHgt = Double.parseDouble(data);
				break;
			case EnumTemplateLayerMode:// Dentro da tag XTagTemplateLayerItem
			    // mLayerItem is set here because the handleNodeTop branch that enters this mode
			    // also creates it. Example: a 1.0 by 1.0 layer with HoldsImage false and a 0.5 by
			    // 0.4 layer with HoldsImage true give a span of 1 and the first layer's colour as
			    // background.
			    if (tag.equals(XTagTemplateLayerItem) && mLayerItem.isConsistent()) {
				    if (mLayerItem.hasImage) {
					    // Conta as camadas com imagem
				    	mProductSpan++;
				    }
					// Colour values outside 0 to 255 make the Color constructor throw
					// IllegalArgumentException.
					if (mLayerItem.wdt == 1.0 && mLayerItem.hgt == 1.0) {
					    // Somente para cor de fundo ...
						mSheetColor = new Color(
								mLayerItem.colorR, mLayerItem.colorG, 
								mLayerItem.colorB);
					}
				}
			    // Any closing tag seen in layer mode resets the state, whether or not it was the
			    // Layer tag.
			    setParserBaseMode();
				break;
			}
		}

		/**
		 * Entering a Layer builds the LayerItem at once, handing this reader to it as the base
		 * reader.
		 */
		public void handleNodeTop(String tag, Attributes attibutes) {
			switch(mParserMode) {
			case 0: // estado base
			    if (tag.equals(XTagTemplateLayerItem)) {
					mParserMode = EnumTemplateLayerMode;
					loadLayerItem(tag, attibutes);
				}
				break;
			}
		}

	}

	private static final String XTagTemplateLayerItem = "Layer";
	private static final String XTagTemplateItem = "DigitalTemplate";

	Document mSheetDocument = null;
	ImageProductReader mSheetMetadata = null;
	Document mCoverDocument = null;
	ImageProductReader mCoverMetadata = null;
	private String mProductIden = null;
	private String mProductName = null;
	private String mProductPath = null; 
	private ProductType mProductType = null; 
	private ProductSpan mProductSpan = null;
	private ProductSize mProductSize = null;
	private boolean mCoverSupported = false;
	private BufferedImage mSheetTemplateImage = null;
	private BufferedImage mCoverTemplateImage = null;
	private Color mSheetColor;

	public FolioTemplate(ProductType productType, String productCode, 
						 String productPath, String coverFlag) {
		mProductType = productType;
		mProductIden = productCode;
		mProductPath = productPath;
		// coverFlag must not be null; only the exact text yes enables covers.
		mCoverSupported = coverFlag.equals("yes");
	}
	
	/**
	 * Falls back to the product path when no name was set or the name is empty.
	 */
	public String toString() {
		return mProductName != null && 
			  !mProductName.equals("") ? mProductName : mProductPath;
	}

	public final boolean isCoverSupported() {
		return mCoverSupported;
	}
	
	public Color getSheetColor() {
		return mSheetColor;
	}

	final BufferedImage getCoverTemplateImage() {
		return mCoverTemplateImage;
	}
	
	final BufferedImage getSheetTemplateImage() {
		return mSheetTemplateImage;
	}

	public final void setProductName(String name) {
		mProductName = name;
	}

	public final String getProductName() {
		return mProductName;
	}

	public final String getProductPath() {
		return mProductPath;
	}

	public final ProductType getProductType() {
		return mProductType;
	}

	public final ProductSize getProductSize() {
		return mProductSize;
	}
	
	public final ProductSpan getProductSpan() {
		return mProductSpan;
	}

	public final String getProductIden() {
		return mProductIden;
	}

	/**
	 * Replaces any earlier sheet reader and span. On success the span takes the count of
	 * image-holding layers and the size takes the template width and height under the given name.
	 * On failure a size left from an earlier call is also cleared, so size, span and reader become
	 * null together and false is returned.
	 */
	public boolean loadSheetTemplateMetadata(
			String productSizeName, InputStream metadataStream) {
		mSheetMetadata = new ImageProductReader();
		mProductSpan = null;
		if (mSheetMetadata.loadMetadata(metadataStream)) {
			mProductSpan = new ProductSpan(mSheetMetadata.mProductSpan); 
			mProductSize = new ProductSize(productSizeName, 
					mSheetMetadata.mProductSizeWdt, 
					mSheetMetadata.mProductSizeHgt);
		} 
		if (mProductSpan == null || mProductSize == null) {
			mProductSize = null;
			mProductSpan = null;
			mSheetMetadata = null;
		}
		return mSheetMetadata != null;
	}

	/**
	 * Keeps the reader only on success but sets neither size nor span; a background colour from
	 * its layers still lands in mSheetColor.
	 */
	public boolean loadCoverTemplateMetadata(
			String productSizeName, InputStream metadataStream) {
		mCoverMetadata = new ImageProductReader();
		if (!mCoverMetadata.loadMetadata(metadataStream)) {
			mCoverMetadata = null;
		} 
		return mCoverMetadata != null;
	}

	/**
	 * Clears the image and returns false when decoding throws IOException; other exceptions from
	 * the decoder are not caught here.
	 */
	public boolean loadSheetTemplateSnapshot(InputStream imageStream) {
		try {
			mSheetTemplateImage = 
				JPEGCodec.createJPEGDecoder(imageStream).decodeAsBufferedImage();
		} catch (IOException exception) {
			mSheetTemplateImage = null;
		}
		return mSheetTemplateImage != null;
	}
	
	public boolean loadCoverTemplateSnapshot(InputStream imageStream) {
		try {
			mCoverTemplateImage = 
				JPEGCodec.createJPEGDecoder(imageStream).decodeAsBufferedImage();
		} catch (IOException exception) {
			mCoverTemplateImage = null;
		}
		return mCoverTemplateImage != null;
	}
	
	/**
	 * Orders by size, then span, then name, each compared only when the earlier keys are equal. A
	 * non-FolioTemplate argument, or a null key on either side, gives 1. Example: equal size and
	 * span with names A and B give a negative result, so A sorts first.
	 */
	public int compareTo(Object object) {
		int returnCode = 1;
		if (object instanceof FolioTemplate) {
			FolioTemplate folioTemplate = (FolioTemplate)object;
			if (mProductSize != null && mProductSpan != null && mProductName != null &&
					folioTemplate.mProductSize != null && folioTemplate.mProductSpan != null &&
					folioTemplate.mProductName != null) {
				if (!mProductSize.equals(folioTemplate.mProductSize)) {
					returnCode = mProductSize.compareTo(folioTemplate.mProductSize);
				} else if (!mProductSpan.equals(folioTemplate.mProductSpan)) {
					returnCode = mProductSpan.compareTo(folioTemplate.mProductSpan);
				} else {
					returnCode = mProductName.compareTo(folioTemplate.mProductName);
				}
			}
		}
		return returnCode;
	}

	/**
	 * Returns false unless this template's size, span and name are all non-null; the argument's
	 * fields are then compared through this side's equals methods.
	 */
	public boolean equals(Object object) {
		boolean returnCode = false;
		if (object instanceof FolioTemplate) {
			FolioTemplate folioTemplate = (FolioTemplate)object;
			if (folioTemplate != null && mProductSize != null && 
							mProductSpan != null && mProductName != null) {
				returnCode = 
					mProductSize.equals(folioTemplate.mProductSize) && 
					mProductSpan.equals(folioTemplate.mProductSpan) && 
					mProductName.equals(folioTemplate.mProductName);
			}
		}
		return returnCode;
	}
	
}
