/*
 * Defines the contract for an album mat page. It can paint itself, be cloned at another size, and
 * hold image data in layout slots keyed by string ids. The contract also covers crop sets, order
 * quantities, drag and drop and auto-scrolling. GenerateAlbumThumbnails relies on createClone,
 * showImageNames, paintMat and dispose to draw page thumbnails. The maps and lists are raw types,
 * so their key and value types are not fixed here.
 */
package com.torberel.client.album;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;

public interface FullScreenClone {
  public void paintMat(Graphics2D g2);
  public void setCloneImageData(Map AlbumImageMap);
  public void showImageNames(boolean bShowNames);
  public void dispose();
  /**
   * Takes the mat dimension that a clone uses to keep its parent's aspect ratio.
   */
  public void setupParentAspectRatio(Dimension dimMat);
  /**
   * Receives the layout, image data and image dimension maps together, in the shapes returned by
   * getMapLayout, getImageData and getImageDimensions.
   */
  public void updateMe(Map mapLayout, Map mapImageData, Map mapImageDimensions);
  public void dragOverNotify(Point p);
  public void dragExitNotify();
  public AlbumMatPage getaAlbumPageParent();
  public void showPopUpMenu(MouseEvent me);
  public void resetMatLayout(Map mapNewImageDataLayout, String newId);
  public void clearMatLayout();
  public void setDefaultMats();
  public void updateOrderQty(ImageData imd,String strSize, int qty, String strLayoutID);
  public void savePage();
  public BuildAlbum getBuildAlbum();
  public String getMatID();
  /**
   * These five methods have the same signatures as java.awt.dnd.DragSourceListener, and
   * dragGestureRecognized matches DragGestureListener.
   */
  public void dragDropEnd(DragSourceDropEvent e);
  public void dragEnter(DragSourceDragEvent e);
  public void dragExit(DragSourceEvent e);
  public void dragOver(DragSourceDragEvent e);
  public void dropActionChanged(DragSourceDragEvent e);
  public void dragGestureRecognized(DragGestureEvent e);
  public void paint(Graphics g);
  public void setMatLayoutID(String id);
  public void setMatIndex(int i);
  public void insertMat();
  public void removeMat();
  public void setDefaultMats(Map layouts);
  /**
   * The thumbnail generator calls this with a zero offset and bTrack false. It casts the result to
   * AlbumMatPage, paints it, then disposes of it.
   */
  public FullScreenClone createClone(Dimension dim, Dimension offset, boolean bTrack);
  public void removeClone(FullScreenClone clone);
  public void showMatFullScreen(int matToShow);
  public void setImage(ImageData img, Point location, String sourceMatID, String matSlotID);
  public void addImage(ImageData img, String key);
  public void addImage(ImageData img, String key, boolean bSkipInAlbumCheck);
  public void cropSetSavedNotify(String key, CropSet cSet);
  public void replacesMatImages(ArrayList lstImageData, ArrayList lstImageDataIgnore);
  public void replaceMatImages(Object []imgData);
  /**
   * Each list names images that get special treatment in the replacement: ignored, allowed as
   * duplicates, excused from the resolution check, or set to minimum size.
   */
  public void replaceMatImages(ArrayList lstImageData, ArrayList lstImageDataIgnore,ArrayList lstImageDataDupeAllow,ArrayList lstSkipResCheck,ArrayList lstSetToMinSize);

  public void addImageData(String key, ImageData img);
  public Color getBackground();
  public void moveImageData(Object obj[]);
  /**
   * The two boolean flags skip the resolution check and set the moved image to its minimum size.
   */
  public void moveImageData(String strLayoutID, ImageData imageDropped, AlbumMatPage fromPage,
                            String strFromPageLayoutID, boolean bSkipResCheck, boolean bSetToMin);
  public void swapImageData(String strImageID, ImageData iData, AlbumMatPage swapPage,
                            String swapLayoutID,ImageData swapImage);
  public void swapImageData(Object []imgData);
  /**
   * Each pair of flags (skip resolution check, set to minimum) applies to one side of the swap: 1
   * to the first image and 2 to the second.
   */
  public void swapImageData(Object []imgData, boolean bSkipResCheck1,
                            boolean bSet1ToMin, boolean bSkipResCheck2, boolean bSet2ToMin);
  public void swapImageData(String recipientID, ImageData dropData, AlbumMatPage swapPage,
                            String swapImageID,ImageData swapImage, boolean bSkipResCheck1,
                            boolean bSet1ToMin, boolean bSkipResCheck2, boolean bSet2ToMin);
  public void removeCropSet(String key, ImageData iData);
  public void removeAllCropSets();
  public void updateOrderQty(ImageData image,int quantity, String strLayoutID);
  public void toXml();
  public Map getImageData();
  public Map getImageDimensions();
  public Map getCropSets();
  public AlbumMatPage getAlbumMatPage();
  /**
   * Same signatures as java.awt.dnd.Autoscroll, for scrolling while dragging near an edge.
   */
  public Insets getAutoscrollInsets();
  public void autoscroll(Point p);
  public void setupLayout(Map mapLayout);
  public String getMatLayoutID();
  public Dimension getMatDimension();
  public Dimension getAlbumDimension();
  public Map getMapLayout();
  public Map getMapLayoutSizes();
  public Dimension getMatOffset();
  public void clearBImage(String key);
}
