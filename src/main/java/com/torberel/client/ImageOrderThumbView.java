/*
 * Shows one thumbnail per ordered crop-set and size pair of a single image in a horizontal row,
 * and keeps that row in step with the project's order by listening for order events. On each added
 * or changed order, orderChanged walks the image's Qty entries and passes each to updateIOTV,
 * which adds, updates or removes an OrderThumb; thumbs whose pair no longer appears are sent
 * through with quantity 0 so they are removed. Each thumb sits in a TableLayout column at an even
 * index with a 5-pixel spacer after it, and thumbList keeps the same order as those columns, so a
 * list index i maps to columns 2i and 2i+1. Pressing a thumb makes its crop set current in the
 * editor and focuses the matching quantity field.
 */
package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.ImageUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import layout.TableLayout;

/**
 * This class is responsible for displaying selected Crops and Custom Photos
 * within the Product Navigator.
 */

public class ImageOrderThumbView extends JPanel implements ImageProject.OrderListener{
	/**
	 * Used as the width of each thumb column, not as a height.
	 */
	private static final int MAX_THUMB_HEIGHT = 50;	
	
	private static final int MAX_TEXT_HEIGHT = 20;	
	
	/**
	 * Holds the shown thumbs in column order; the thumb at index i occupies column 2i and its
	 * spacer column 2i+1.
	 */
	private ArrayList thumbList = null;
	
    private ImageEditor imageEditor = null;
	
	private ImageData iData = null;
		
	private TableLayout layout = null;
	
	/**
	 * Set by selectOrderThumb and cleared by deselectAllThumbs.
	 */
	private OrderThumb currentlySelectedThumb = null;
	
	public ImageOrderThumbView( ImageEditor iEd, ImageData iData, ImageProject iProj ){
		super();
		imageEditor = iEd;
		this.iData = iData;
		thumbList = new ArrayList();		
		iProj.addOrderChangedListener(this);		
		// Creates the TableLayout that addOrder and removeOrder insert into and delete from.
		buildView();
	}
	
	/**
	 * Adds a thumb in a new column, followed by a spacer column.
	 * 
	 * @param toAdd the thumb to add
	 */
	public void addOrder( OrderThumb toAdd){	
		// Thumbs built without a thumbnail image, such as the blank kind or those made while iData
		// is null, are ignored.
		if( toAdd.getThumb() == null ){ return; }
		
		// With two thumbs already shown, size() is 2, so the new thumb gets column 4 at width 50
		// and its spacer column 5 at width 5, and the constraint below is "4, 0".
		layout.insertColumn( (thumbList.size() *2), (double)MAX_THUMB_HEIGHT );
		layout.insertColumn( (thumbList.size() *2)+1, 5.0 );		
		
		add( toAdd, new StringBuffer().append( (thumbList.size()*2) ).append(", 0").toString() );
		invalidate();
		validate();		
		// Added last because the column indexes above are computed from the size before this thumb
		// is counted.
		thumbList.add(toAdd);
	}
	

	/**
	 * Takes out the child component equal to rem (same crop set and size), then deletes its two
	 * columns and finally drops it from thumbList.
	 */
	public void removeOrder( OrderThumb rem ){

		Component[] cs = getComponents();
		boolean abort = false;
		for (int x=0; x<cs.length && !abort; x++) {
			if (((OrderThumb)cs[x]).equals(rem)) {
				remove(x);
				abort=true;		
			}
		}		
		int loc = -1;
		loc = thumbList.indexOf( rem );
		if( loc >= 0 ){
			//remove column
			layout.deleteColumn( (loc*2)+1 );
			// The spacer column is deleted before the thumb column so the lower index is still
			// valid; for loc 1 this deletes column 3, then column 2.
			layout.deleteColumn( (loc*2) );
		}

		invalidate();
		validate();
		repaint();
        // Removed only after the columns, since loc comes from this list's index.
        thumbList.remove( rem );
	}

	
	/**
	 * Uses OrderThumb.equals, so a new probe thumb with the same crop set and size matches a shown
	 * one whatever its quantity or image.
	 */
	public boolean containsOrder(OrderThumb con){
		return thumbList.contains( con );
	}


