/*
 * Builds folio and portfolio products from a project's image groups and packages them for
 * ordering. assembleLayout or prepGenerator first clears and refills the component list and sets
 * the zero-padded canvas name bases; generatePrints and generateLayout then lay those images onto
 * cover and sheet canvases through generateCover and generateSheet. generateOrders finally copies
 * the layout's key images into a FolioOrder archive and seals it, asking for a lab login first
 * unless the layout saves the order instead. All canvases share one TemplateDesigner and one
 * component list, so these steps must run one at a time, with list filling before sheet
 * generation.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.ImageArea;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.DigitalException;
import com.torberel.core.order.FolioOrder;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.SystemCatalogManager;
import com.torberel.core.ui.common.TaskbarListener;
import com.torberel.ui.PromptUserAccountInfo;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.WebUtils;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * One generator serves one project; its fields carry state from one public call to the next.
 */
public class FolioGenerator {
/*
> CLASS MEMBERS
*/
	private StudioProject		mSystemProject
						= null;
	/**
	 * Holds the lab handed over at construction, which the constructor takes from the running
	 * application.
	 */
	private LabPrintLab		mSystemCatalog
						= null;
	/**
	 * Stays null until generateOrders builds an order; getDigitalOrder returns whatever the last
	 * call left here.
	 */
	private FolioOrder		mDigitalOrder
						= null;
	/**
	 * Raw list of ComponentItem entries, one per non-composite image, in group order then image
	 * order. It is cleared and refilled by assembleLayout and prepGenerator, and read through
	 * iterators by generateSheet.
	 */
	private List			mComponentItemList
						= null;
	/**
	 * The single designer every cover and sheet is drawn through; each canvas replaces the
	 * previous one along with the container size.
	 */
	private TemplateDesigner	mCompositeDesigner
						= null;
/*
> CLASS ACCESSORS
*/
	protected StudioProject studioProject(){
		return mSystemProject;
	}
/*
> CLASS ACCESSORS
*/
	protected TemplateDesigner compositeDesigner(){
		return mCompositeDesigner;
	}
/*
> CLASS CONSTRUCTORS
*/
/**
 * FolioGenerator.
 * @param systemProject StudioProject.
 * @exception com.torberel.core.DigitalException TorbeRel utility exception - Digital
 */
public FolioGenerator( StudioProject systemProject )throws DigitalException {
    // The lab used is the application-wide one, not one taken from the project.
    construct( systemProject, ImageMain.mainImageMain.getLab() );
	return;
}
/*
> CLASS INITIALIZERS
*/
/**
 * construct - Initializes the generator.
 * @param systemProject StudioProject.
 * @param systemCatalog LabPrintLab.
 * @exception com.torberel.core.DigitalException TorbeRel utility exception - Digital
 */
private void construct( StudioProject systemProject, LabPrintLab systemCatalog ) throws DigitalException {
	mSystemProject = systemProject;
	mSystemCatalog = systemCatalog;
	mComponentItemList = new ArrayList();
        // The designer is a rendering instance created with a fixed 600 by 600 size; container
        // sizes are set per canvas later.
        mCompositeDesigner = TemplateDesigner.getRenderingInstance( ImageMain.mainImageMain, new Dimension( 600, 600) );
	if(	( mCompositeDesigner == null )					||
  		( mComponentItemList == null )					) {
  		// Construction fails when no rendering designer could be made, so a built generator always
  		// has a designer.
  		throw new DigitalException( "FolioGenerator failed to construct..." );
	}
	return;
}
/*
> CLASS UTILITIES
*/
class ComponentItem {
	/**
	 * Pairs an image with the group it came from, so captions can draw on the group as well as the
	 * image.
	 */
	ImageData		mComponentImage		=	null;
	ImageGroup		mComponentGroup		=	null;
	ComponentItem( ImageData componentImage, ImageGroup componentGroup ) {
	construct( componentImage, componentGroup );
	return;
	}
	private void construct( ImageData componentImage, ImageGroup componentGroup ){
		mComponentImage = componentImage;
		mComponentGroup = componentGroup;
		return;
	}
}
/**
 * Carries a built sheet canvas and whether that sheet must be turned to match the image's
 * orientation.
 */
class CompositeItem {
	DigitalCanvas		mCompositeCanvas		=	null;
	/**
	 * Stays FALSE unless the constructor finds an individual product whose layer and image
	 * orientations differ.
	 */
	Boolean			mCompositeRotate		=	Boolean.FALSE;
	/**
	 * The layout argument is not read; only the design's product type and sizes and the
	 * component's image decide the rotation.
	 */
	CompositeItem( ProofLayout layout, ProofDesign design, ComponentItem componentItem ){
		double			dbLayerWdt	=	0;
		double			dbLayerHgt	=	0;
		if( design.getProductType().isIndividualProduct() ){
			dbLayerWdt = design.getOriginalWdt();
			dbLayerHgt = design.getOriginalHgt();
			// Ratio below 1.0 means a portrait layer, above 1.0 a landscape one, exactly 1.0 a
			// square one.
			double	dbLayerRatio	=	dbLayerWdt / dbLayerHgt;
			double	dbImageRatio	=	0.0;
			// With a custom crop the ratio comes from the default order crop rectangle, since that
			// is the part of the image that will be shown.
			if( design.hasCustomCrop() ){
				CropSet cropSet = componentItem.mComponentImage.getDefaultOrderCropSet();
		        	dbImageRatio =  cropSet.getCropSetLocation().getWidth() / cropSet.getCropSetLocation().getHeight();
			} else dbImageRatio =  componentItem.mComponentImage.getAspectRatio();
			// rotate the sheet when layer and image orientations differ
			if( ( ( dbLayerRatio  !=    1.0 ) &&
			      ( dbImageRatio  !=    1.0 )	) &&
			      ( ( ( dbLayerRatio  <    1.0 ) &&
			          ( dbImageRatio  >    1.0 ) ) 	|| 
			        ( ( dbLayerRatio  >    1.0 ) && 
			          ( dbImageRatio  <    1.0 ) ) 	) ) {
				// Example: a layer of 8 by 10 gives ratio 0.8 and an image of 3000 by 2000 gives
				// 1.5, so the sheet is rotated; if either ratio is exactly 1.0, nothing is
				// rotated.
				mCompositeRotate = Boolean.TRUE;
			}
		}
		return;
	}
}
/*
> CLASS METHODS
*/
	/**********************************************************************/
	public FolioOrder 
	       getDigitalOrder(){
		return mDigitalOrder;
	}
	/**********************************************************************/
	private volatile String			_canvasNameBase		= null;
	/**
	 * Builds a canvas name from the zero-padded base by cutting compositeLogn trailing zeros and
	 * appending the sequence number, so names keep a fixed width. Example: layout name Folio with
	 * 25 composites gives base Folio00; sequence 7 with logn 0 gives Folio007, and sequence 12
	 * with logn 1 gives Folio0 plus 12, Folio012.
	 */
	private final String generateCanvasName( int compositeSeqn, int compositeLogn ){
		// The base must have been set by assembleLayout or prepGenerator, and compositeLogn must
		// not exceed the padding added there.
		StringBuffer	sbCompositeName	=	new StringBuffer( _canvasNameBase.substring( 0, _canvasNameBase.length() - compositeLogn ) );
		sbCompositeName.append( compositeSeqn );
		return sbCompositeName.toString();
	}
	private volatile String			_canvasIdenBase		= null;
	/**
	 * Same padding scheme as generateCanvasName, applied to the layout identifier base.
	 */
	private final String generateCanvasIden( int compositeSeqn, int compositeLogn ){
		StringBuffer	sbCompositeIden	=	new StringBuffer( _canvasIdenBase.substring( 0, _canvasIdenBase.length() - compositeLogn) );
		sbCompositeIden.append( compositeSeqn );
		return sbCompositeIden.toString();
	}
	/**********************************************************************/
	private BufferedImage	generateImage( TemplateDesigner imageDesigner, DigitalCanvas canvas ){
		// Returns null for a null canvas or when mask building or rendering fails.
		BufferedImage	picture			=	null;
		if( canvas != null ){
			try{
				// The designer saves its current canvas state before masks and the picture are
				// built from it.
				imageDesigner.saveCanvas();
				boolean		generated	=	generateCanvas( canvas );
				if( generated ){
					// The picture is assigned before the JPEG write, so a failed write is only
					// logged and the rendered picture is still returned.
					picture = canvas.generateImage();
					if( picture != null ){
						// The low-resolution file is written as JPEG at 0.95 quality.
						ImageUtils.saveJPEG( picture, canvas.getLowResImageFile(), 0.95f );
					}
				}
			}catch( IOException exception ){
				// Errors are printed and swallowed; callers only see a null or non-null picture.
				exception.printStackTrace( System.err );
			}catch( Exception exception ){
				exception.printStackTrace( System.err );
			}
		}
		return picture;
	}
	/**********************************************************************/
	private DigitalCanvas generateCover( String canvasName, String canvasIden, ProofLayout folioLayout, ProofDesign folioDesign ){
		// The cover canvas is created from the design under the layout's canvas path with the
		// given name and identifier.
		DigitalCanvas	coverCanvas	=	folioDesign.createCoverCanvas( compositeDesigner(), studioProject(), folioLayout.getCanvasPath(), canvasName, canvasIden );
		if( coverCanvas != null ){
			// Template sizes are scaled by 100 and floored to whole units; a template of 10.5 by 8
			// gives a container of 1050 by 800.
			compositeDesigner().setContainerRect( (int)Math.floor( folioDesign.getTemplateWdt() * 100.00 ), (int)Math.floor( folioDesign.getTemplateHgt() * 100.00 ) );
			compositeDesigner().setCanvas( coverCanvas );
		}
		return coverCanvas;
	}
	/**********************************************************************/
	private CompositeItem generateSheet( String canvasName, String canvasIden, ProofLayout folioLayout, ProofDesign folioDesign, Iterator componentIterator ){
		// Takes the next component from the caller's iterator, so the iterator must have another
		// element; each call moves it forward.
		ComponentItem		componentItem		=	(ComponentItem)componentIterator.next();
		// The rotation decision is made before the canvas exists because createSheetCanvas needs
		// it.
		CompositeItem		compositeItem		=	new CompositeItem( folioLayout, folioDesign, componentItem );
		// Individual products name each sheet after its image instead of the numbered composite
		// name.
		if( folioDesign.getProductType().isIndividualProduct() ) canvasName = componentItem.mComponentImage.getName();
		// A null canvas is allowed; the returned item then holds a null canvas and callers check
		// for it.
		compositeItem.mCompositeCanvas = folioDesign.createSheetCanvas( compositeItem.mCompositeRotate, compositeDesigner(), studioProject(), folioLayout.getCanvasPath(), canvasName, canvasIden);
		if( compositeItem.mCompositeCanvas != null ){
			// Sheet sizes are scaled by 100 and floored, the same scaling generateCover uses.
			compositeDesigner().setContainerRect( (int)Math.floor( compositeItem.mCompositeCanvas.getCanvasWidth() * 100.00 ),
							      (int)Math.floor( compositeItem.mCompositeCanvas.getCanvasHeight() * 100.00 ));
			compositeDesigner().setCanvas( compositeItem.mCompositeCanvas );
			List	componentLayerList	=	compositeItem.mCompositeCanvas.getImageLayers();
			// The image layers are sorted in place so components fill the layers in the
			// comparator's order; the sheet must have at least one image layer.
			Collections.sort( componentLayerList, new Layer.LayerComparator() );
			Iterator componentLayerIterator =	componentLayerList.iterator();
			// The first sorted layer always receives the component already taken from the
			// iterator.
			Layer	componentLayer	=	(Layer)componentLayerIterator.next();
			/************************************************/
			addImageToLayer( folioDesign, componentLayer, componentItem );
			/************************************************/
			if( folioDesign.hasImageBorders() ){
				componentLayer.setBorderColor( folioDesign.getBordersLineStyle().getLineTint() );
				componentLayer.setBorderSize( folioDesign.getBordersLineStyle().getLineSize() );
			}
			/************************************************/
			if( folioDesign.hasImageCaption() ){
				// The caption takes the design's text style; group data is attached only when
				// group captions are on.
				componentLayer.addCaption( folioDesign.getCaptionTextStyle(), 1 );
				if( folioDesign.hasGroupCaption() )	componentLayer.setCaptionData( componentItem.mComponentImage, componentItem.mComponentGroup );
			}
			if( folioDesign.getProductType().isPortfolioProduct() ){
				// This shares the caller's iterator, so a portfolio sheet consumes several
				// components and the caller's loop continues after the last one placed here.
				Iterator	componentItemIterator = componentIterator;
				// Fills the remaining layers one component each until either runs out; layers left
				// without a component are then removed from the canvas, so a last sheet with 2
				// images on a 4 layer template keeps 2 layers.
				while( componentLayerIterator.hasNext() && componentItemIterator.hasNext() ){
					componentLayer=	(Layer)componentLayerIterator.next();
					componentItem = (ComponentItem)componentItemIterator.next();
					/************************************************/
					addImageToLayer( folioDesign, componentLayer, componentItem );
					/************************************************/
					if( folioDesign.hasImageBorders() ){
						componentLayer.setBorderColor( folioDesign.getBordersLineStyle().getLineTint() );
						componentLayer.setBorderSize( folioDesign.getBordersLineStyle().getLineSize() );
					}
					/************************************************/
					if( folioDesign.hasImageCaption() ){
						componentLayer.addCaption( folioDesign.getCaptionTextStyle(), 1 );
						if( folioDesign.hasGroupCaption() )	componentLayer.setCaptionData( componentItem.mComponentImage, componentItem.mComponentGroup );
					}
				}
				while( componentLayerIterator.hasNext() ) compositeItem.mCompositeCanvas.removeLayer( (Layer)componentLayerIterator.next(), false );
			}
		}
		return compositeItem;
	}
	/**********************************************************************/
	public boolean	generateOrders( ProofLayout layout, ProofDesign design, TaskbarListener taskListener ){
		boolean		returnCode		= false;
		// Without components there is nothing to order and the method returns false without
		// touching the listener.
		if( mComponentItemList.size() > 0 ){
			try{
				/****************************************************/
				/*	GENERATE THE FOLIO FOR ORDER SUBMISSION		*/
				/****************************************************/
				mDigitalOrder = new FolioOrder( layout.getLayoutOrderItem(), layout.getLayoutName(), layout.getLayoutOrderType(), compositeDesigner(), studioProject() );
				// Login is attempted only when the layout does not use a save-order method; the
				// listener decides whether work goes on from the combined result.
				if( taskListener.continueProcessing( ( mDigitalOrder != null ) && 
						   ( layout.hasSaveOrderMethodType() ||
						     logIntoLab( taskListener, layout )	) ) ){
				/****************************************************/
				taskListener.updateBriefingText( "Preparing order - inspecting images" );
				taskListener.configProgressTick( layout.getComponentImageCnt() );
				// Image layer sizes are gathered and the order archive loaded before any image is
				// copied; if either step fails nothing is copied.
				if( taskListener.continueProcessing( mDigitalOrder.populateMaximumImageLayerSizesMap( taskListener, layout, design ) && mDigitalOrder.loadOrderArchive( layout ) ) ){
					/****************************************************/
					taskListener.updateBriefingText( "Creating order - compressing images" );
					taskListener.configProgressTick( layout.getComponentImageCnt() );
					// Each key image entry is either a composite stored as an XML Document, keyed
					// by its name, or a plain component image.
					Iterator componentListIterator = layout.getKeyImageIterator();
					while( taskListener.continueProcessing() && componentListIterator.hasNext() ){
						Map.Entry componentData = (Map.Entry)componentListIterator.next();
						// The result of each copy overwrites returnCode, and the final value is
						// replaced by the sealing result below.
						if( componentData.getValue() instanceof Document ){
							returnCode = mDigitalOrder.copyCompositeToOrder( taskListener, layout, (String)componentData.getKey(), (Document)componentData.getValue() );
						}else{
							returnCode = mDigitalOrder.copyComponentToOrder( taskListener, layout, (ImageData)componentData.getValue() );
						}
					}
				}
				/****************************************************/
				returnCode =	( taskListener.continueProcessing() ) && 
						mDigitalOrder.sealOrderArchive( taskListener, layout, design ) ;
				}
			}catch(OutOfMemoryError error){	
				// On running out of memory the partly written archive is wiped and the error is
				// passed on to the caller.
				if(mDigitalOrder != null)mDigitalOrder.wipeOrderArchive();
				error.printStackTrace(System.err);
				throw error;
			}catch( DigitalException exception ){
				returnCode = false;
				exception.printStackTrace( System.err );
			}catch( IOException exception ){
				returnCode = false;
				exception.printStackTrace( System.err );
			}
			/****************************************************/
			if( returnCode )
				layout.addOrderSummaryItem( mDigitalOrder );
			else if(mDigitalOrder != null)mDigitalOrder.wipeOrderArchive();
			// A successful order is added to the layout's summary and any other outcome wipes the
			// archive; the listener is then always told to stop.
			taskListener.continueProcessing( false );
		}
		return returnCode;
	}
        /*
         * generateLayout
         * @param folioLayout
         * @param folioDesign
         * @param statbarListener
         * @return success of generation
         */
        public boolean	generateLayout( ProofLayout	folioLayout,
	        		ProofDesign	folioDesign,
                                TaskbarListener statbarListener ){
	           // Stays false unless a cover image, when one is wanted, and a sheet image were both
	           // rendered.
	           boolean continueProcessing = false;
	           BufferedImage coverImage=null,sheetImage=null;
		/************************************************/
		/*	INITIALIZE THE FOLIO GENERATION PROCESS	*/
		/************************************************/
		if( prepGenerator( folioLayout, folioDesign ) ) {
			// Only one cover and one sheet are drawn here, giving the two preview pictures the
			// layout and design keep.
			DigitalCanvas	coverCanvas	=	null;
			CompositeItem	sheetCanvas	=	null;
                        // Starts at 0, is raised by 1 after the cover, and is used for naming and
                        // progress.
                        int	compositeSeqn	=	0;
                        // Trailing zeros to cut from the name bases; it stays 0 while the sequence
                        // has one digit.
                        int     compositeLogn   =       0;
                        String	compositeName	=	null;
                        String	compositeIden	=	null;
                        /************************************************/
                        /*	GENERATE THE FRONT AND BACK FOLIO COVERS*/
                        /************************************************/
                        if( folioDesign.isCoverIncluded() ) {
                        /************************************************/
                                try{
                                // The cover always gets sequence 0, so with base Folio00 it is
                                // named Folio000.
                                compositeName   =	generateCanvasName( compositeSeqn, compositeLogn );
                                compositeIden   =	generateCanvasIden( compositeSeqn, compositeLogn );
                                coverCanvas = generateCover( compositeName, compositeIden, folioLayout, folioDesign );
                                if(coverCanvas != null ){
                                // The image is rendered and its low-resolution JPEG written before
                                // the canvas directory is wiped below.
                                coverImage = generateImage( compositeDesigner(), coverCanvas );
                                if( coverImage != null ){
                                    folioLayout.setCoverCanvasPict( coverImage );
                                    coverCanvas.setCanvasModified(false);
                                    // Pre-increment: the cover reports progress 1 and the sheet
                                    // that follows takes sequence 1.
                                    statbarListener.updateProgressTick( ++compositeSeqn );
				    // The canvas directory is wiped once its picture has been kept in memory.
				    SystemCatalogManager.wipeSystemFile(coverCanvas.getCanvasDir());
                                }
                                }
                                }catch( IOException exception ){
                                    coverImage.flush();coverImage=null;
                                    exception.printStackTrace( System.err );                             
                                }
				// A missing cover picture stops the sheet preview from being made.
				continueProcessing = ( coverImage != null ); coverCanvas = null;
                        }
                        /************************************************/
			/*	GENERATE THE FOLIO PRINT PACKAGE	*/
                	/************************************************/
			if( continueProcessing || ( ! folioDesign.isCoverIncluded()) ) {
                        /************************************************/
                                try {
                                compositeName   =	generateCanvasName( compositeSeqn, compositeLogn );
                                compositeIden   =	generateCanvasIden( compositeSeqn, compositeLogn );
                                // A fresh iterator is used so the preview sheet always starts from
                                // the first component.
                                sheetCanvas = generateSheet( compositeName, compositeIden, folioLayout, folioDesign, mComponentItemList.iterator() );
                        
                                if( sheetCanvas != null ){
                                   sheetImage = generateImage( compositeDesigner(), sheetCanvas.mCompositeCanvas );
                                   if( sheetImage != null ){
                                        folioLayout.setSheetCanvasPict( sheetImage );
                                        sheetCanvas.mCompositeCanvas.setCanvasModified(false);
                                        // Post-increment: progress reports the sheet's own
                                        // sequence number, and the sequence then moves on by one.
                                        statbarListener.updateProgressTick( compositeSeqn++ );
                                        // Recomputed from the next sequence number so later names
                                        // cut the right number of zeros.
                                        compositeLogn = logBase( compositeSeqn );
					SystemCatalogManager.wipeSystemFile(sheetCanvas.mCompositeCanvas.getCanvasDir());
                                   }
                                }
                                // The sheet preview succeeded only when a picture was rendered.
                                continueProcessing = ( sheetImage != null );
				sheetCanvas = null; 
                                
                                }catch( IOException exception ){
                                    exception.printStackTrace( System.err ); 
                                }
                        }
			if( continueProcessing ){
				// The cover picture is null when the design has no cover, and is stored as such.
				folioDesign.setCoverCanvasNail( coverImage ); 
				folioDesign.setSheetCanvasNail( sheetImage );
			}
                }
                return continueProcessing;
        }
	/**********************************************************************/
	public boolean	generatePrints( ProofLayout layout, ProofDesign design, TaskbarListener taskListener ){
		/************************************************/
		/*	INITIALIZE THE FOLIO GENERATION PROCESS	*/
		/************************************************/
		if(assembleLayout( taskListener, layout, design )){
		/************************************************/
			int	compositeSeqn	=	0;
			// Updated only after each saved sheet, to match the next sequence number.
			int     compositeLogn   =	0;
		/************************************************/
		taskListener.updateBriefingText("Creating portfolio...");
		// Progress is sized by the layout's composite image count.
		taskListener.configProgressTick(layout.getCompositeImageCnt());
		if( design.isCoverIncluded() ) {
                /************************************************/
		/*	GENERATE THE FRONT AND BACK FOLIO COVERS*/
                /************************************************/
                	String			compositeName	=	generateCanvasName( compositeSeqn, compositeLogn );
                	// The cover takes sequence 0 and the names it gets are also the key it is
                	// stored under in the layout.
                	String			compositeIden	=	generateCanvasIden( compositeSeqn, compositeLogn );
			taskListener.updateProgressText("Cover");
                	// generateCanvas builds shadows and masks, and the listener decides from the
                	// combined result whether to continue.
                	DigitalCanvas		cover		=	generateCover( compositeName, compositeIden, layout, design );
			if( taskListener.continueProcessing( ( cover != null   ) &&
							     ( generateCanvas( cover ) ) 	) ) {
			// The cover is kept as an XML document instead of a rendered picture; the document
			// name is set to the composite name.
			Document	canvasDocument	=	saveCanvas( compositeDesigner(), cover, compositeName );
			if( taskListener.continueProcessing( ( canvasDocument != null ) ) ) {
                        	// A cover is never rotated, so FALSE is stored with it.
                        	layout.addCompositeImage( compositeName, canvasDocument, Boolean.FALSE );
				// Post-increment: the cover reports 0 and the first sheet takes sequence 1.
				taskListener.updateProgressTick( compositeSeqn++ );
			}
			}
                }
		/************************************************/
		/*	GENERATE THE FOLIO PRINT PACKAGE	*/
                /************************************************/
                Iterator    componentItemIterator   =   mComponentItemList.iterator();
                // Each pass builds one sheet; a portfolio sheet moves the iterator past every
                // component it places, so the loop ends when all components are used or the
                // listener stops.
                while( taskListener.continueProcessing() && componentItemIterator.hasNext() ) {
			// Sheet numbers shown start at 1 whether or not a cover took sequence 0.
			taskListener.updateProgressText( new StringBuffer( "Sheet " ).append(design.isCoverIncluded() ? compositeSeqn : compositeSeqn + 1  ).toString());
                	String			compositeName	=	generateCanvasName( compositeSeqn, compositeLogn );
                	String			compositeIden	=	generateCanvasIden( compositeSeqn, compositeLogn );
                	// Every sheet is built through the shared designer, which replaces the
                	// previous canvas.
                	CompositeItem		canvas		=	generateSheet( compositeName, compositeIden, layout, design, componentItemIterator );
			if( taskListener.continueProcessing( ( canvas != null ) &&
							     ( generateCanvas( canvas.mCompositeCanvas ) ) ) ) {
			Document	canvasDocument	=	saveCanvas( compositeDesigner(), canvas.mCompositeCanvas, compositeName );
			if( taskListener.continueProcessing( ( canvasDocument != null ) ) ) {
                        // The rotation flag is saved with the sheet document so later stages know
                        // its orientation.
                        layout.addCompositeImage( compositeName, canvasDocument, canvas.mCompositeRotate );
			taskListener.updateProgressTick( compositeSeqn++ );
                        	// Example: after sequence 9 is saved the next is 10, so logn becomes 1
                        	// and names cut one zero.
                        	compositeLogn   =   logBase( compositeSeqn );
			}
			}
                }
		}
                /************************************************/
		return  taskListener.continueProcessing();
	}

