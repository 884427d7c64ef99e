package com.torberel.client.album.flush;

import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;

import layout.TableLayout;

/**
 * <code>AlignmentVerifier</code> works on constraint based alignment of layers. The basic idea being there are certain ways that layers should be aligned
 * with each other (for example, side edges of two layers, area of the layers, sides of the borders of the layers)  and by doing certain checks on the layers
 * margins, this class can locate areas where it almost certainly well be best to correct them.
 */
public class AlignmentVerifier extends JPanel implements ActionListener {
	
	//CONSTANTS FOR USE AS LIMITS OR GENERAL SUPPORT
	
	private static final int ALIGN_X = 0;
	private static final int ALIGN_Y = 1;
	private static final int ALIGN_MAX_X = 2;
	private static final int ALIGN_MAX_Y = 3;
	private static final int ALIGN_X_WITH_MAX_X = 4;
	private static final int ALIGN_Y_WITH_MAX_Y = 5;
	private static final int NUM_ALIGN = 6;
	
	/**
	 * Each border type is its plain type plus NUM_ALIGN (ALIGN_X_BORDER = ALIGN_X + 6). buildAV
	 * pairs options by adding or subtracting NUM_ALIGN, and STR_ALIGN is indexed by these values,
	 * so both lists must keep this order.
	 */
	private static final int ALIGN_X_BORDER = 6;
	private static final int ALIGN_Y_BORDER = 7;
	private static final int ALIGN_MAX_X_BORDER = 8;
	private static final int ALIGN_MAX_Y_BORDER = 9;
	private static final int ALIGN_X_WITH_MAX_X_BORDER = 10;
	private static final int ALIGN_Y_WITH_MAX_Y_BORDER = 11;
	private static final int NUM_ALL_ALIGN = 12;
	
	/**
	 * Entry n must describe type n. %1 and %2 are replaced with the canvas list indices of layerX
	 * and layerY, the same numbers JNumberPanel draws on the layers.
	 */
	private static final String[] STR_ALIGN = {
		"Align the left side of layer %1 with the left side of layer %2.",
		"Align the top side of layer %1 with the top side of layer %2.",
		"Align the right side of layer %1 with the right side of layer %2.",
		"Align the bottom side of layer %1 with the bottom side of layer %2.",
		"Align the right side of layer %2 with the left side of layer %1.",
		"Align the top side of layer %1 with the bottom side of layer %2.",
		"Align the left most border of layer %1 with the left most border of layer %2.",
		"Align the top most border of layer %1 with the top most border of layer %2.",
		"Align the right most border of layer %1 with the right most border of layer %2.",
		"Align the bottom most border of layer %1 with the bottom most border of layer %2.",
		"Align the right most border of layer %2 with the left most border of layer %1.",
		"Align the top most border of layer %1 with the bottom most border of layer %2."
	};
	
	/**
	 * Both tolerances are in pixels at the current canvas size and are compared with a strict
	 * less-than, so a rounded gap of 4 pixels is reported and a gap of 5 is not.
	 */
	private static final double LAYER_TOLERANCE = 5;
	private static final double BORDER_TOLERANCE = 5;
	
	//DATA USED INTERNALLY
	
	//A HASH TABLE CONTAINING LAYERS AS KEYS AND THE AVVALUES (THE ORIGINAL RECTANGLE VALUE, STORED IN PERCENTAGES)
	private HashMap oldValues = null;
	private HashMap newValues = null;
	
	//THE CANVAS THAT CONTAINS THE LAYERS
	public DigitalCanvas canvas = null;
	
	//THE OLD GLASS PANE IS STORED SO THAT IT CAN BE RE-INTRODUCED AFTER THE NUMBER PANE IS DISPLAYED
	private Component oldGlass = null;

	//THE PROBLEM PANEL, CONTAINS SETS OF CHECKBOXES WITH ALL OF THE DIFFERENT OPTIONS IN IT
	private JPanel probPan = null;
	
	//A HASH TABLE CONTAINING BUTTON PAIRS AS VALUES WITH THEIR CHECK BOXES AS KEYS
	private HashMap bpHash = null;
	
	//AN ARRAY LIST OF THE NON-BORDER CHECK BOXES
	private ArrayList nbCheck = null;
	
	//AN ARRAY LIST OF THE BORDER CHECK BOXES
	private ArrayList bCheck = null;
	
	//RETURN VALUE, IF TRUE, KEEP CHANGES, IF FALSE, THROW AWAY CHANGES
	public boolean changes = true;
	
	//THE FRAME THAT HOLDS THIS OBJECT
	public JDialog dialog = null;

	//ALL ALIGNMENT NODES, ONE FOR EVERY SIDE OF EVERY LAYER
	private ArrayList graphs = null;
	
	public AlignmentVerifier(DigitalCanvas dc) {
		
		canvas = dc;
		oldValues = new HashMap();
		newValues = new HashMap();
		bpHash = new HashMap();
		graphs = new ArrayList();
		nbCheck = new ArrayList();
		bCheck=new ArrayList();

		ArrayList layers = dc.getLayers();
		
		// oldValues is filled once here, before any option can move a layer. getOriginalValue
		// reads it, so unlinking always restores these values.
		for(int x=0;x<layers.size();x++){
			//store values of layer
			oldValues.put((Layer)layers.get(x),new AVValues((Layer)layers.get(x)));
			
			//create a node for every side of the layer
			for(int y=0;y<AlignmentNode.SIDES;y++){
				// Eight nodes per layer, one per AlignmentNode side (0 to SIDES-1), so
				// optionSelected can find any side by layer and side number.
				graphs.add(new AlignmentNode((Layer)layers.get(x),y,this));
			}
			
		}

	}
	