	public boolean isEmpty() {
		if( thumbList.size() == 0 ){
			return true;
		}else{
			return false;
		}
	}
	
	public OrderThumb getSelectedThumb() {
		return currentlySelectedThumb;
	}
	
	/**
	 * Swaps a probe thumb for the stored one; callers check containsOrder first, since an absent
	 * thumb gives index -1 and ArrayList.get throws.
	 */
	public OrderThumb getOrder( OrderThumb cur ){
		return (OrderThumb)thumbList.get( thumbList.indexOf( cur ) );
	}

	public void orderAdded(Order iOrder) {
		orderChanged(iOrder);
	}
	
	public void orderChanged(Order iOrder){
        // When this image has no entry in the order, every thumb is removed, walking backwards so
        // the remaining indexes stay valid.
        if( iOrder.getImageOrder(iData) == null ){
            //to avoid NPE, remove all from list
            for(int x=thumbList.size()-1;x>=0;x--){
                removeOrder( (OrderThumb)thumbList.get(x) );
            }
            return;
        }
		
		int method = 1;
		long time = System.currentTimeMillis();
		
{
		if( method == 1 ){
        ImageOrder.Qty qty = null;
        ArrayList lst = iOrder.getImageOrder( iData ).getOrders();
		
		//get all thumbs, loop through
		LinkedList removeList = new LinkedList( thumbList );
				
        // Each Qty updates or adds its thumb, and an equal probe is struck from removeList; what
        // is left are thumbs whose pair is gone. With thumbs for 4x6 and 5x7 and an order holding
        // only 4x6 at 3, the 4x6 label becomes 3 and 5x7 stays in removeList.
        Iterator i =lst.iterator();
        while( i.hasNext() ){
            qty = (ImageOrder.Qty)i.next();
			updateIOTV( qty.cSet , qty.iSize, qty.qty );
			OrderThumb g = new OrderThumb( this, qty.cSet, qty.iSize, qty.qty );
			removeList.remove( g );
		}
		
		//thumbs left over, remove
		OrderThumb rem = null;
		Iterator removeIter = removeList.iterator();
		while( removeIter.hasNext() ){
			rem = (OrderThumb)removeIter.next();
			// Quantity 0 makes updateIOTV remove the thumb.
			updateIOTV( rem.getCSet(), rem.getImageSize(), 0 );
		}
	}else if( method == 2 ){
        
        ImageOrder.Qty qty = null;
		//remove all thumbs
		for( int x=thumbList.size()-1; x>=0; x-- ){
			removeOrder( (OrderThumb)thumbList.get(x) );
		}
		
        ArrayList lst = iOrder.getImageOrder( iData ).getOrders();
		
        Iterator i =lst.iterator();
        while( i.hasNext() ){
            qty = (ImageOrder.Qty)i.next();
			updateIOTV( qty.cSet , qty.iSize, qty.qty );
		}
	}
	time = System.currentTimeMillis() - time;
}
	
	}
	
    /**
     * An existing thumb is removed when qty is below 1, otherwise only its label text changes; a
     * new pair is appended and selected only when qty is positive, so a zero for an unshown pair
     * does nothing. The probe constructor loads and scales the cropped thumbnail each call.
     */
    private void updateIOTV( CropSet c, ImageSize iSize, int qty ){
        OrderThumb ot = new OrderThumb( this, c, iSize, qty );
        
		if( containsOrder( ot ) ){
            ot = getOrder( ot );
            if( qty < 1 ){
                removeOrder( ot );
            }else{
                ot.setQuantity( qty );	
            }
        }else{
            if( qty > 0 ){
                addOrder( ot );
                selectOrderThumb( c, iSize );
            }
        }        
    }
    