	/**
	 * Prepares a layout for print generation: finds or fetches images as the project asks, fills
	 * the component list and sets the name bases. Returns the listener's state, so a stop
	 * requested while fetching shows as failure.
	 */
	private boolean assembleLayout(TaskbarListener taskListener,
                                        ProofLayout layout,ProofDesign design) {
		// An unprepared or null layout leaves the list and bases as they were and only returns the
		// listener state.
		if((layout != null) && layout.isPreparedForLayout()) {
			// Clearing first means repeated calls do not add the same components twice.
			mComponentItemList.clear();
			int	compositeIdx				=	0;
			// One digit fewer than the composite count's digit count; with 25 composites this is
			// 1.
			int	compositeNum				=	logBase( layout.getCompositeImageCnt() );
			_canvasNameBase				=	new String(layout.getLayoutName());
			_canvasIdenBase				=	new String(layout.getLayoutIden());
			// The loop runs compositeNum plus 1 times, so the bases get as many zeros as the count
			// has digits; 25 composites give two zeros.
			for( compositeIdx = 0; compositeIdx <= compositeNum;compositeIdx++ ){
				_canvasNameBase			=	new StringBuffer( _canvasNameBase ).append ( "0" ).toString();
				_canvasIdenBase			=	new StringBuffer( _canvasIdenBase ).append ( "0" ).toString();
			}
			    /***********************************************************************/
			    /*	GENERATE THE SHEET EDIT ARRANGEMENT - LOCATE, REMOTE, AND STYLE		*/
			    /***********************************************************************/
			taskListener.updateBriefingText( "Preparing portfolio - collecting images" );
			// Progress for this phase is sized by the composite image count as well.
			taskListener.configProgressTick( (layout.getCompositeImageCnt()) );
		if( design.isCoverIncluded() ) {
                /****************************************************/
		/*	GENERATE THE FRONT AND BACK FOLIO COVERS	*/
                /****************************************************/
		    DigitalCanvas coverCanvas=design.getCoverCanvas(compositeDesigner(),studioProject());
		    // Only cover image areas holding an image are processed; their images are fetched the
		    // same way as sheet images.
		    Iterator	componentAreaSetIterator	=	coverCanvas.getImageAreasList().iterator();
                    while( componentAreaSetIterator.hasNext() ) {
                      ImageArea componentArea = (ImageArea)componentAreaSetIterator.next();
                      // Cover images are added to the layout's component images but not to the
                      // component list, so they are never placed on a sheet.
                      if(componentArea.hasImage() )	{
			  ImageData digitalImage	=	componentArea.getImageData();
				    /****************************************************/
			/**
			 * LOCATE IMAGE IF REQUESTED
			 */
			if( taskListener.continueProcessing()&&
				    		studioProject().isImageToBeLocated(digitalImage )	){
				// The progress text shows the image being located.
				taskListener.updateProgressText( digitalImage.getName()	);
                                // The located file replaces the image's original only when one was
                                // found; whether one was found is also passed to the listener.
                                File locatedFile = studioProject().locateImage(digitalImage,taskListener);
	                        if( taskListener.continueProcessing(( locatedFile != null ))){
                                    digitalImage.setOriginalImage( locatedFile );
		    		}
			}
				    /****************************************************/
			/**
			 * REMOTE IMAGE IF REQUESTED
			 */
			if( taskListener.continueProcessing() &&
				    		studioProject().isImageToBeRemoted(digitalImage )	){
				taskListener.updateProgressText( digitalImage.getName() );
				// The remoted file replaces the original only when one came back; the listener
				// again receives whether it did.
				File remotedFile = studioProject().remoteImage( digitalImage, taskListener );
				if( taskListener.continueProcessing( ( remotedFile != null ) ) ) {
					digitalImage.setOriginalImage( remotedFile );
				}
			    }
				    /****************************************************/
			layout.addComponentImage( digitalImage	.getID(), digitalImage );
                      }
                    }
			// The progress tick is reset to its current value once for the whole cover.
			taskListener.updateProgressTick( taskListener.getCurrentProgressTick() );
                }
				    /****************************************************/
		/**
		 * CYCLE THROUGH COMPONENT IMAGES AND LOCATE AND REMOTE IMAGES REQUESTED
		 */
		Iterator groupSetIterator = layout.groupSetIterator();
		// Groups are read in the layout's order, which sets the order components are placed on
		// sheets.
		while( groupSetIterator.hasNext() ) {
			ImageGroup group = (ImageGroup)groupSetIterator.next();
			Iterator imageSetIterator = group.getImageDataList().iterator();
			// The listener is checked before each image, so a stop ends the current group early;
			// later groups are still walked but their images are skipped.
			while( taskListener.continueProcessing()  && imageSetIterator.hasNext() ) {
				ImageData digitalImage	=	(ImageData)imageSetIterator.next();
				    /****************************************************/
		    		/*	LOCATE IMAGE IF REQUESTED				*/
				    /****************************************************/
				if( taskListener.continueProcessing()  &&
				    		studioProject().isImageToBeLocated(digitalImage ) ) {
				taskListener.updateProgressText( digitalImage.getName()	);
				File locatedFile =	studioProject().locateImage(digitalImage,taskListener);
				// As for the cover, only a non-null located file replaces the original.
				if( taskListener.continueProcessing(( locatedFile != null )) ){
                                    digitalImage.setOriginalImage( locatedFile );
				}
				}
				    /****************************************************/
		    		/*	REMOTE IMAGE IF REQUESTED			*/
				    /****************************************************/
				if( taskListener.continueProcessing()  &&
				    		studioProject().isImageToBeRemoted(digitalImage ) ) {
				taskListener.updateProgressText( digitalImage.getName() );
				File remotedFile =	studioProject().remoteImage(digitalImage,taskListener);
				if( taskListener.continueProcessing(( remotedFile != null ))) {
                                        digitalImage.setOriginalImage( remotedFile );
				}
				}
				    /****************************************************/
		    		if( ( ! digitalImage.isCompositeImage() ) ) {
				    // Composite images are skipped for sheets and for the layout's component
				    // images; all others become components with their group.
				    mComponentItemList.add( new ComponentItem( digitalImage, group ) );
				    layout.addComponentImage( digitalImage	.getID(), digitalImage );
				}
			}
			taskListener.updateProgressTick( taskListener.getCurrentProgressTick() );
		}
		}
		// Returns the listener's state, not whether any image was found.
		return taskListener.continueProcessing();
	}
        /**
         * A lighter form of assembleLayout for previews: sets the name bases and fills the
         * component list without locating or fetching images or touching progress.
         */
        private boolean	prepGenerator( ProofLayout folioLayout, ProofDesign folioDesign ){
		boolean		returnCode		=	false;
		// Needs at least one composite; otherwise returns false and leaves state alone.
		if( ( folioLayout != null ) && ( folioLayout.getCompositeImageCnt() > 0 ) ){
			_canvasNameBase				=	new String(folioLayout.getLayoutName());
			_canvasIdenBase				=	new String(folioLayout.getLayoutIden());
			int	compositeIdx				=	0;
			// Same padding as assembleLayout: the bases get as many zeros as the composite count
			// has digits.
			int	compositeNum				=	logBase( folioLayout.getCompositeImageCnt() );
			for( compositeIdx = 0; compositeIdx <= compositeNum;compositeIdx++ ){
				_canvasNameBase			=	new StringBuffer( _canvasNameBase ).append ( "0" ).toString();
				_canvasIdenBase			=	new StringBuffer( _canvasIdenBase ).append ( "0" ).toString();
			}
			// Clearing avoids duplicating components across calls.
			mComponentItemList.clear();
			Iterator groupSetIterator = folioLayout.groupSetIterator();
			while( groupSetIterator.hasNext() ) {
				ImageGroup group = (ImageGroup)groupSetIterator.next();
				Iterator imageSetIterator = group.getImageDataList().iterator();
				while( imageSetIterator.hasNext() ) {
					ImageData image = (ImageData)imageSetIterator.next();
		    		// Composite images are left out, so only ordinary images go onto sheets.
		    		if( ( ! image.isCompositeImage() ) ) {
				    	mComponentItemList.add( new ComponentItem( image, group ) );
					}
				}
			}
			// True once both bases are set, which they are here after the padding loop.
			returnCode =	( _canvasNameBase != null ) && ( _canvasIdenBase != null ); 
		}
		return returnCode;
	}
	/**********************************************************************/
	private void	addImageToLayer( ProofDesign design, Layer layer, ComponentItem componentItem ){
		// Only the first image area of a layer is filled.
		ImageArea		iArea			=	layer.getFirstImageArea();
		CropSet cropSet;
		// A custom crop reuses the image's first crop set for the project's current order number;
		// otherwise a default crop set is created for that order number.
		if( design.hasCustomCrop() ){
                	cropSet =   componentItem.mComponentImage.getFirstCropSet( componentItem.mComponentImage.iProj.getCurrentOrderNumber() );
		}else{
			cropSet =  componentItem.mComponentImage.createDefaultCropSet( componentItem.mComponentImage.iProj.getCurrentOrderNumber(), 5 );
		}
                Rectangle2D layerRectangle     =   layer.getLayerPosition();
                Dimension   imageDimension     =   componentItem.mComponentImage.getHighResSize();
                // The layer ratio is used only by the center crop branch; the image ratio only by
                // the fitting branch.
                double	aspectRatioLayer=layerRectangle.getWidth() / layerRectangle.getHeight();
                double	aspectRatioImage=imageDimension.getWidth() / imageDimension.getHeight();
		Rectangle2D oldPos = layer.getLayerPosition();
		Rectangle2D newPos = new Rectangle2D.Double(oldPos.getX(),oldPos.getY(),oldPos.getWidth(),oldPos.getHeight());
              
		// With center crop the layer keeps its place and size and the crop is reshaped to the
		// layer instead.
		if( design.hasCenterCrop() ){
                   double[] dbSize = { imageDimension.getWidth(), imageDimension.getHeight() };
		   // The image's high-resolution width and height are passed so the crop set is reset to
		   // match the layer's aspect ratio.
		   CropSet.resetCropSet( aspectRatioLayer, 1.0, dbSize, cropSet, true);
		   layer.setLayerLocation(oldPos);
		}else{
                    // fit the layer to the image aspect ratio, centered in the original position
                    if( aspectRatioImage >= 1.0){
			// Landscape or square image: the width is kept and the height shrinks. Example: a 400
			// by 400 layer and a 3000 by 2000 image give height 266.67, moved down by 66.67 to
			// stay centered.
			double newHeight = oldPos.getWidth()/aspectRatioImage;
			newPos.setRect(oldPos.getX(),oldPos.getY()+(oldPos.getHeight()-newHeight)/2,oldPos.getWidth(),newHeight);
                    }else{
			// Portrait image: the height is kept and the width shrinks. Example: a 400 by 400
			// layer and a 0.75 ratio give width 300, moved right by 50.
			double newWidth = oldPos.getHeight()*aspectRatioImage;
			newPos.setRect(oldPos.getX()+(oldPos.getWidth()-newWidth)/2,oldPos.getY(),newWidth,oldPos.getHeight());
                    }
	            layer.setLayerLocation(newPos);
		}
                // The crop set is assigned before the image data on the first image area.
                iArea.setCropSet( cropSet );
		iArea.setImageData( componentItem.mComponentImage );
	}
	/**********************************************************************/
	private boolean	generateCanvas( DigitalCanvas canvas ){
	    	// A null canvas counts as success; only a failed text mask or an exception returns
	    	// false.
	    	boolean			continueProcessing	=	true;
		if( canvas != null ){
			Layer		layer			=	null;
			// Save shadows, then build image, text and opacity masks
			try{
			// Shadows are saved in a separate pass over all layers before any mask is built.
			Iterator	shadowIterator	=	canvas.getLayers().iterator();
				while( continueProcessing && shadowIterator.hasNext() ){
					layer	=	(Layer)shadowIterator.next();
					if( layer.getShadow() != null ) layer.getShadow().saveShadow();
				}
			// Every non-text layer must have a first image area, as its image masks are generated
			// from it.
			Iterator	maskIterator	=	canvas.getLayers().iterator();
				while( continueProcessing && maskIterator.hasNext() ){
					layer	=	(Layer)maskIterator.next();
					if( ! (layer instanceof TextLayer) )
						layer.getFirstImageArea().generateImageMasks();
				}
			// Text layers build their masks here, and a false result stops this pass and skips the
			// opacity pass.
			Iterator	textIterator	=	canvas.getLayers().iterator();
				while( continueProcessing && textIterator.hasNext() ){
					layer	=	(Layer)textIterator.next();
					if( layer instanceof TextLayer )
						continueProcessing = ((TextLayer)layer).generateTextImageMasks();
				}
			// Opacity masks come last, after image and text masks exist, and only for non-text
			// layers.
			Iterator	opacityIterator	=	canvas.getLayers().iterator();
				while( continueProcessing && opacityIterator.hasNext() ){
					layer	=	(Layer)opacityIterator.next();
					if( ! (layer instanceof TextLayer) ) layer.generateOpacityMask();
				}
			} catch( Exception exception ) {
				// Any exception in any pass is logged and turns the result to false.
				continueProcessing = false;
				exception.printStackTrace( System.err );
			}
		}
		return continueProcessing;
	}
	/**********************************************************************/
	private Document	saveCanvas( TemplateDesigner imageDesigner, DigitalCanvas canvas, String canvasName ){
		// Returns null for a null canvas or when serializing fails; generatePrints treats null as
		// a reason to stop.
		Document	document	=	null;
		if( canvas != null  ){
			try{
				// The name is set before serializing so the document carries the composite name.
				canvas.setName( canvasName );
				// The two true flags are passed as they stand to the canvas serializer.
				document = canvas.toXML( true , true);
		    		canvas.setCanvasModified( false );
			}catch( IOException exception ){
				// Errors are printed only; the caller sees a null document.
				exception.printStackTrace( System.err );
			}catch( ParserConfigurationException exception ){
				exception.printStackTrace( System.err );
			}
		}
		return document;
	}
	/**********************************************************************/
	        protected boolean logIntoLab(TaskbarListener taskListener,ProofLayout layout ) throws IOException {
		   // Stays true when no login is needed or when the server cannot be reached; only a
		   // failed or cancelled login makes it false.
		   boolean returnCode = true;
                   /*******************************************
                    * Asks for the photographer login when the lab
                    * requires it and the upload server can be reached.
                    * When the server is unreachable the order goes on
                    * without a login.
                   *******************************************/
                   if( ( ImageMain.mainImageMain.getLab().getRequireUploadLogin() ||
                       ImageMain.mainImageMain.isLabLite()) &&
                       SystemUtils.checkUploadConnected( taskListener.getParentWindow() )) {
                       // Internet reachability is checked against a fixed host before the account
                       // server is asked anything.
                       if(SystemUtils.checkInternetConnection("http://www.northfield-photo.example")) {
                           // The answer is decline, error, or an address used to check the user
                           // account.
                           String url = checkUserAccount(taskListener);
                           // Declined or failed account checks fall back to the lab password
                           // login; any other answer is used as the address for the account login.
                           if(url.equals("decline")||url.equals("error"))
                                returnCode = verifyLabLogin(taskListener);
                           else
                                returnCode = verifyAccountLogin(taskListener,url);
                       } else {
                           // The warning is shown and waited on, then the order continues with
                           // returnCode still true.
                           String  strMessage  =   "<html>Could not connect to the Northfield Photo server to validate <p>"+
                                                    "your password. Please try again in a couple of <p>"+
                                                    "minutes. If this problem persists, please notify <p>"+
                                                    "Northfield Photo of this problem.<p>";
                           SwingUtils.showMessageAndWait(taskListener.getParentWindow(),
						           strMessage,
						           "Could not connect to server",
						           JOptionPane.WARNING_MESSAGE );
                       }
                   }
                   return returnCode;
                }