	/**
	 * Compares every ordered pair of distinct layers. It reports sides whose rounded pixel
	 * positions are within tolerance but whose stored fractions are not exactly equal. Example on
	 * an 800 pixel wide canvas: x values of 0.100 and 0.104 round to 80 and 83, 3 is under 5 and
	 * the values differ, so ALIGN_X is reported. Equal values are never reported.
	 */
	public ArrayList locateProblems() {

		ArrayList problems = new ArrayList();
		Layer keyX = null;
		AVValues valueX = null;
		Layer keyY = null;
		AVValues valueY = null;

		double iX = -1;
		double iY = -1;
		double iMaxX = -1;
		double iMaxY = -1;
		double jX = -1;
		double jY = -1;
		double jMaxX = -1;
		double jMaxY = -1;
		
		Dimension dim = canvas.getSize();
		
		double val = -1;
		double nrVal = -1;
		float borderXW = -1;
		float borderXH = -1;
		float borderYW = -1;
		float borderYH = -1;

		//loop through all layers
		Iterator i = oldValues.keySet().iterator();
		// Both loops walk the HashMap key set, whose order is unspecified, so the order of the
		// problems and of the check boxes built from them does not follow the layer order.
		while (i.hasNext()) {
			keyX = (Layer) i.next();
			valueX = (AVValues) oldValues.get(keyX);

			//note the border size
			borderXW = borderXH = keyX.getBorderSize()*canvas.getTemplateDesigner().getZoomFactor();
			// This is the border width as a fraction of the canvas. A border of 4 at zoom 1 on an
			// 800 pixel width gives 0.005, and borderXW*dim.width/2 below turns it back into half
			// the border, 2 pixels.
			borderXW/=(float)dim.getWidth();
			borderXH/=(float)dim.getHeight();
			
			//note layer settings as ints in pixels
			iX = Math.round(dim.width * valueX.x);
			iY = Math.round(dim.height * valueX.y);
			// maxX and maxY hold the width and height from getLayerPercentages (see AVValues), so
			// the MAX checks compare those values.
			iMaxX = Math.round(dim.width * valueX.maxX);
			iMaxY = Math.round(dim.height * valueX.maxY);

			//loop through all layers
			Iterator j = oldValues.keySet().iterator();
			while (j.hasNext()) {
				keyY = (Layer) j.next();
				valueY = (AVValues) oldValues.get(keyY);
				
				//note the border size
				borderYW = borderYH = keyY.getBorderSize()*canvas.getTemplateDesigner().getZoomFactor();
				borderYW/=(float)dim.getWidth();
				borderYH/=(float)dim.getHeight();
				
				//	if the layers are referring to the same layer, skip the rest of the loop
				if (keyX.equals(keyY)) {
					continue;
				}

				//note layer settings as ints in pixels
				jX = Math.round(dim.width * valueY.x);
				jY = Math.round(dim.height * valueY.y);
				jMaxX = Math.round(dim.width * valueY.maxX);
				jMaxY = Math.round(dim.height * valueY.maxY);

				// check to see if the iX is close to the jX
				// (so that if there
				// was one over there, it would be nicely aligned with the one
				// over here)
				val = Math.abs(iX - jX);
				// The second test skips pairs that are already exactly equal, so only near misses
				// become options.
				if (val < LAYER_TOLERANCE && valueX.x != valueY.x) {
					problems.add(new LayerModOption(keyX, keyY, ALIGN_X));
				}

				// check to see if the iY is close to the jY
				// (so that if there
				// was one over there, it would be nicely aligned with the one
				// over here)
				val = Math.abs(iY - jY);
				if (val < LAYER_TOLERANCE && valueX.y != valueY.y) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_Y));
				}