	/**
	 * Selects a certain thumb designated by the crop type, and the specific size
	 * 
	 * @param c A croptype
	 * @param iSize A specific size
	 *  
	 */
	public void selectOrderThumb( CropSet c, ImageSize iSize ){ selectOrderThumb( c, iSize, true ); }
	/**
	 * The probe quantity of 1 does not matter because equality ignores it. With deselect false,
	 * other highlighted thumbs stay highlighted. The size is also recorded as last used in the
	 * quick display.
	 */
	public void selectOrderThumb( CropSet c, ImageSize iSize, boolean deselect ){
		OrderThumb ot = new OrderThumb(this, c, iSize, 1);
		
		if( containsOrder(ot) ){					
			if( deselect ){
				deselectAllThumbs();
			}
			ot = getOrder(ot);
			ot.setAsSelected(true);
			scrollRectToVisible( ot.getBounds() );				
            imageEditor.getImageOrderQuickDisplay().setLastUsedSize( iSize );
		}
		// Becomes null when the pair is not shown, even if some thumb is still highlighted.
		currentlySelectedThumb = containsOrder(ot) ? ot : null;
	}
	
	
	public void deselectAllThumbs(){	
		OrderThumb temp = null;
		for( int x=0;x<thumbList.size();x++ ){
			temp = (OrderThumb)thumbList.get(x);
			temp.setAsSelected( false );
		}
		currentlySelectedThumb = null;
	}	
	
	public void updateCrops(){ updateCrops( imageEditor.getCurrentCropSet() ); }	
    /**
     * Matches crop sets by reference rather than equals, so only thumbs holding this exact
     * instance are rebuilt.
     */
    public void updateCrops( CropSet cSet ){
		if( iData == null || cSet == null ){
			return;
		}
		OrderThumb cur = null;
		Image thumb = null;
		//Get all Thumbs with cSet and update the thumbnail
		Iterator i =thumbList.iterator();     
		while( i.hasNext() ){
			cur = (OrderThumb)i.next();     		        
			if( cSet == cur.getCSet() ){
				thumb = iData.getCroppedThumbImage( cur.getCSet() );
				// The longer side is scaled to 42 and the -1 keeps the aspect ratio: 120x80
				// becomes 42x28, 80x120 becomes 28x42, and a square goes to the else branch.
				if( thumb.getWidth(null) > thumb.getHeight(null) ){
					//Width greater than height
					thumb = thumb.getScaledInstance( 42, -1, java.awt.Image.SCALE_DEFAULT );
				}else{
					//Height is greater, so set width
					thumb = thumb.getScaledInstance( -1, 42, java.awt.Image.SCALE_DEFAULT );	
				}		
				cur.setThumb( thumb );	
				cur.reDisplay();
			}
		}
	}
	
	
	/**
	 * Rebuilds every thumb's image from its crop set, with the same 42-pixel scaling as
	 * updateCrops.
	 */
	public void updateAllCrops(){
		if( iData == null ){
			return;
		}
		OrderThumb cur = null;
		Image thumb = null;
		//Get all Thumbs and update the thumbnail
		Iterator i =thumbList.iterator();
		while( i.hasNext() ){
			cur = (OrderThumb)i.next();     		        
			thumb = iData.getCroppedThumbImage( cur.getCSet() );
			if( thumb.getWidth(null) > thumb.getHeight(null) ){
				//Width greater than height
				thumb = thumb.getScaledInstance( 42, -1, java.awt.Image.SCALE_DEFAULT );
			}else{
				//Height is greater, so set width
				thumb = thumb.getScaledInstance( -1, 42, java.awt.Image.SCALE_DEFAULT );
			}
			cur.setThumb( thumb );	
			cur.reDisplay();			
		}
	}
	


	/**
	 * Unlike selectOrderThumb, this also runs onSelect, which pushes the crop set into the editor
	 * and focuses the quantity field; the loop then unhighlights every other thumb in this view.
	 */
	public void initialSelectOrderThumb( CropSet c, ImageSize iSize ){		
		OrderThumb ot = new OrderThumb(this, c, iSize, 1);		
		if( containsOrder(ot) ){
			ot = getOrder(ot);
			ot.onSelect();		
			OrderThumb temp = null;			
			for( int x=0;x<thumbList.size();x++ ){
				temp = (OrderThumb)thumbList.get(x);
				if( !temp.equals( ot ) ){
					temp.setAsSelected( false );
				}
			}
		}
	}
	
	/**
	 * Component Layout
	 */
	private void buildView(){
		// TableLayout sizes: no columns yet, one row filling the height. Columns are
		// inserted per thumb by addOrder, so this must run before it.
		double[][] size = {
			{}, 
			{ TableLayout.FILL }};
		
		layout = new TableLayout(size);
		setLayout(layout);
		setBorder( BorderFactory.createLineBorder(Color.gray, 0));		
		setBackground( Color.white );		
	}
	
