/*
 * Lays album mats out in one centered row for a full-screen view and keeps that view rebuilt while
 * its frame is resized. addMats places mats into a TableLayout, getMats reads them back, and
 * removeMats, removeAllMats and dispose take them out again. setJFrame attaches a resize listener
 * that hands resize events to a shared DelayThread instead of rebuilding on every event. The lock,
 * the done flag and the thread are static, so every instance shares them.
 */
package com.torberel.client.album;

import com.torberel.client.DelayThread;
import com.torberel.client.ImageMain;

import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

import layout.TableLayout;

public class AlbumFullScreen extends JPanel {
    
    ///////////////////////////
    ////  Class Variables  ////
    ///////////////////////////
    private BuildAlbum buildAlbum1 = null;
    private JPanel mainPane = new JPanel();
    private JFrame jFrame = null;
    /**
     * dispose walks this list from the end and disposes only the entries that are
     * AlbumMatPageCloneFullScreen.
     */
    private ArrayList resizeHolder = null;
    
    private static final double fill = TableLayout.FILL;
    private static final double preferred = TableLayout.PREFERRED;
    
    //instantaneous resize variables
    protected static final Object lockObj = new Object();
    /**
     * True when no delayed resize job is pending; componentResized sets it to false when it starts
     * a thread.
     */
    protected static final DelayThread.MyBoolean done = new DelayThread.MyBoolean(true);
    protected static DelayThread thread = null;
    
    ////////////////////////////////
    ////  Constructor(s)        ////
    ////////////////////////////////
     public AlbumFullScreen(BuildAlbum buildAlbum1) {
        this.buildAlbum1 = buildAlbum1;
        
        setLayout(new GridLayout(1,1));
        add(mainPane);
        
        // The fill columns and rows on every side center the content, and the mats sit in
        // preferred columns 1 and 3 with a 5-point gap between them.
        double[][] size = { {fill, preferred, 5.0, preferred, fill}, {fill, preferred, fill} };
        mainPane.setLayout( new TableLayout(size) );
    } 
    
    ////////////////////////////////
    ////  Public Methods        ////
    ////////////////////////////////
    
    public AlbumMat[] getMats() {
        // Every component is cast to AlbumMat, so mainPane must hold nothing else.
        AlbumMat[] mats = new AlbumMat[mainPane.getComponentCount()];
        
        for(int x = mats.length-1; x>=0; x--) {
            mats[x] = (AlbumMat)mainPane.getComponent(x);
        }
        
        return mats;
    }
    
    
    
    public void refreshLayout() {
        // Replaces the panel rather than clearing it, so mats on the old panel are dropped without
        // dispose being called.
        remove(mainPane);
        
        mainPane = new JPanel();
        double[][] newSize = { {fill, preferred, 5.0, preferred, fill}, {fill, preferred, fill} };
        mainPane.setLayout( new TableLayout(newSize) );
        
        add(mainPane);
    }
    
    public void addMats(AlbumMat albumMat) {
        // The column is count*2+1: with no mats the new mat goes to column 1, and with one mat it
        // goes to column 3; "c,c" centers it both ways.
        mainPane.add(albumMat, new StringBuffer(String.valueOf(mainPane.getComponentCount()*2+1)).append(", 1, c,c").toString());
    }
    
    public void removeMats(AlbumMat albumMat) {
        mainPane.remove(albumMat);
        albumMat.dispose();
        
        invalidate();
        validate();
        repaint();
    }
    public void removeAllMats() {
      AlbumMat[] mats = getMats();
      // Only rebuilds when mats exist, which avoids a needless relayout of an empty view.
      if(mats.length > 0) {
          refreshLayout();
          
          invalidate();
          validate();
          repaint();
      }
    }
    public void resetBuildAlbum() {
        		buildAlbum1.closeMatFullScreen();
    }
    
    public JFrame getJFrame() {
        return jFrame;
    }
    
    public void dispose() {
        //remove all the components and call dispose for each item
        for(int x = mainPane.getComponentCount()-1; x >= 0; x--) {
            removeMats((AlbumMat) mainPane.getComponent(x) );
        }
        
        AlbumMat mat = null;
        
        if(resizeHolder != null) {
            // Removing by index from the end keeps the remaining indexes stable.
            for(int x = resizeHolder.size()-1; x >= 0; x--) {
                mat = (AlbumMat) resizeHolder.get(x);
                resizeHolder.remove(x);
                
                if(mat instanceof AlbumMatPageCloneFullScreen)
                    ((AlbumMatPageCloneFullScreen) mat).dispose();
            }
        }
    }
    
    private void removeSizeListeners() {
        // Removes every component listener on the frame, including any that other code added.
        ComponentListener[] listeners = jFrame.getComponentListeners();
        
        for(int x = 0; x < listeners.length; x++) {
            jFrame.removeComponentListener(listeners[x]);
        }
    }
    
    private void addSizeListeners() {
            jFrame.addComponentListener(new ComponentListener() {
                public void componentResized(ComponentEvent e) {
                    //use DelayThread since resizing doesn't require instantaneous response... in fact it will cause too much overhead if it has to respond on every pixel
                        
                        if(done.value) {
                            // The flag is checked again under the lock in case another event
                            // changed it after the unlocked test; a still-running job is destroyed
                            // before it is replaced.
                            synchronized(lockObj) {
                                if(!done.value) {
                                    thread.destroy();
                                }
                                
                                thread = new DelayThread(done, 100, new DelayThread.MethodObject() {
                                    public void execute() {
                                        // Each step checks done again, so no further step runs
                                        // once the flag is set back to true; the rebuild also
                                        // needs the album main to be in full-screen designer mode.
                                        if(!done.value && ImageMain.mainImageMain.getAlbumMain().isInFullScreenAlbumDesigner()) {
                                            buildAlbum1.rebuildMatFullScreen();
                                        }
                                        
                                        if(!done.value) {
                                            mainPane.invalidate();
                                            mainPane.validate();
                                        }
                                        
                                        if(!done.value) {
                                            mainPane.repaint();
                                        }
                                    }
                                }, (JFrame) e.getSource());
                                
                                // Set before start so that later resize events take the else
                                // branch instead of spawning more threads.
                                done.value = false;
                                thread.start();
                            }
                        }
                        else {
                            // While a job is pending, further events only give it the current
                            // time.
                            thread.setCurrentTime(System.currentTimeMillis());
                        }
                    
                }
                
                public void componentMoved(ComponentEvent e) {}
                public void componentShown(ComponentEvent e) {}
                public void componentHidden(ComponentEvent e) {}
            });
    }
    
    ////////////////////////////////
    ////  Getter/Setter Methods ////
    ////////////////////////////////
    
    public void setJFrame(JFrame jFrame) {
        if(this.jFrame != null)
            removeSizeListeners();
        this.jFrame = jFrame;
        // Clears the new frame's listeners as well, so after addSizeListeners it has exactly one
        // component listener.
        removeSizeListeners();
        addSizeListeners();
    }
    
}//End of AlbumFullScreen
