/*
 * Lists the canvas layers as a vertical stack of clickable strips and keeps that list in step
 * through the canvas's layer callbacks. The layers list fixes the display order, while layerPanels
 * maps each layer to its strip, so reordering reuses the strips and only adding or resetting
 * builds new ones. Every change rebuilds the whole layout: one spacer row and one strip row per
 * layer, then a stretch row. Clicking a strip edits the canvas selection, a popup trigger shows
 * the canvas's popup menu for that layer, and layersSelected recolours the strips to match a given
 * selection.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.DnD;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import layout.TableLayout;

public class LayerPanel extends JPanel implements DigitalCanvas.LayersUpdated {

    /**
     * Built from lPanelType in the constructor; stays null when the class named in the type cannot
     * be loaded.
     */
    DataFlavor lPanelFlavor;
    // the flavor used for getting our transfer data
    String lPanelType = "application/x-java-jvm-local-objectref;class=" +
            "com.torberel.client.album.flush.LayerPanel$LPanel";

    private TemplateDesigner templateDesigner = null;

    private final double TOP_MARGIN = 5;
    private final double SPACER = 1;
    private final double COMP_HEIGHT = 22;
    /**
     * Display order of layers, top to bottom; may hold layers with no strip in layerPanels, which
     * updateDisplay reports and skips.
     */
    private ArrayList layers = new ArrayList();

    public LayerPanel(TemplateDesigner templateDes) {
        this.templateDesigner = templateDes;
        try {
            lPanelFlavor =
                    new DataFlavor(lPanelType);
        } catch (ClassNotFoundException e) {
            System.err.println("LayerPanel: unable to create data flavor" +
                    e.getMessage());
        }
    }


    private HashMap layerPanels = new HashMap();

    public void layerAdded(Layer l) {
        layers.add(l);
        layerPanels.put(l, new LPanel(this, l));
        updateDisplay();
    }

    public void layerRemoved(Layer l) {
        layers.remove(l);
        layerPanels.remove(l);
        updateDisplay();
    }

    /**
     * Strips go on the odd rows made by setPanelLayout: with two layers, row is 1 for the first
     * strip and 3 for the second, with spacer rows 0 and 2 above them.
     */
    private void updateDisplay() {
        removeAll();
        setPanelLayout(layers.size());
        int ct = 0, row = 0;
        Iterator itr = layers.iterator();
        while (itr.hasNext()) {
            Layer l = (Layer) itr.next();

            row++;
            if (layerPanels.containsKey(l)) {
                add((Component) layerPanels.get(l), "0," + row);
            } else {
                System.err.println(" COULD NOT FIND LAYER FOR PANEL " + l + " pns " + layerPanels);
            }
            row++;
            ct++;
        }
        validate();
        repaint();
    }

    public void resetLayers(ArrayList list) {
        // Copied so later changes to the caller's list do not reorder the display.
        layers = new ArrayList(list);
        layerPanels = new HashMap();
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            Layer l = (Layer) itr.next();
            layerPanels.put(l, new LPanel(this, l));
        }
        updateDisplay();
    }

    /**
     * Only reorders existing strips; a layer here that was never added or reset gets no new strip.
     */
    public void updateLayersSequence(ArrayList list) {
        layers = new ArrayList(list);
        updateDisplay();
    }

    private void setPanelLayout(int ct) {
        double[][] size = {{TableLayout.FILL}, // cols 
                new double[0]};
        TableLayout layout1 = new TableLayout(size);
        int x = 0;
        // The loop body advances x a second time, so each pass adds a spacer and a strip row; for
        // two layers rows 0 to 3 alternate 1 and 22 pixels, x ends at 4, then row 4 is 1 pixel and
        // row 5 takes the remaining height.
        for (x = 0; x < ct * 2; x++) {
            layout1.insertRow(x, SPACER);
            x++;
            layout1.insertRow(x, COMP_HEIGHT);
        }
        layout1.insertRow(x, 1);
        // add one filler row with stretch to make it look ok...
        layout1.insertRow(x + 1, TableLayout.FILL);

        setLayout(layout1);
    }

    /**
     * Every strip is set from scratch, so a layer absent from the list is deselected even if it
     * was selected before.
     */
    public void layersSelected(ArrayList list) {
        Iterator itr = layerPanels.values().iterator();
        while (itr.hasNext()) {
            LPanel lp = (LPanel) itr.next();
            if (list.contains(lp.getLayer()))
                lp.setSelected(true);
            else
                lp.setSelected(false);
        }
        repaint();
    }

    private static Border eborder = new BevelBorder(BevelBorder.RAISED);
    /**
     * Taken from a fresh button so unselected strips share the look-and-feel's button background.
     */
    private static Color bgColor = new JButton().getBackground();

    private static class LPanel extends JPanel implements MouseListener, PopupMenuListener,
            DnD.DnDSource, DragGestureListener, DragSourceListener {
        private Layer layer = null;
        private boolean selected = false;
        JLabel jl = new JLabel();

        final LayerPanel owner;

        public LPanel(LayerPanel p, Layer layer) {
            owner = p;
            this.layer = layer;
            setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
            setBorder(eborder);
            setSelected(false);
            setText();
            add(jl);
            this.addMouseListener(this);

            DragSource dSource = DragSource.getDefaultDragSource();
            dSource.createDefaultDragGestureRecognizer(this,
                    DnDConstants.ACTION_COPY_OR_MOVE,
                    this);
        }

        /**
         * The label's text colour follows the selection, white on the dark blue selected
         * background and black otherwise.
         */
        private void setText(String txt) {
            if (selected)
                jl.setText("<html><font color=white size=2>" + txt);
            else
                jl.setText("<html><font color=black size=2>" + txt);
        }

        public Layer getLayer() {
            return layer;
        }

        /**
         * Background and label colour are changed together; setText runs after selected is
         * assigned so it picks the matching colour.
         */
        public void setSelected(boolean b) {
            if (b)
                setBackground(new Color(0, 0, 153));
            else
                setBackground(bgColor);
            selected = b;
            setText();
            repaint();
        }

        private void setText() {
            setText(layer.getLayerName());
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Without a popup trigger: Ctrl on a selected strip removes it, a plain press on an
         * unselected strip clears the others first, and Ctrl on an unselected strip adds it to the
         * selection; a plain press on a selected strip adds it again and keeps the others.
         */
        public void mousePressed(MouseEvent me) {
            DigitalCanvas dc = layer.getCanvas();
            if (me.isPopupTrigger()) {
                // The popup-trigger case adds this layer without clearing others, so the menu can
                // act on a multi-layer selection.
                dc.addSelectedLayer(layer);
                showPopUpMenu(me.getPoint());
            } else {
                if (selected && me.isControlDown())
                    dc.removeSelectedLayer(layer);
                else {
                    if (!selected && !me.isControlDown())
                        dc.clearSelectedLayers();
                    dc.addSelectedLayer(layer);
                }
                dc.repaint();
            }
        }

        /**
         * Some platforms report the popup trigger on release instead of press, so both handlers
         * check for it.
         */
        public void mouseReleased(MouseEvent me) {
            if (me.isPopupTrigger()) {
                DigitalCanvas dc = layer.getCanvas();
                dc.addSelectedLayer(layer);
                showPopUpMenu(me.getPoint());
            }
        }

        public void mouseClicked(MouseEvent me) {/*noop*/ }

        public void mouseExited(MouseEvent me) {/*noop*/ }

        public void mouseEntered(MouseEvent me) {/*noop*/ }

        /**
         * Cancelling the menu clears the whole canvas selection, not only this layer.
         */
        public void popupMenuCanceled(PopupMenuEvent e) {
            layer.getCanvas().clearSelectedLayers();
            layer.getCanvas().repaint();
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {/*noop*/ }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {/*noop*/ }

        private void showPopUpMenu(Point clickPt) {
            // The menu comes from the canvas, which builds it for this layer and its first image
            // area; the strip only positions it at the click point.
            JPopupMenu popUpMenu = layer.getCanvas().getPopupMenu(layer, layer.getFirstImageArea());
            popUpMenu.show((Component) this,
                    clickPt.x + 0,
                    clickPt.y + 0);
            popUpMenu.addPopupMenuListener(this);

        }

        /*
        DnDSource methods and class
        */

        public Transferable handleDragRecgonized(Point pt) {
            return null;
        }

        public void handleDropEnd(Point pt) {
        }

        public void dragGestureRecognized(DragGestureEvent dge) {
        }

        public void dragDropEnd(DragSourceDropEvent dsde) {
        }

        public void dragEnter(DragSourceDragEvent dsde) {
        }

        public void dragExit(DragSourceEvent dse) {
        }

        public void dragOver(DragSourceDragEvent dsde) {
        }

        public void dropActionChanged(DragSourceDragEvent dsde) {
        }

        //Transferable class

        public class LPanelTransferable implements Transferable {

            /**
             * Wraps the strip itself; the single supported flavor is the owner's lPanelFlavor, and
             * any other flavor makes getTransferData throw.
             */
            public LPanelTransferable(LPanel p) {
                data = p;
            }

            LPanel data;

            public Object getTransferData(DataFlavor flavor)
                    throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new
                            UnsupportedFlavorException(flavor);
                }

                return data;
            }

            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{owner.lPanelFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                if (owner.lPanelFlavor.equals(flavor)) {
                    return true;
                }

                return false;
            }
        }

    }

}