	/**
	 * 
	 * OrderThumb - Thumbnail used to represent the picture on the shopping panel.
	 *
	 */
	public static class OrderThumb extends JPanel{
		private CropSet cSet = null;
		private ImageSize imageSize = null;
		private int quantity = 0;		
		private Image thumb = null;
		
		private JLabel sizeLabel = null;
		/**
		 * Back-reference used to read the image data and to reach the editor and its panels.
		 */
		final ImageOrderThumbView thumbView;
		
		/**
		 * Constructor for a "Blank" Thumbnail.
		 * 
		 */
		public OrderThumb( ImageOrderThumbView view ){
			super();
			thumbView = view;
			cSet = null;
			imageSize = null;
			quantity = 0;
			thumb =  null;
			sizeLabel = null;			
			setBackground( Color.white );
			setBorder( new SoftBevelBorder(BevelBorder.RAISED) );					
			setUpMouseListener();			
			ToolTipManager.sharedInstance().registerComponent(this);
		}
		
		/**
		 * Constructor for main type of usage.		 
		 * 
		 * @param cSet
		 * @param imageSize
		 * @param quantity
		 */
		public OrderThumb( ImageOrderThumbView view, CropSet cSet, ImageSize imageSize, int quantity ){
			// Background tint comes from the crop set's parent value; the image and labels are
			// built only when the view has image data, otherwise thumb stays null and addOrder
			// will skip it.
			super();
			thumbView = view;
			this.cSet = null;
			this.imageSize = null;
			this.quantity = 0;
			thumb =  null;
			sizeLabel = null;
			this.cSet = cSet;
			this.imageSize = imageSize;
			this.quantity = quantity;				
			setBackground( getNormalColor( (cSet.getParent()) ) );
			if( thumbView.iData != null ){
				thumb = thumbView.iData.getCroppedThumbImage( cSet );			
				if( thumb.getWidth(null) > thumb.getHeight(null) ){
					//Width greater than height
					thumb = thumb.getScaledInstance( 42, -1, java.awt.Image.SCALE_DEFAULT );
				}else{
					//Height is greater, so set width
					thumb = thumb.getScaledInstance( -1, 42, java.awt.Image.SCALE_DEFAULT );	
				}			
				display();
			}else{ System.err.println( "IData is null!" ); }
			setBorder( new SoftBevelBorder(BevelBorder.RAISED, Color.gray, Color.black) );
			ToolTipManager.sharedInstance().registerComponent(this);
			setUpMouseListener();
		}
		
		/**
		 * For custom photos, since they dont belong to a croptype but are based
		 * on specific crops.
		 * 
		 * 
		 * @param thumb
		 */
		public OrderThumb( ImageOrderThumbView view, BufferedImage thumb ){
			super();
			thumbView = view;
			cSet = null;
			imageSize = null;
			quantity = 0;
			this.thumb = null;
			sizeLabel = null;
			setBackground( getNormalColor( (cSet.getParent()) ) );
			
			if( thumb.getWidth(null) > thumb.getHeight(null) ){
				//Width is greater than Height, so set height
				this.thumb = thumb.getScaledInstance( 42, -1, java.awt.Image.SCALE_DEFAULT );
			}else{
				//Height is greater, so set width
				this.thumb = thumb.getScaledInstance( -1, 42, java.awt.Image.SCALE_DEFAULT );	
			}			
			display();			
			setUpMouseListener();
		}
				