        /**
         * Returns the first element of the server's answer for this lab, or error when the request
         * throws IOException.
         */
        private String checkUserAccount(TaskbarListener taskListener) throws IOException{
            LabPrintLab lab = studioProject().imageProject().getLab();
            ArrayList   list= null;
            // Starts as error, so any path that does not read the list reports error.
            String      toReturn="error";
            // Ask the server whether a password is required for this lab
            try{
                // The lab's identifier is the only value sent to the server.
                list = WebUtils.checkPasswordRequired(lab.getLabID());
                toReturn=(String)list.get(0);
            }catch(IOException ioe){
                toReturn="error";
            }
            return toReturn;
        }
        /*
         * verifyLabLogin
         * Checks the lab password with the server, prompting the user
         * for the login when none is remembered.
         * Returns false when the user cancels the login.
         */
        private boolean verifyLabLogin(TaskbarListener taskListener) throws IOException {
            // The stored password comes from the lab; the user id is the one saved in system
            // preferences.
            LabPrintLab lab = studioProject().imageProject().getLab();
            String  pw      = lab.getPhotographerLabPW();
            String  userID  = lab.getPhotographerLabUserID();
                    // This replaces the lab's stored user id; a missing account number becomes an
                    // empty string so the checks below compare strings.
                    userID  = SystemPreferences.getUserAccountNumber();
                    userID  = (userID==null) ? "" : userID;
            // When remembering is off, the user is always prompted, even with a stored password.
            boolean bRememberPass   =   lab.getRememberLogin();
            boolean success = false;
            boolean firstTry= true;
            /*
             * No stored login or login not remembered:
             * force the user to enter one.
             */
            if( ( "".equals(pw) && "".equals(userID) )|| (!bRememberPass) ){
                // Remembering is switched on before the prompt, so the dialog opens with it set;
                // the dialog's choice then overwrites it.
                lab.setRememberLogin(true);
                // The two false flags mean the account number is not saved and the user password
                // mode is off for this dialog.
                PromptUserAccountInfo puai = askForPassword(taskListener,lab,userID,null,false,false);
                // A null result comes from a failed dialog and is treated the same as a cancelled
                // login.
                if( puai == null || puai.cancelLogin() ){return false;}else{userID = puai.getID();pw = puai.getPW();}
                firstTry = false;
            }
            ArrayList   list= null;
            try{
                // Only the lab id and password are checked; a thrown IOException leaves the list
                // null, which counts as a rejection.
                list = WebUtils.checkPhotographerLabLogin(lab.getLabID(),pw);
            }catch( IOException e){}
            // Acceptance needs a first element equal to accept, compared without regard to case.
            if(list != null && list.size()>0){
                if("accept".equalsIgnoreCase((String)list.get(0)))
                    success=true;
            }
            // A first accepted check skips the retry loop.
            if(success)return true;
            // Keeps prompting until a login is accepted, the user cancels, or the listener stops;
            // a stop returns false.
            while(taskListener.continueProcessing() && !success){
                String  strMessage  = "<html><font color=red>Login incorrect. Please try again.";
                // The error text appears only after a prompt has already been shown; if stored
                // details were rejected without a prompt, the first retry prompt has no message.
                PromptUserAccountInfo puai  = askForPassword(taskListener,lab,userID,firstTry ? null : strMessage,false,false);
                firstTry    = false;
                // Cancelling at any retry ends the login with false.
                if(puai == null || puai.cancelLogin())  return false;
                userID  = puai.getID();
                pw      = puai.getPW();
                ArrayList   retryList = null;
                 try{
                    retryList = WebUtils.checkPhotographerLabLogin(lab.getLabID(),pw);
                 }catch( IOException e){}
                 if(retryList != null && retryList.size()>0){
                    if("accept".equalsIgnoreCase((String)retryList.get(0)))
                        success=true;
                 }
            }
            return success;
        }
                /*
                 * verifyAccountLogin
                 * Checks the user account login against the given url.
                 * Returns false when the user cancels the login.
                 */
        private boolean verifyAccountLogin(TaskbarListener taskListener,String url) throws IOException {
            // Same flow as verifyLabLogin, but the user id and password are checked against the
            // given address and the account number is saved.
            LabPrintLab lab = studioProject().imageProject().getLab();
            String  pw      = lab.getPhotographerLabPW();
            String  userID  = lab.getPhotographerLabUserID();
                    // The user id comes from the saved account number, blank when none is stored.
                    userID  = SystemPreferences.getUserAccountNumber();
                    userID  = (userID==null) ? "" : userID;
            boolean bRememberPass  =   lab.getRememberLogin();
            boolean success = false;
            boolean firstTry= true;
            if( ("".equals(pw) && "".equals(userID) )||(!bRememberPass)){
                lab.setRememberLogin(true);
                // Both true flags save the account number to preferences and use the user password
                // form of the dialog.
                PromptUserAccountInfo puai = askForPassword(taskListener,lab,userID,null,true,true);
                if( puai == null || puai.cancelLogin() ){return false;}else{userID = puai.getID();pw = puai.getPW();}
                firstTry = false;
            }
            ArrayList   list= null;
            try{
                // A thrown IOException leaves the list null, which counts as a rejection.
                list = WebUtils.checkPassword(url,userID,pw);                
            }catch( IOException e){}
            if(list != null&&list.size()>0){if("accept".equalsIgnoreCase((String)list.get(0)))success=true;}
            if(success) return true;
            // Retries until accepted, cancelled or stopped by the listener; stopping returns
            // false.
            while(taskListener.continueProcessing() && !success){
                String  strMessage  =   "<html><font color=red>Login incorrect. Please try again.";
                // No error text on the first prompt shown, the red message after that.
                PromptUserAccountInfo puai  = askForPassword(taskListener,lab,userID,firstTry ? null : strMessage,true,true);
                firstTry    =   false;
                if(puai == null || puai.cancelLogin())return false;
                userID  =   puai.getID();
                pw      =   puai.getPW();
                list    =   null;
                try{
                    list =  WebUtils.checkPassword(url,userID,pw);                
                }catch( IOException e){}
                if(list != null&&list.size()>0){if("accept".equalsIgnoreCase((String)list.get(0)))success=true;}                
            }
            // Reached only after the retry loop, so false here means the listener stopped.
            return success;
        }
                