				// check to see if the iMaxX is close to the jMaxX
				// (so that if
				// there was one over there, it would
				// be nicely aligned with the one over here)
				val = Math.abs(iMaxX - jMaxX);
				if (val < LAYER_TOLERANCE && valueX.maxX != valueY.maxX) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_MAX_X));
				}

				// check to see if the iMaxY is close to the jMaxY
				// (so that if
				// there was one over there, it would
				// be nicely aligned with the one over here)
				val = Math.abs(iMaxY - jMaxY);
				if (val < LAYER_TOLERANCE && valueX.maxY != valueY.maxY) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_MAX_Y));
				}

				// check to see if the iX is close to the jMaxX
				// (so that if
				// there was one over there, it would
				// be nicely aligned with the one over here)
				val = Math.abs(iX - jMaxX);
				if (val < LAYER_TOLERANCE && valueX.x != valueY.maxX) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_X_WITH_MAX_X));
				}

				// check to see if the iY is close to the jMaxY
				// (so that if
				// there was one over there, it would
				// be nicely aligned with the one over here)
				val = Math.abs(iY - jMaxY);
				if (val < LAYER_TOLERANCE && valueX.y != valueY.maxY) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_Y_WITH_MAX_Y));
				}

				//
				//checking the same criteria, but with the border edges
				//

				
				// check to see if the iX is close to the jX
				// (so that if there
				// was one over there, it would be nicely aligned with the one
				// over here)
				val = Math.abs(iX-borderXW*dim.width/2f - (jX-borderYW*dim.width/2f));
				// nrVal repeats the comparison on the unrounded fractions, so that border edges
				// which already coincide are not reported.
				nrVal = valueX.x-borderXW/2f - (valueY.x-borderYW/2f);
				if (val < BORDER_TOLERANCE && nrVal != 0) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_X_BORDER));
				}

				// check to see if the iY is close to the jY
				// (so that if there
				// was one over there, it would be nicely aligned with the one
				// over here)
				val = Math.abs(iY-borderXH*dim.height/2f - (jY-borderYH*dim.height/2f));
				nrVal = valueX.y-borderXH/2f - (valueY.y-borderYH/2f);
				if (val < BORDER_TOLERANCE && nrVal  != 0) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_Y_BORDER));
				}

				// check to see if the iMaxX is close to the jMaxX
				// (so that if
				// there was one over there, it would
				// be nicely aligned with the one over here)
				val = Math.abs(iMaxX+borderXW*dim.width/2f - (jMaxX+borderYW*dim.width/2f));
				nrVal = valueX.maxX+borderXW/2f - (valueY.maxX+borderYW/2f);
				if (val < BORDER_TOLERANCE && nrVal   != 0) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_MAX_X_BORDER));
				}

				// check to see if the iMaxY is close to the jMaxY
				// (so that if
				// there was one over there, it would
				// be nicely aligned with the one over here)
				val = Math.abs(iMaxY+borderXH*dim.height/2f - (jMaxY+borderYH*dim.height/2f));
				nrVal = valueX.maxY+borderXH/2f - (valueY.maxY+borderYH/2f);
				if (val < BORDER_TOLERANCE && nrVal  != 0) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_MAX_Y_BORDER));
				}

				// check to see if the iX is close to the jMaxX
				// (so that if
				// there was one over there, it would
				// be nicely aligned with the one over here)
				val = Math.abs(iX-borderXW*dim.width/2f - (jMaxX+borderYW*dim.width/2f));
				nrVal = valueX.x-borderXW/2f - (valueY.maxX+borderYW/2f);
				if (val < BORDER_TOLERANCE && nrVal  != 0) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_X_WITH_MAX_X_BORDER));
				}

				// check to see if the iY is close to the jMaxY
				// (so that if
				// there was one over there, it would
				// be nicely aligned with the one over here)
				val = Math.abs(iY-borderXH*dim.height/2f - (jMaxY+borderYH*dim.height/2f));
				nrVal = valueX.y-borderXH/2f - (valueY.maxY+borderYH/2f);
				if (val < BORDER_TOLERANCE && nrVal  != 0) {
					problems.add(new LayerModOption(keyX,keyY,ALIGN_Y_WITH_MAX_Y_BORDER));
				}

			}
					
		}
		
		//
		//SINCE THIS METHOD DOES A "CHEAP AND DIRTY" JOB OF FINDING ALIGNMENT PROBLEMS, IT ADDS DUPLICATES TO THE ARRAYLIST
		//LETS GET RID OF THEM NOW
		//
		
		ArrayList toReturn = new ArrayList();
		
		//for every problem, if it is not already in the new arraylist, add it
		for(int x=0;x<problems.size();x++){
			// contains uses LayerModOption.equals, which treats the mirrored option for the same
			// side of both layers (types 0-3 and 6-9) as equal. Each such pair is kept once, in
			// the direction first seen. Types 4, 5, 10 and 11 keep both directions because they
			// compare different sides.
			if(!toReturn.contains(problems.get(x))){
				toReturn.add(problems.get(x));
			}
		}
		
		return toReturn;
	}
	
	public void buildAV(ArrayList probs){
	
		// The numbers in these TableLayout sizes are pixels.
		double[][] size = { {5, TableLayout.FILL, TableLayout.PREFERRED, 5},
				{5, 25, 250,TableLayout.PREFERRED,300,TableLayout.PREFERRED, 5} };
		
		//set the panel's layout and grab the first chunk of text
		this.setLayout(new TableLayout(size));
		JLabel dir = new JLabel("<html><font size=5><b>Directions");
		this.add(dir, "1,1");
		
		String info = "<html>To align specific layers at your discretion, select the checkbox next to each <p>" + 
				"alignment option you wish to have activated. You may only select one of each set <p>" + 
				"of check boxes, with each set being separated by a line. The indented check <p>" + 
				"boxes indicate \"secondary\" options, while the non-indented check boxes <p>" + 
				"indicate the \"preferred\" options. The preferred option will always be to align <p>" + 
				"the borders of a layer. Note that while aligning the border edges of two layers <p>" + 
				"is usually preferable, aligning the actual edges of two layers will almost <p>" + 
				"always be more exact.<p>" +
				"<p>" + 
				"Clicking \"Select All\" will first check all preferred options. Clicking it a <p>" + 
				"second time will check all secondary options. Clicking it a third time will <p>" + 
				"first check all preferred options, and then will additionally check any unpaired <p>" + 
				"secondary options. A fourth click will return you to only preferred options <p>" + 
				"checked. Clicking \"Clear All\" will always clear any selected check boxes. <p>" +
				"<p>" + 
				"As you select alignment options, you will be able to see your composite update <p>" +
				"to conform to the options. When you are satisfied with the layers you have <p>" +
				"selected to align, select \"Apply changes and continue.\" If you no longer wish <p>" +
				"to align any layers, simply click \"Cancel changes and continue\" and any checked <p>" +
				"boxes will be deselected, returning the layers to their pre-alignment values.<p>" + 
				"<p>";
		JLabel infoLabel = new JLabel(info);
		this.add(new JScrollPane(infoLabel), "1,2,2,2");
		
		double[][] selSize = { {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,5},
				{5, TableLayout.PREFERRED, 5} };
		JPanel selPane = new JPanel();
		selPane.setLayout(new TableLayout(selSize));
		JButton selectAll = new JButton("Select All");
		selectAll.setActionCommand("selectAll");
		selectAll.addActionListener(this);
		selPane.add(selectAll,"1,1");
		JButton clearAll = new JButton("Clear All");
		clearAll.setActionCommand("clearAll");
		clearAll.addActionListener(this);
		selPane.add(clearAll,"3,1");

		this.add(selPane, "2,3");
		
		//now we are to the problem pane. Lets start with its layout.
		
		ArrayList numberedLayers = canvas.getLayers();
		this.probPan = new JPanel();
		// The table starts with two 5 pixel padding rows. Every row inserted below goes in before
		// the last one, so the bottom padding stays last.
		double[][] size2 = { {5, 20, TableLayout.FILL, 20},
				{5, 5} };
		TableLayout probPanLayout = new TableLayout(size2);
		this.probPan.setLayout(probPanLayout);
		
		JCheckBox jc = null;
		String str = "";
		
		//the hashmap containing the border options as keys with their non-border partners as values
		HashMap cbPairs = new HashMap();
		ArrayList border = new ArrayList();
		ArrayList nonBorder = new ArrayList();

		//sort the options into border and non-border ones, pairing them where possible
		for(int x=0;x<probs.size();x++){
			// A border option is paired with the plain option for the same layers and side (type
			// minus NUM_ALIGN), whichever of the two arrives first. A paired plain option is kept
			// only as the map value and not in nonBorder, so it is shown once, indented under its
			// border option.
			LayerModOption op = (LayerModOption)probs.get(x);
			if(op.type >=NUM_ALIGN){
				border.add(op);
				LayerModOption temp = new LayerModOption(op.layerX,op.layerY,op.type-NUM_ALIGN);
				if(nonBorder.contains(temp)){
					cbPairs.put(op,temp);
					nonBorder.remove(temp);
				}
			}else{
				LayerModOption temp = new LayerModOption(op.layerX,op.layerY,op.type+NUM_ALIGN);
				if(border.contains(temp)){
					cbPairs.put(temp,op);
				}else{
					nonBorder.add(op);
				}
			}
		}
		
		int loc = 0;
			
		for(int y=0;y<border.size();y++){
			
			//make a new pair of buttons
			ButtonPair bp = new ButtonPair();
			
			//add the border option
			loc++;
			final LayerModOption op = (LayerModOption)border.get(y);
			str = STR_ALIGN[op.type];
			str = str.replaceAll("%1",new StringBuffer(String.valueOf(numberedLayers.indexOf(op.layerX))).toString());
			str = str.replaceAll("%2",new StringBuffer(String.valueOf(numberedLayers.indexOf(op.layerY))).toString());
			
			jc = new JCheckBox(str);
			// The item event links or unlinks the two sides and moves the layers at once. Hovering
			// highlights both layer numbers on the glass pane.
			jc.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e) {
					optionSelected(op,e);
				}
			});
			jc.addMouseListener(new MouseAdapter(){
				public void mouseEntered(MouseEvent e){
					highLightLayerModOption(op,true);
				}
				public void mouseExited(MouseEvent e){
					highLightLayerModOption(op,false);
				}
			});
			probPanLayout.insertRow(loc, TableLayout.PREFERRED);
			this.probPan.add(jc, new StringBuffer("1,").append(loc).append(",2,").append(loc).toString());
			bCheck.add(jc);
						
			//check if has non-border partner
			if(cbPairs.containsKey(op)){
			
				//make a new pair
				bp.addFirst(jc);
				// Only paired boxes go into bpHash and a ButtonPair. When the user clicks, the
				// pair's action listener keeps at most one of the two checked.
				bpHash.put(jc, bp);

				//create the check box and place it so its indented
				loc++;
				final LayerModOption temp = (LayerModOption)cbPairs.get(op);
				str = STR_ALIGN[temp.type];
				str = str.replaceAll("%1",new StringBuffer(String.valueOf(numberedLayers.indexOf(temp.layerX))).toString());
				str = str.replaceAll("%2",new StringBuffer(String.valueOf(numberedLayers.indexOf(temp.layerY))).toString());
				
				jc = new JCheckBox(str);
				
				jc.addItemListener(new ItemListener(){
					public void itemStateChanged(ItemEvent e) {
						optionSelected(temp,e);
					}
				});
				jc.addMouseListener(new MouseAdapter(){
					public void mouseEntered(MouseEvent e){
						highLightLayerModOption(temp,true);
					}
					public void mouseExited(MouseEvent e){
						highLightLayerModOption(temp,false);
					}
				});
				probPanLayout.insertRow(loc, TableLayout.PREFERRED);
				// Column 2 alone indents the secondary option. Primary boxes and separators span
				// columns 1 to 2.
				this.probPan.add(jc, new StringBuffer("2,").append(loc).toString());
				
				bp.addSecond(jc);
				bpHash.put(jc, bp);
				nbCheck.add(jc);
				nonBorder.remove(temp);
			
			}
			
			//add line separator
			loc++;
			probPanLayout.insertRow(loc, TableLayout.PREFERRED);
			this.probPan.add(new JSeparator(), new StringBuffer("1,").append(loc).append(",2,").append(loc).toString());
	
		}

		//now all the non-borders that don't have a partner
		for(int y=0;y<nonBorder.size();y++){
			
			//add the non-border option
			loc++;
			final LayerModOption op = (LayerModOption)nonBorder.get(y);
			str = STR_ALIGN[op.type];
			str = str.replaceAll("%1",new StringBuffer(String.valueOf(numberedLayers.indexOf(op.layerX))).toString());
			str = str.replaceAll("%2",new StringBuffer(String.valueOf(numberedLayers.indexOf(op.layerY))).toString());
			
			jc = new JCheckBox(str);
			jc.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e) {
					optionSelected(op,e);
				}
			});
			jc.addMouseListener(new MouseAdapter(){
				public void mouseEntered(MouseEvent e){
					highLightLayerModOption(op,true);
				}
				public void mouseExited(MouseEvent e){
					highLightLayerModOption(op,false);
				}
			});
			probPanLayout.insertRow(loc, TableLayout.PREFERRED);
			this.probPan.add(jc, new StringBuffer("2,").append(loc).toString());
			nbCheck.add(jc);
			
			//add line separator
			loc++;
			probPanLayout.insertRow(loc, TableLayout.PREFERRED);
			this.probPan.add(new JSeparator(), new StringBuffer("1,").append(loc).append(",2,").append(loc).toString());

		}

		
		JScrollPane jsp = new JScrollPane(this.probPan);
		jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.setBorder(BorderFactory.createLoweredBevelBorder());
		this.add(jsp,"1,4,2,4");

		//build button panel
		double[][] finSize = { {TableLayout.FILL, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL},
				{5, TableLayout.PREFERRED, 5} };
		JPanel finPane = new JPanel();
		finPane.setLayout(new TableLayout(finSize));
		JButton apply = new JButton("Apply changes and continue");
		JButton cancel = new JButton("Cancel changes and continue");
		apply.setActionCommand("continue");
		apply.addActionListener(this);
		finPane.add(apply,"1,1");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		finPane.add(cancel,"3,1");
		this.add(finPane, "1,5,2,5,c,c");

		
		// This installs the number pane as the frame's glass pane. resetGlass must be called
		// afterwards to put the saved pane back.
		this.drawNumbersOnCanvas();
	
	}
	
	/**
	 * The displaced glass pane is kept in oldGlass so that resetGlass can restore it.
	 */
	private void drawNumbersOnCanvas(){
		canvas.getTemplateDesigner().setZoom(1);
		ArrayList layers = canvas.getLayers();
		JNumberPanel numPane = new JNumberPanel(layers);
		oldGlass = canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().getGlassPane();
		oldGlass.setVisible(true);
		numPane.setVisible(true);
		canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().setGlassPane(numPane);
		canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().invalidate();
		canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().validate();
		canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().repaint();
	}
	
	public void resetGlass(){
		if(oldGlass!=null){
			// The cast holds only while the pane installed by drawNumbersOnCanvas is still the
			// glass pane. oldGlass is non-null only after that call.
			JNumberPanel numPane = (JNumberPanel)canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().getGlassPane();
			oldGlass.setVisible(false);
			numPane.setVisible(false);
			canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().setGlassPane(oldGlass);
			canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().invalidate();
			canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().validate();
			canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().repaint();
		}
	}
	
	public void highLightLayerModOption(LayerModOption op,boolean hl){
		// This does nothing once the number pane has been replaced, so hovering after resetGlass
		// has no effect.
		Component jc = canvas.getTemplateDesigner().getFullScreenDesigner().getFrame().getGlassPane();
		if(jc instanceof JNumberPanel){
			((JNumberPanel)jc).selectLayer(op.layerX, hl);
			((JNumberPanel)jc).selectLayer(op.layerY, hl);
			jc.repaint();
		}
	}
	
	//variable for determining what selectall currently does
	//0 = Select all preffered alignment corrections
	//1 = Select non-preffered alignment corrections
	//2 = Select both preffered and non-preffered alignment corrections
	//SHOULD PROBABLY BE UPDATED BY CLICKING INDIVIDUAL BOXES
	private int selAll=0;
	
	/**
	 * Handles all action events. 
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getActionCommand().startsWith("selectAll")){
			if(selAll==0){
				JCheckBox cb = null;
				ButtonPair bp = null;
				// setSelected fires item events but no action event, so ButtonPair does not react
				// here. Everything is cleared first so that each option's edge is removed before
				// the chosen ones are added again.
				for(int x =0;x<probPan.countComponents();x++){
					if(probPan.getComponent(x) instanceof JCheckBox){
						((JCheckBox)probPan.getComponent(x)).setSelected(false);
					}
				}
				for(int x = probPan.countComponents()-1;x>=0;x--){
					if(probPan.getComponent(x) instanceof JCheckBox){
						cb = (JCheckBox)probPan.getComponent(x);
						if(bCheck.contains(cb)){
							cb.setSelected(true);
						}else{
							cb.setSelected(false);
						}
					}
				}
				this.selAll++;
				return;
			}else if(selAll==1){
				JCheckBox cb = null;
				ButtonPair bp = null;
				//deselect all components
				for(int x =0;x<probPan.countComponents();x++){
					if(probPan.getComponent(x) instanceof JCheckBox){
						((JCheckBox)probPan.getComponent(x)).setSelected(false);
					}
				}
				//select only the non-border options
				for(int x = probPan.countComponents()-1;x>=0;x--){
					if(probPan.getComponent(x) instanceof JCheckBox){
						cb = (JCheckBox)probPan.getComponent(x);
						if(nbCheck.contains(cb)){
							cb.setSelected(true);
						}else{
							cb.setSelected(false);
						}
					}
				}
				this.selAll++;
				return;
			}else if(selAll==2){
				JCheckBox cb = null;
				ButtonPair bp = null;
				//deselect all components
				for(int x =0;x<probPan.countComponents();x++){
					if(probPan.getComponent(x) instanceof JCheckBox){
						((JCheckBox)probPan.getComponent(x)).setSelected(false);
					}
				}
				//now select all the options, but pair them up
				for(int x = probPan.countComponents()-1;x>=0;x--){
					// Each pair is resolved here by hand. Walking backwards reaches the indented
					// box before its border box, so the border option is the one left checked.
					if(probPan.getComponent(x) instanceof JCheckBox){
						cb = (JCheckBox)probPan.getComponent(x);
						cb.setSelected(true);
						//check if this value comes in pairs
						if(bpHash.containsKey(cb)){
							bp = (ButtonPair)bpHash.get(cb);
							// Both boxes are unchecked before one is checked again, so the other
							// box's edge is removed before this one's is added.
							if(bp.get(1).equals(cb)){
								bp.get(1).setSelected(false);
								bp.get(2).setSelected(false);
								bp.get(1).setSelected(true);
							}else{
								bp.get(2).setSelected(false);
								bp.get(1).setSelected(false);
								bp.get(2).setSelected(true);
							}
						}
					}
				}
				// After the third step the cycle starts again with the preferred options.
				selAll=0;
				return;
			}
		}else if(e.getActionCommand().equals("clearAll")){
			for(int x =0;x<probPan.countComponents();x++){
				if(probPan.getComponent(x) instanceof JCheckBox){
					((JCheckBox)probPan.getComponent(x)).setSelected(false);
				}
			}
			return;
		}else if(e.getActionCommand().equals("continue")){
			changes=true;
			// Disposing the modal dialog returns control to setVisible in spawnAlignmentVerifier,
			// which then reads changes.
			dialog.dispose();
		}else if(e.getActionCommand().equals("cancel")){
			changes=false;
			dialog.dispose();
		}
	}
	
	/**
	 * Finds the edge specified by the type of <code>op</code> and adds or removes it based on the selection state.
	 * @param op the selected LayerModOption
	 * @param e the item event of its check box
	 */
	protected void optionSelected(LayerModOption op,ItemEvent e){
		
		//
		//These AlignmentNodes can be temp because they won't actually spread(isn't propogated through values or ensure VALID state)
		//
		Layer lOne = op.layerX;
		Layer lTwo = op.layerY;
		AlignmentNode anOne=null;
		AlignmentNode anTwo=null;
		int typeOne=0;
		int typeTwo=0;
		
		if(e.getStateChange()==ItemEvent.SELECTED){
			// Each border case adds 4 and falls through into its plain case. This works because an
			// AlignmentNode border side is its plain side plus 4: ALIGN_MAX_X_BORDER gives 4 +
			// MAX_X = 6, which is MAX_X_B. The nodes built here are only search keys. indexOf
			// matches on layer and side and returns the shared node from graphs.
			switch(op.type){
				case ALIGN_X_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_X:
					typeOne+=AlignmentNode.X;
					typeTwo+=AlignmentNode.X;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.addEdge(anTwo);
					break;
				case ALIGN_Y_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_Y:
					typeOne+=AlignmentNode.Y;
					typeTwo+=AlignmentNode.Y;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.addEdge(anTwo);
					break;
				case ALIGN_MAX_X_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_MAX_X:
					typeOne+=AlignmentNode.MAX_X;
					typeTwo+=AlignmentNode.MAX_X;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.addEdge(anTwo);
					break;
				case ALIGN_MAX_Y_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_MAX_Y:
					typeOne+=AlignmentNode.MAX_Y;
					typeTwo+=AlignmentNode.MAX_Y;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.addEdge(anTwo);
					break;
				case ALIGN_X_WITH_MAX_X_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_X_WITH_MAX_X:
					typeOne+=AlignmentNode.X;
					// The first layer's left or top side is linked to the second layer's MAX side.
					typeTwo+=AlignmentNode.MAX_X;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.addEdge(anTwo);
					break;
				case ALIGN_Y_WITH_MAX_Y_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_Y_WITH_MAX_Y:
					typeOne+=AlignmentNode.Y;
					typeTwo+=AlignmentNode.MAX_Y;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.addEdge(anTwo);
					break;
			}
		}else{
			// Same side mapping as above, but the edge is removed, which may reset one or both
			// groups to their original values.
			switch(op.type){
				case ALIGN_X_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_X:
					typeOne+=AlignmentNode.X;
					typeTwo+=AlignmentNode.X;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.removeEdge(anTwo);
					break;
				case ALIGN_Y_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_Y:
					typeOne+=AlignmentNode.Y;
					typeTwo+=AlignmentNode.Y;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.removeEdge(anTwo);
					break;
				case ALIGN_MAX_X_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_MAX_X:
					typeOne+=AlignmentNode.MAX_X;
					typeTwo+=AlignmentNode.MAX_X;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.removeEdge(anTwo);
					break;
				case ALIGN_MAX_Y_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_MAX_Y:
					typeOne+=AlignmentNode.MAX_Y;
					typeTwo+=AlignmentNode.MAX_Y;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.removeEdge(anTwo);
					break;
				case ALIGN_X_WITH_MAX_X_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_X_WITH_MAX_X:
					typeOne+=AlignmentNode.X;
					typeTwo+=AlignmentNode.MAX_X;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.removeEdge(anTwo);
					break;
				case ALIGN_Y_WITH_MAX_Y_BORDER:
					typeOne+=AlignmentNode.NB_SIDES;
					typeTwo+=AlignmentNode.NB_SIDES;
				case ALIGN_Y_WITH_MAX_Y:
					typeOne+=AlignmentNode.Y;
					typeTwo+=AlignmentNode.MAX_Y;
					anOne = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lOne,typeOne,this)));
					anTwo = (AlignmentNode)graphs.get(graphs.indexOf(new AlignmentNode(lTwo,typeTwo,this)));
					anOne.removeEdge(anTwo);
					break;
			}
		}
		// setValue has changed the layers' percentages, so the canvas is redrawn.
		canvas.repaint();
	}
	
	public void setDialog(JDialog dialog){
		this.dialog=dialog;
	}

	/**
	 * Deselects every alignment option, returning the layers to their original values.
	 */
	public void revertChanges(){
		// Each unchecked box fires an item event that removes its edge. Once all boxes are clear,
		// every layer is back at its stored original values.
		for(int x=0;x<probPan.countComponents();x++){
			if(probPan.getComponent(x) instanceof JCheckBox){
				((JCheckBox)probPan.getComponent(x)).setSelected(false);
			}
		}
	}
	
	/**
	 * Selects every alignment option, choosing one option of each button pair.
	 */
	public void fixAll(){
		
		// Same as the third Select All step: every option is checked, and of each pair only the
		// border option stays checked. This needs the boxes created by buildAV.
		JCheckBox cb = null;
		ButtonPair bp = null;
		//deselect all components
		for(int x =0;x<probPan.countComponents();x++){
			if(probPan.getComponent(x) instanceof JCheckBox){
				((JCheckBox)probPan.getComponent(x)).setSelected(false);
			}
		}
		//now select all the options, but pair them up
		for(int x = probPan.countComponents()-1;x>=0;x--){
			if(probPan.getComponent(x) instanceof JCheckBox){
				cb = (JCheckBox)probPan.getComponent(x);
				cb.setSelected(true);
				//check if this value comes in pairs
				if(bpHash.containsKey(cb)){
					bp = (ButtonPair)bpHash.get(cb);
					if(bp.get(1).equals(cb)){
						bp.get(1).setSelected(false);
						bp.get(2).setSelected(false);
						bp.get(1).setSelected(true);
					}else{
						bp.get(2).setSelected(false);
						bp.get(1).setSelected(false);
						bp.get(2).setSelected(true);
					}
				}
			}
		}
		
	}
	
	public AVValues getOldValues(Layer l) {
		return (AVValues)oldValues.get(l);
	}
	
	//
	//STATIC METHODE FOR OFFERING THE USER THE OPTION TO FIX THE PROBLEMS (IF ANY)
	//
	
	public static void spawnAlignmentVerifier(DigitalCanvas dc){
		//create an AlignmentVerifier
		AlignmentVerifier av = new AlignmentVerifier(dc);
		// Nothing is shown and no preference is written when no problems are found.
		ArrayList probs = av.locateProblems();
		
		if(probs.size()>0){
			
			String msg ="<html>Some of your composite's layers are mis-aligned<p>" +
					"with each other. How would you like to fix them?<p>" +
					"<table><tr><td><b>Don't Fix</b></td><td> - </td><td>This will continue without fixing</td></tr>" +
					"<tr> <p></tr><tr><td><b>Fix All</b></td><td> - </td><td>This will automatically fix everything for you.</td></tr><td> <p></tr>" +
					"<tr><td><b>Manually Fix</b></td><td> - </td><td>This will show you a screen where you can </td></td><tr>" +
					"<td></td><td></td><td>see what changes will be made.</td></tr></table>" +
					"<html>";

			String[] opts = {"Fix All", "Manually Fix", "Don't Fix"};
			// ans[0] is the chosen index into opts: 0 is Fix All, 1 is Manually Fix, and anything
			// else leaves the layers as they are. ans[1] is the check box state, stored negated as
			// EnableAlignmentVerification whatever answer was given.
			Object[] ans = SwingUtils.showMessageWithCheckBox(dc.getTemplateDesigner().getFullScreenDesigner().getFrame(), msg,
					"Fix alignment problems?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null,opts, 
					opts[0], "Don't show this message again.");
			
			if(((Integer)ans[0]).intValue()==0){
			
				// buildAV is still needed for Fix All because fixAll works through the check
				// boxes. The number pane it installs is removed straight away.
				av.buildAV(probs);
				av.resetGlass();
				//add every layer to fix
				av.fixAll();

			}else if(((Integer)ans[0]).intValue()==1){

				JDialog jf = new JDialog(dc.getTemplateDesigner().getFullScreenDesigner().getFrame(),"Select Layers to Align",true);
				
				av.setDialog(jf);
				av.buildAV(probs);
				jf.getContentPane().add(av);
				jf.pack();
				jf.setResizable(false);
				// The dialog is modal, so this call blocks until Apply or Cancel disposes it.
				jf.setVisible(true);
				av.resetGlass();
				if(!av.changes){
					// Unchecking every box removes all edges, which puts each layer back to the
					// values stored in oldValues.
					av.revertChanges();
				}

			}

			//write the option to the preferences file
			dc.getTemplateDesigner().getPreferences().setPreference("SavePrefs", "EnableAlignmentVerification", new Boolean(!((Boolean)ans[1]).booleanValue()));

		}
	
	}
	
	//
	//NODES USED TO CHECK FOR CYCLES ARE AT THE BUTTOM OF CLASS FOR EASE OF MAKING A STATIC CLASS
	//
	
	public static class AVValues{
		
		/**
		 * The x value (point)
		 */
		public double x = 0;
		
		/**
		 * The y value (point)
		 */
		public double y = 0;
		
		/**
		 * The max x value (width)
		 */
		public double maxX = 0;
		
		/**
		 * The max y value (height)
		 */
		public double maxY = 0;
	
		/**
		 * Initializes all public instance variables.
		 */
		public AVValues(Layer l){
			
			// Snapshot of the layer's percentage rectangle at construction. maxX and maxY are its
			// width and height, not its right and bottom coordinates.
			Rectangle2D rect = l.getLayerPercentages();
			//store layer values
			x=rect.getX();
			y=rect.getY();
			maxX=rect.getWidth();
			maxY=rect.getHeight();
			
		}
		
	}

	public static class LayerModOption{
	
		//LAYER VARIABLES, POSSIBLY USED FOR ALIGNMENT OR RESIZING
		public Layer layerX = null;
		public Layer layerY = null;
		
		//INT VARIABLE, POSSIBLY USED FOR TYPE OF ALIGNMENT OR RESIZE
		public int type = -1;
	
		public LayerModOption(Layer x, Layer y, int type){
			layerX = x;
			layerY = y;
			this.type = type;
		}
		
		public String toString(){
			return new StringBuffer().append(type).toString();
		}
		
		/**
		 * Overrides <code>Object.equals()</code> in this customer class.
		 * @param o The Object to compare against this object to.
		 */
		public boolean equals(Object o){
			boolean toReturn = true;
			
			if(!(o instanceof LayerModOption)){
				return false;
			}
			
			LayerModOption lmo = (LayerModOption)o;
			
			// This starts as a strict match on type and both layers.
			if(!(type==lmo.type)){
				toReturn = false;
			}
			
			if(!layerX.equals(lmo.layerX)){
				toReturn = false;
			}
			
			if(!layerY.equals(lmo.layerY)){
				toReturn = false;
			}
			
			// For types that compare the same side of both layers (0-3 and 6-9), the swapped pair
			// B,A also equals A,B. For types 4, 5, 10 and 11 the order matters because each layer
			// contributes a different side.
			if(type>=0&&type<=3||(type>=6&&type<=9)){
				if((type==lmo.type)){
					if(layerX.equals(lmo.layerY)){
						if(layerY.equals(lmo.layerX)){
							toReturn = true;
						}
					}
				}
			}
			
			return toReturn;
		}
		
	}
	
	//simple class for filing away the button pairs
	public static class ButtonPair implements ActionListener{
	
		private JToggleButton butOne = null;
		private JToggleButton butTwo = null;
		
		public void addFirst(JToggleButton butOne){
			this.butOne = butOne;
		}
		
		public void addSecond(JToggleButton butTwo){
			this.butTwo = butTwo;
			// Listeners are registered only once both buttons are set, so a pair with only
			// addFirst called does nothing.
			this.butOne.addActionListener(this);
			this.butTwo.addActionListener(this);
		}
		
		/**
		 * Returns the button specified by the parameter. Behavior is undefined when 
		 * other numbers besides 1 and 2 are input.
		 * @param but The button to be returned (either a 1 or 2)
		 */
		public JToggleButton get(int but){
			if(but == 1){
				return butOne;
			}else if(but == 2){
				return butTwo;
			}
			//return null for undefined behavior
			return null;
		}
		
		/**
		 * Selects or deselects one button depending on whether or not the other is selected.
		 */
		public void actionPerformed(ActionEvent e){
			JToggleButton jtb = (JToggleButton)e.getSource();
			// Clicking a checked box to uncheck it changes nothing here, so both boxes of a pair
			// may end up unchecked. Unchecking both before rechecking the clicked one removes the
			// partner's edge.
			if(jtb.isSelected()){
				if(jtb==butOne){
					this.butOne.setSelected(false);
					this.butTwo.setSelected(false);
					this.butOne.setSelected(true);
				}else{
					this.butTwo.setSelected(false);
					this.butOne.setSelected(false);
					this.butTwo.setSelected(true);
				}
			}
		}
		
	}

	/**
	 * Provides a customer glass pane for drawing numbers over the layers.
	 */
	public static class JNumberPanel extends JComponent{
	
		ArrayList layers = null;
		ArrayList selectedLayers = null;
		
		public JNumberPanel(ArrayList layers){
			this.layers=layers;
			this.selectedLayers=new ArrayList();
		}
		
		/**
		 * Selects the number drawn on the specified layer by making it green (as opposed to black) if <code>select</code> is true, resets
		 * it back to black if it is false.
		 * @param l The layer to select
		 */
		public void selectLayer(Layer l,boolean select){
			if(select){
				selectedLayers.add(l);
			}else{
				selectedLayers.remove(l);
			}
		}
		
		/**
		 * Paints the layer numbers. Overrides Swing implementation.
		 */
		public void paintComponent(Graphics g){
			Graphics2D g2 = (Graphics2D)g;
			int posX = 0;
			int posY = 0;
			for(int x=0;x<layers.size();x++){
				//get the layer's location, and location of the canvas
				posX =(int)((Layer)layers.get(x)).getBounds().getX();
				posY =(int)((Layer)layers.get(x)).getBounds().getY();
				// Layer bounds are in canvas coordinates. Adding the canvas's screen position and
				// subtracting the frame's converts them to the frame coordinates the glass pane
				// draws in. getLocationOnScreen requires both to be showing.
				posX+=(int)((Layer)layers.get(x)).getCanvas().getLocationOnScreen().getX()-(int)((Layer)layers.get(x)).getCanvas().getTemplateDesigner().getFullScreenDesigner().getFrame().getLocationOnScreen().getX();
				posY+=(int)((Layer)layers.get(x)).getCanvas().getLocationOnScreen().getY()-(int)((Layer)layers.get(x)).getCanvas().getTemplateDesigner().getFullScreenDesigner().getFrame().getLocationOnScreen().getY();
				if(SystemPreferences.isMac){
					posY-=18;
					posX+=2;
				}

				//draw all of the rendering hints
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

				// Selected layers get a 2 pixel green ring (44 wide), others a 1 pixel black ring
				// (42 wide), around a 40 pixel white disc.
				if(selectedLayers.contains((Layer)layers.get(x))){
					//paint a green oval
					g2.setColor(Color.GREEN);
					g2.fillOval(posX-2, posY-2, 44, 44);
				}else{
					//paint a black circle
					g2.setColor(Color.BLACK);
					g2.fillOval(posX-1, posY-1, 42, 42);
				}
				
				//paint a white circle
				g.setColor(Color.WHITE);
				g2.fillOval(posX, posY, 40, 40);
				
				//write a black number, 0,1,2,3 etc.
				g2.setColor(Color.BLACK);
				g2.setFont(new Font("paint",Font.BOLD,20));
				// The number is the layer's index in the list, the same number used in the option
				// labels.
				g2.drawString(new StringBuffer(String.valueOf(x)).toString(), posX+15, posY+28);
			}
		}
	}

	/**
	 * Provides a customer node used to generate or check cycles in graphs.
	 */
	public static class AlignmentNode{
	
		/**
		 * Sides 0-3 are the layer's own edges and 4-7 the outer edges of its border. Each border
		 * side is its plain side plus NB_SIDES, which optionSelected relies on.
		 */
		public static final int X = 0;
		public static final int Y = 1;
		public static final int MAX_X = 2;
		public static final int MAX_Y = 3;
		public static final int NB_SIDES = 4;
		public static final int X_B = 4;
		public static final int Y_B = 5;
		public static final int MAX_X_B = 6;
		public static final int MAX_Y_B = 7;
		public static final int SIDES = 8;
		
		//LAYERS WITH LINKS
		public Layer layer = null;
	
		//WHICH SIDE IS LINKED WITH THE NEXT LAYER
		public int side = -1;
		
		//LINKS TO OTHER NODES (EVERY EDGE IS STORED IN BOTH NODES)
		public LinkedList edges = null;
		
		private AlignmentVerifier av = null;
		
		/**
		 * Constructor, sets layer and side to specified parameters.
		 * @param layer The specified layer
		 * @param side The specified side1
		 * @param av the specified Alignment Verifier
		 */
		public AlignmentNode(Layer layer,int side,AlignmentVerifier av){
			this.layer = layer;
			this.side = side;
			this.av = av;
			edges = new LinkedList();
		}
		
		/**
		 * Adds a new edge between this node and the next node.
		 * @param node The next node
		 */
		public void addEdge(AlignmentNode node){
			
			//first check whether the two nodes are already connected
			boolean path = findPath(this,node);
			
			//now add the edge
			this.edges.add(node);
			// Edges are stored in both nodes. The path check above runs before this edge exists.
			// If the two sides were already joined, their values already match and nothing moves.
			// Otherwise the merged group takes the original value of the node whose layer comes
			// first in the canvas list: linking layer 2's left side to layer 0's sets both to
			// layer 0's stored x.
			node.edges.add(this);
			
			//if there is no path from this to node, the values have to propogate
			if(!path){
				
				//find the node with the lowest layer value
				AlignmentNode lowest = getLowestLayer(this);
				propagateValue(lowest.getOriginalValue(),lowest);
				
			}

		}
		
		/**
		 * Removes an existing edge between this node and the next node.
		 * @param node The next node
		 */
		public void removeEdge(AlignmentNode node){
			//now remove the edge
			this.edges.remove(node);
			// If the two nodes are still joined another way after removal, nothing moves.
			// Otherwise each of the two separate groups is reset to the original value of its own
			// lowest-indexed layer, so a lone node returns to its stored value.
			node.edges.remove(this);
			
			//find a path from this to node
			boolean path = findPath(this,node);
			
			//if there is no path from this to node, the values have to propogate
			if(!path){
				
				//find the node with the lowest layer value
				AlignmentNode lowest = getLowestLayer(this);
				propagateValue(lowest.getOriginalValue(),lowest);
				
				//find the node with the lowest layer value
				lowest = getLowestLayer(node);
				propagateValue(lowest.getOriginalValue(),lowest);

			}
			
		}
		
		/**
		 * Sets this particular side of this layer to the specified value.
		 * @param val The new value
		 */
		public void setValue(double val){
			
			Dimension dim = layer.getCanvas().getSize();
			double borderSizePerctW=0;
			double borderSizePerctH=0;
			borderSizePerctW=borderSizePerctH=layer.getBorderSize()*layer.getCanvas().getTemplateDesigner().getZoomFactor();
			borderSizePerctW = layer.getCanvas().getPixelStrokeSize((float)borderSizePerctW)/dim.getWidth();
			borderSizePerctH = layer.getCanvas().getPixelStrokeSize((float)borderSizePerctH)/dim.getHeight();
			
			//most times we will be altering all values, but sometimes we will be altering a border
			AVValues avv = new AVValues(layer);
			// Border sides take the outer border edge and convert it back to the layer edge. With
			// a border fraction of 0.01, an X_B value of 0.095 sets x to 0.100, and a MAX_X_B
			// value of 0.505 sets the width to 0.500. Only the one side changes; the rest are read
			// fresh from the layer.
			if(side==X){
				layer.setLayerPercentages(new Rectangle2D.Double(val,avv.y,avv.maxX,avv.maxY));
			}else if(side==Y){
				layer.setLayerPercentages(new Rectangle2D.Double(avv.x,val,avv.maxX,avv.maxY));
			}else if(side==MAX_X){
				layer.setLayerPercentages(new Rectangle2D.Double(avv.x,avv.y,val,avv.maxY));
			}else if(side==MAX_Y){
				layer.setLayerPercentages(new Rectangle2D.Double(avv.x,avv.y,avv.maxX,val));
			}else if(side==X_B){
				val+=borderSizePerctW/2;
				layer.setLayerPercentages(new Rectangle2D.Double(val,avv.y,avv.maxX,avv.maxY));
			}else if(side==Y_B){
				val+=borderSizePerctH/2;
				layer.setLayerPercentages(new Rectangle2D.Double(avv.x,val,avv.maxX,avv.maxY));
			}else if(side==MAX_X_B){
				val-=borderSizePerctW/2;
				layer.setLayerPercentages(new Rectangle2D.Double(avv.x,avv.y,val,avv.maxY));
			}else if(side==MAX_Y_B){
				val-=borderSizePerctH/2;
				layer.setLayerPercentages(new Rectangle2D.Double(avv.x,avv.y,avv.maxX,val));
			}
	
		}
		
		/**
		 * Returns the new value of this particular side of this layer.
		 * @return The new value of this particular side of this layer.
		 */
		public double getValue(){
			
			//Note that "setting" doesnt actually alter the new values, rather it alters the values of the layers themselves
			
			Dimension dim = layer.getCanvas().getSize();
			double toReturn = 0;
			double borderSizePerctW = 0;
			double borderSizePerctH = 0;
			borderSizePerctW=borderSizePerctH=layer.getBorderSize()*layer.getCanvas().getTemplateDesigner().getZoomFactor();
			borderSizePerctW/=dim.width;
			borderSizePerctH/=dim.height;
			Rectangle2D rect = layer.getLayerPercentages();
			
			// This reads the layer's current rectangle. Border sides invert setValue, with the
			// border scaled only by zoom and canvas size.
			if(side==X){
				toReturn=rect.getX();
			}else if(side==Y){
				toReturn=rect.getY();
			}else if(side==MAX_X){
				toReturn=rect.getWidth();
			}else if(side==MAX_Y){
				toReturn=rect.getHeight();
			}else if(side==X_B){
				toReturn=rect.getX()-borderSizePerctW/2;;
			}else if(side==Y_B){
				toReturn=rect.getY()-borderSizePerctH/2;
			}else if(side==MAX_X_B){
				toReturn=rect.getWidth()+borderSizePerctW/2;;
			}else if(side==MAX_Y_B){
				toReturn=rect.getHeight()+borderSizePerctH/2;
			}
			
			return toReturn;
		}
		
		/**
		 * Returns the original value of this particular side of this layer.
		 * @return The original value of this particular side of this layer.
		 */
		public double getOriginalValue(){
			
			Dimension dim = layer.getCanvas().getSize();
			double toReturn = 0;
			double borderSizePerctW = 0;
			double borderSizePerctH = 0;
			borderSizePerctW=borderSizePerctH=layer.getBorderSize()*layer.getCanvas().getTemplateDesigner().getZoomFactor();
			borderSizePerctW = layer.getCanvas().getPixelStrokeSize((float)borderSizePerctW)/dim.getWidth();
			borderSizePerctH = layer.getCanvas().getPixelStrokeSize((float)borderSizePerctH)/dim.getHeight();
			
			//the original values are the ones stored when the verifier was created
			AVValues avv = av.getOldValues(layer);
			// This reads the snapshot taken by the AlignmentVerifier constructor, not the layer's
			// current rectangle, so the result does not change however often the layer has been
			// moved.
			if(side==X){
				toReturn=avv.x;
			}else if(side==Y){
				toReturn=avv.y;
			}else if(side==MAX_X){
				toReturn=avv.maxX;
			}else if(side==MAX_Y){
				toReturn=avv.maxY;
			}else if(side==X_B){
				toReturn=avv.x-borderSizePerctW/2;;
			}else if(side==Y_B){
				toReturn=avv.y-borderSizePerctH/2;
			}else if(side==MAX_X_B){
				toReturn=avv.maxX+borderSizePerctW/2;;
			}else if(side==MAX_Y_B){
				toReturn=avv.maxY+borderSizePerctH/2;
			}
			
			return toReturn;
		}
		
		/**
		 * Determines equality of two <code>AlignmentNodes</code>.
		 */
		public boolean equals(Object o){
			// Nodes are equal by layer and side alone, ignoring edges. This lets a freshly built
			// node find the shared one in graphs and lets visited lists match.
			if(!(o instanceof AlignmentNode)){
				return false;
			}
			AlignmentNode oan = (AlignmentNode)o;
			if(layer.equals(oan.layer)){
				if(side==oan.side){
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Sets all the layers sides of <code>start</code> and all layers connected to this specific
		 * side (recursively) to the specified value.
		 * @param val the specified value
		 * @param start The node that the value is to start with
		 */
		public static void propagateValue(double val,AlignmentNode start){
			propagateValue(val,start,new ArrayList());
		}
		
		/**
		 * Helper methode for <code>public static void propagateValue(double val,AlignmentNode start)</code>.
		 * @param val the specified value
		 * @param start The node that the value is to start with
		 * @param visited The ArrayList of visted nodes
		 */
		public static void propagateValue(double val,AlignmentNode start,ArrayList visited){
			// Depth-first walk. visited stops cycles, and every node in the connected group,
			// including start, gets the same value.
			visited.add(start);
			start.setValue(val);
			for(int x=0;x<start.edges.size();x++){
				if(!visited.contains(start.edges.get(x))){
					propagateValue(val,(AlignmentNode)start.edges.get(x),visited);
				}
			}
		}
		
		/**
		 * Find and return the AlignmentNode connected to start whose layer has the lowest index
		 * in the canvas. The value of the lowest positioned layer should always propogate
		 * through the AlignmentNodes.
		 * @param start The node that the value is to start with
		 */
		public static AlignmentNode getLowestLayer(AlignmentNode start){
			return getLowestLayer(start,new ArrayList());
		}
		
		/**
		 * Helper methode for <code>public static getLowestLayer(AlignmentNode start)</code>.
		 * @param start The node that the value is to start with
		 * @param visited The ArrayList of visted nodes
		 */
		public static AlignmentNode getLowestLayer(AlignmentNode start,ArrayList visited){
			
			//add to the arraylist
			visited.add(start);
			
			// Ties keep the node already found because the comparison is strict. A layer missing
			// from getLayers has index -1 and so comes before any listed layer.
			AlignmentNode toReturn = start;
			AlignmentNode check = null;
			for(int x=0;x<start.edges.size();x++){
				if(!visited.contains(start.edges.get(x))){
					check = getLowestLayer((AlignmentNode)start.edges.get(x),visited);
					if((check.av.canvas.getLayers().indexOf(check.layer))<(toReturn.av.canvas.getLayers().indexOf(toReturn.layer))){
						toReturn=check;
					}
				}
			}
			
			return toReturn;
		}
		

		/**
		 * Returns whether there is a path between two <code>AlignmentNodes</code>.
		 * @param dest the second node.
		 */
		public static boolean findPath(AlignmentNode source,AlignmentNode dest){
			return findPath(source,dest,new ArrayList());
		}
		
		/**
		 * Returns whether there is a path between two <code>AlignmentNodes</code>.
		 * @param dest the second node.
		 */
		public static boolean findPath(AlignmentNode source,AlignmentNode dest,ArrayList visited){
			// Depth-first search that checks each unvisited neighbour against dest. Source itself
			// is never compared with dest, and the loop stops at the first path found.
			visited.add(source);
			boolean toReturn = false;
			for(int x=0;x<source.edges.size()&&!toReturn;x++){
				if(!visited.contains(source.edges.get(x))){
					if(source.edges.get(x).equals(dest)){
						toReturn=true;
					}else{
						toReturn=findPath((AlignmentNode)source.edges.get(x),dest,visited);
					}
				}
			}
			return toReturn;
		}
		
	}

}