		/**
		 * Lays out one column with the image in row 1 and the label in row 3, the fill rows around
		 * the image centring it. sizeLabel is created here, so setQuantity, setAsSelected and
		 * reDisplay need this to have run.
		 */
		public void display(){
			//Used to display the images			
			double[][] size = {
				{ TableLayout.FILL	}, 
				{ TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED }};
			
			setLayout( new TableLayout(size) );		
			BufferedImage thumb2 = ImageUtils.imageToBufferedImage(thumb);		
			
			// Sepia is checked first, so a crop set marked both ways shows sepia.
			if (cSet.isSepia()) thumb2 = ImageUtils.toSepia(thumb2);
			else if (cSet.isBlackAndWhite()) thumb2 = ImageUtils.toBlackAndWhite(thumb2);
			
			JLabel jl = new JLabel( new ImageIcon(thumb2) );
			jl.setBorder( BorderFactory.createLineBorder(Color.gray, 1) );
			add( jl, "0,1,c,c" );
			
			// The smaller font is chosen for long text: quantity 12 with "8x10" (4 characters)
			// gets size -3, while quantity 12 with "5x7" gets size -2.
			if( (quantity > 100) || (getImageSize().getDescription().length() >= 5) || (quantity > 10 && getImageSize().getDescription().length() >= 4))
				sizeLabel = new JLabel("<html><p align=center>" + "<font size=-3>" + "(" + quantity + ")-" + getImageSize().getDescription() + "</font></p></html>" );
			else 
				sizeLabel = new JLabel("<html><p align=center>" + "<font size=-2>" + "(" + quantity + ")-" + getImageSize().getDescription() + "</font></p></html>" );
			sizeLabel.setBackground(Color.white);
			sizeLabel.setHorizontalAlignment( JLabel.CENTER );
			sizeLabel.setVerticalAlignment( JLabel.CENTER );
			add( sizeLabel, "0,3,c,c" );
			
			invalidate();
			validate();

			thumb2.flush();
		}
		
		/**
		 * The selected state is read back from the background colour, then the children are
		 * cleared so display does not add a second image and label, and the state is reapplied to
		 * colour the new label.
		 */
		public void reDisplay(){
			boolean selected = false;
			if( getBackground().equals( getHighlightColor( (cSet.getParent()) ) ) ){
				selected = true;
			}		
			removeAll();
			display();
			setAsSelected( selected );
		}
		
		public void setQuantity( int quantity ){
			this.quantity = quantity;			
			
			// Same font rule as display, applied to the existing label's text.
			if( (quantity > 100) || (getImageSize().getDescription().length() >= 5) || (quantity > 10 && getImageSize().getDescription().length() >= 4))
				sizeLabel.setText("<html><p align=center>" + "<font size=-3>" + "(" + quantity + ")-" + getImageSize().getDescription() + "</font></p></html>" );
			else 
				sizeLabel.setText("<html><p align=center>" + "<font size=-2>" + "(" + quantity + ")-" + getImageSize().getDescription() + "</font></p></html>" );
		}
		
		/**
		 * Returns the sizing of the image.
		 */
		public ImageSize getImageSize(){ return imageSize; }
		
		/**
		 * Returns the Crop Type of an image.
		 */
		public CropSet getCSet(){ return cSet; }
		
		/**
		 * Returns the thumbnail
		 */
		public Image getThumb(){ return thumb; }
        public void setThumb( Image thumb ){ this.thumb = thumb; }
		
		
		/**
		 * Custom equals
		 */
		public boolean equals( Object o ){			
			// Two thumbs are equal when their crop sets are equal and their sizes print the same
			// text; quantity and image are ignored, and a thumb lacking a crop set or size never
			// equals anything.
			if( (o == null) || !(o instanceof OrderThumb) || 
				(((OrderThumb)o).getCSet() == null) || (((OrderThumb)o).getImageSize() == null) ){				
				return false;
			}else{
				if( !((OrderThumb)o).getCSet().equals( getCSet() ) || !((OrderThumb)o).getImageSize().toString().equals( getImageSize().toString()) ){
					return false;
				}else{
					return true;
				}
			}			
		}
		
				
		/**
		 * Sets the navigator to select one of the crop or custom photo
		 * sections.
		 * 
		 * 
		 * @param selected
		 *  
		 */
		public void setAsSelected( boolean selected ){			
			// Selected thumbs get the strong colour for their crop set's parent with white text,
			// unselected ones the light tint with black text.
			if( selected ){
			    setBackground( getHighlightColor( (cSet.getParent()) ) );
				sizeLabel.setForeground( Color.white );					
			}else{
			    setBackground( getNormalColor( (cSet.getParent())) );
				sizeLabel.setForeground( Color.black );
			}		
		}
		
		
		/**
		 * Makes this crop set current in the editor, selects this pair through the editor's thumb
		 * view (clearing other highlights), sets the order display's aspect ratio, redraws the
		 * image pane for black-and-white or sepia crops, then focuses the quantity field.
		 */
		public void onSelect(){
			OrderThumb ot = this;
						
			cSet = ot.getCSet();
			ot.setAsSelected( true );			
			thumbView.imageEditor.setCurrentCropSet( cSet );
			thumbView.imageEditor.getImageOrderThumbView().selectOrderThumb( ot.getCSet(), ot.getImageSize() );
			thumbView.imageEditor.getOrderDisplay().setAspectRatio( ot.getImageSize() );
						
			CropSet currentCropSet = thumbView.imageEditor.getCurrentCropSet();
			if((currentCropSet != null && currentCropSet.isBlackAndWhite()) ||
					(currentCropSet != null && currentCropSet.isSepia())){
				thumbView.imageEditor.getImagePane().update();
				thumbView.imageEditor.repaint();
			}
						
			focusOnTextField();
		}
		