  /**
   * Shows the account dialog and stores what the user accepted. Returns null when the dialog could
   * not be shown, and otherwise the dialog, whose cancel flag callers check.
   */
  protected PromptUserAccountInfo askForPassword(TaskbarListener taskListener, LabPrintLab lab, String strUserName, String strMessage, boolean saveAccount,boolean useUserPassword ) {
            // The remember box starts from the lab's current remember setting.
            PromptUserAccountInfo   puai = new PromptUserAccountInfo( strUserName, strMessage, taskListener.getParentWindow(), lab, lab.getRememberLogin(), true,useUserPassword );
            try{
                  // invokeAndWait runs the dialog on the Swing event thread and blocks this thread
                  // until it ends, so this must not be called from the event thread.
                  SwingUtilities.invokeAndWait(puai);
            } catch( Exception ie ){
                  String message = "<html>There was a problem creating your order. <p>Please restart the application and try again.";
                  // The error is shown later on the event thread, and null is returned so callers
                  // end the login as cancelled.
                  SwingUtils.showMessageLater(ImageMain.mainImageMain, message, "Could Not Create Order!", JOptionPane.ERROR_MESSAGE );
                  return null;
            }
            // Nothing is stored when the user cancels.
            if(!puai.cancelLogin()){
                boolean savePW = puai.saveInfo();
                // The password is kept only when the user chose to save; otherwise an empty
                // password is stored, while the user id is always stored.
                lab.setPhotographerLabPW( savePW ? puai.getPW(): "" );
                lab.setPhotographerLabUserID( puai.getID() );
                lab.setRememberLogin( puai.saveInfo() );
                lab.savePhotographerLabPrefs();
                // The account number is written only when saveAccount is set; system preferences
                // are saved either way.
                if(saveAccount) SystemPreferences.setUserAccountNumber(puai.getID());
                SystemPreferences.saveSystemPreferences();             
            }
            return puai;
        }
/**
 ** utilities
**/
	int     logBase(int seed){
		// Counts how many times seed can be divided by 10 while above 9, giving digit count minus
		// one for positive numbers.
		int base	=	0;
		// Example: 25 becomes 2 after one division, giving 1; 100 gives 2; any value of 9 or less,
		// including zero and negatives, gives 0.
		while( seed > 9 ){
				seed /= 10;
				base += 1;
		}
		// Used for the trailing zeros cut from the name bases and for sizing their padding.
		return base;
	}
}