		protected void focusOnTextField(){
			//giving text field focus			
			OrderThumb ot = this;
			ImageOrderQuickDisplay orderDisplay = thumbView.imageEditor.getOrderDisplay();		
			Component[] cs = orderDisplay.getComponents();
			boolean abort = false;
			Component c = null;
			// Finds the first label whose text equals this size's description and focuses and
			// scrolls to the text field it labels, which is assumed to be a JTextField.
			for (int x=0; x<cs.length && !abort; x++) {				
				c = cs[x];
				if (c instanceof JLabel){							
					if( ((JLabel)c).getText().equals( ot.getImageSize().getDescription() ) ){
						((JTextField)(((JLabel)c).getLabelFor())).requestFocusInWindow();
						orderDisplay.scrollRectToVisible(((JTextField)(((JLabel)c).getLabelFor())).getBounds());
						abort=true;		
					}
				}
			}
		}
				
       	public void setUpMouseListener(){
		addMouseListener( new MouseAdapter(){
            // The event source is the thumb this listener was added to.
            public void mousePressed(MouseEvent me) {
                //set crop to this, and selected image
                OrderThumb ot = (OrderThumb)me.getSource();
                ot.onSelect();		
            }
        });
		}       	
		
	
		public String getToolTipText(){ return getToolTipText(null); }
		public String getToolTipText( MouseEvent me ){ 
			String s = toString();
			// An empty string becomes null so Swing shows no tool tip; otherwise the text is the
			// crop set, then "(quantity)-" and the size description.
			if( s != null && !"".equals(s) ) return s;
			else return null;			
		}
	
		public String toString(){
			if( (cSet == null) || (getImageSize() == null) ){
				return "";
			}else{			
				return cSet.toString() + ": " + "(" + quantity + ")-" + getImageSize().getDescription();
			}
		}

		private Color getHighlightColor(int cropType){
		    Color toReturn = null;    
		    // Chooses by the crop set's parent value: 2, 3, 4 and 6 each have their own colour and
		    // any other value gets blue.
		    switch (cSet.getParent()) {
		        case 2 :
		            toReturn = new Color( 230, 0, 0 );
		            break;
		        case 3 :
		            toReturn = new Color( 200, 180, 130 );
		            break;
				case 6 :
					toReturn = new Color( 255, 145, 34 );
				    break;
		        case 4 :
		            toReturn = new Color( 0, 150 , 0 );
		            break;		    
		        default:
		            toReturn = Color.BLUE;
		            break;
		    }
		    return toReturn;
		}

		private Color getNormalColor(int cropType){
		    Color toReturn = null;    
		    // Light tints paired with the highlight colours for the same parent values, with white
		    // for any other value.
		    switch (cSet.getParent()) {
			case 2 :
			    toReturn = new Color(255, 230, 230);
			    break;
		        case 3 :
		            toReturn = new Color( 255, 255, 230 );
		            break;
			case 6 :
			    toReturn = new Color( 255, 205, 155 );
			    break;
		        case 4 :
		            toReturn = new Color( 230, 255 ,230 );
		            break;		    
		        default:
		            toReturn = Color.WHITE;
		            break;
		    }
		    return toReturn;
		}
	}
}
