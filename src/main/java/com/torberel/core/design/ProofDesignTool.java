/*
 * Runs the proofing designer. Construction loads a StudioProject for the ImageProject and builds a
 * FolioGenerator. loadDesignTool creates the WizardPane, reads the project's layout directories
 * into ProofLayouts, collects each layout's design, then shows the tabbed form. The make and load
 * methods set the current layout and design. The generate methods save that layout and start a
 * GeneratorThread, which reads those fields and reports back through mProofWizardForm. The name
 * maps exist only after loadDesignTool, so the list and load methods need it first. dropDesigner
 * releases every layout, design and the project.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.core.DigitalException;
import com.torberel.core.metadata.FolioProofCatalog;
import com.torberel.core.order.DigitalUpload;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.SystemCatalog;
import com.torberel.core.system.SystemCatalogManager;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WizardPane;
import com.torberel.utils.SystemResources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public	class			ProofDesignTool						extends DigitalDesigner {

	private static final long serialVersionUID = 1;

	/**
	 * Public and non-final, so any code can change these sizes before loadDesignTool applies them.
	 */
	public static	int		kDefaultInfoWindowWdt				= 300;
	public static	int		kDefaultInfoWindowHgt				= 600;
	public static	int		kMinimumInfoWindowWdt				= 400;
	public static	int		kMinimumInfoWindowHgt				= 500;
	public static	int		kDefaultTaskWindowWdt				= 650;
	public static	int		kDefaultTaskWindowHgt				= 600;
	public static	int		kMinimumTaskWindowWdt				= 650;
	public static	int		kMinimumTaskWindowHgt				= 500;
	
	private			ImageProject
							mSystemProject						= null;
	private			StudioProject
							mStudioProject						= null;
	private			SystemCatalog
							mSystemCatalog						= null;
	
	private			WizardPane
							mProofWizardPane					= null;
	private			ProofTabbedForm
							mProofWizardForm					= null;

	private			ProofLayout
							mFolioLayout						= null;
	private			ProofDesign
							mFolioDesign						= null;

	private			FolioGenerator
							mFolioGenerator						= null;

	/**
	 * Raw LinkedHashMaps keyed by name, so iteration follows insertion order; their values are
	 * cast back to ProofLayout or ProofDesign.
	 */
	private			Map		mFolioDesignList;
	private			Map		mFolioLayoutList;

	protected		ImageProject systemProject() {						return mSystemProject; }
	protected		StudioProject studioProject() {						return mStudioProject; }
	protected		FolioProofCatalog folioCatalog() {					return mSystemCatalog.getFolioProofCatalog(); }
	protected final	ProofLayout	folioLayout() {							return mFolioLayout; }
	protected final	ProofDesign	folioDesign() {							return mFolioDesign; }

	public ProofDesignTool(SystemCatalog systemCatalog, ImageProject systemProject) throws DigitalException {
		construct(systemCatalog, systemProject);
	}

	/**
	 * When loadProject returns false, mFolioGenerator stays null and the check below throws,
	 * leaving the catalog and project fields unset.
	 */
	private void construct(SystemCatalog systemCatalog, ImageProject systemProject) throws  DigitalException {
		mStudioProject = new StudioProject(systemProject);
		if (mStudioProject != null && studioProject().loadProject()) {
			mSystemCatalog = systemCatalog;
			mSystemProject = systemProject;
			mFolioGenerator = new FolioGenerator(mStudioProject);
		}
		if (mStudioProject == null  || mFolioGenerator == null) {
			throw new DigitalException("Proofing Designer construction exception");
		}
	}

	String			TextProofPaneText					= "Proofing Designer";
	String			TextProofPaneIcon					= "icon-designer-folio.gif";

	public boolean loadDesignTool() {
		boolean returnCode = true;
		// The pane must exist before loadTaskWindowView, which hands the pane's listener to the
		// tabbed form.
		mProofWizardPane = new WizardPane(TextProofPaneText, TextProofPaneIcon);
		loadTaskWindowView();
		loadInfoWindowView();
		mProofWizardPane.loadWindow();
		mProofWizardPane.loadTaskButton(SystemResources.getImageIcon("tool-help.png"), "Show Help", "show-help");
		mProofWizardPane.setDefaultContentSize(kDefaultTaskWindowWdt, kDefaultTaskWindowHgt);
		mProofWizardPane.setMinimumContentSize(kMinimumTaskWindowWdt, kMinimumTaskWindowHgt);
		// Maximum equals default, so the content area cannot grow past 650 by 600.
		mProofWizardPane.setMaximumContentSize(kDefaultTaskWindowWdt, kDefaultTaskWindowHgt);
		mProofWizardPane.setSize(kDefaultTaskWindowWdt, kDefaultTaskWindowHgt);
        mProofWizardPane.showToolbar();
        mProofWizardPane.showTaskbar();
		mProofWizardPane.showWindow();
		return returnCode;
	}

	/**
	 * &= does not short-circuit, so every layout and design is still dropped after one reports
	 * false; any false makes the result false.
	 */
	protected boolean dropDesigner() {
		boolean returnCode = true;
		Iterator layoutItr = mFolioLayoutList.values().iterator();
		while (layoutItr.hasNext()) {
			ProofLayout layout = (ProofLayout)layoutItr.next(); 
			returnCode &= layout.dropLayout();
		}
		Iterator layoutItr1 = mFolioDesignList.values().iterator();
		while (layoutItr1.hasNext()) {
			ProofDesign design = (ProofDesign)layoutItr1.next(); 
			returnCode &= design.dropDesign();
		}
		if (mFolioLayout != null) {
			returnCode &= mFolioLayout.dropLayout();
			mFolioLayout = null;
		}
		if (mFolioDesign != null) {
			returnCode &= mFolioDesign.dropDesign();
			mFolioDesign = null;
		}
		studioProject().dropProject();
		mProofWizardPane = null;
		// Clears the main application's reference to this designer once its resources are
		// released.
		ImageMain.mainImageMain.nullFolioDesigner();
		return returnCode;
	}

	public boolean exitDesigner() {
		return dropDesigner();
	}

	public void showDesigner() {
		mProofWizardPane.setVisible(true);   
		mProofWizardPane.toFront();
	}

	public void hideDesigner() {
		mProofWizardPane.setVisible(false);   
	}

	/**
	 * Layouts load first because designs are taken from them.
	 */
	private WindowForm loadTaskWindowView() {
		loadFolioLayouts();
		loadFolioDesigns();
		mProofWizardForm = new ProofTabbedForm(mProofWizardPane.mContentPaneListener, this, mProofWizardPane, mProofWizardPane, folioCatalog(), studioProject());
		mProofWizardPane.setWizardForm(mProofWizardForm);
		return mProofWizardForm;
	}

	private void loadInfoWindowView() {
		mProofWizardPane.loadHelpWindowPane(kDefaultInfoWindowWdt, kDefaultInfoWindowHgt);
	}

    /**
     * Each non-hidden directory becomes a ProofLayout and plain files are skipped; a directory
     * that fails with an I/O error is logged and skipped so the rest still load. A repeated layout
     * name replaces the earlier value but keeps its original position.
     */
    private void loadFolioLayouts() {
        mFolioLayoutList = new LinkedHashMap(); 
        File[] folioLayouts = systemProject().getProjectLayouts();
        for (int folioLayoutIdx = 0; folioLayoutIdx < folioLayouts.length; folioLayoutIdx++) {
            try {
                if  (folioLayouts[folioLayoutIdx].isDirectory() && !folioLayouts[folioLayoutIdx].isHidden()) {
                    ProofLayout layout = new ProofLayout(mSystemCatalog, systemProject(), this, folioLayouts[folioLayoutIdx], systemProject().getProjectTemplatePath());
                    mFolioLayoutList.put(layout.getLayoutName(), layout);
                }
            } catch(FileNotFoundException exception) {
                System.err.println("FileNotFound [folio-layout]: "+folioLayouts[folioLayoutIdx]);
            } catch(IOException exception) {
                System.err.println("IOException [folio-layout]: "+folioLayouts[folioLayoutIdx]);
                exception.printStackTrace(System.err);
            }
        }
    }

    /**
     * Keys are always stored as "internal." plus the design name, and the first layout to claim a
     * key wins. For example, two layouts using design "Classic" give one entry,
     * "internal.Classic", holding the first layout's design.
     */
    private void loadFolioDesigns() {
        mFolioDesignList = new  LinkedHashMap();
        if (mFolioDesignList != null) {
            String designName = null;
            Iterator layoutItr = mFolioLayoutList.values().iterator();
            while (layoutItr.hasNext()) {
                ProofLayout layout = (ProofLayout)layoutItr.next(); 
                designName = layout.getDesignName();
                if (!mFolioDesignList.containsKey(designName)) {
                    designName = "internal." + layout.getDesignName();
                    if (!mFolioDesignList.containsKey(designName)) {
                        mFolioDesignList.put(designName, layout.folioDesign());
                    }
                }
            }
        }
    }

    /**
     * Returns the map's live key view, so later map changes show through it.
     */
    public Set listDesignNames() {
    	return mFolioDesignList.keySet();
    }

    public Set listLayoutNames() {
    	return mFolioLayoutList.keySet();
    }

    /**
     * The new layout is not put into mFolioLayoutList; its own design becomes the current design.
     */
    public DigitalLayout makeLayout(String name) {
		mFolioLayout = new ProofLayout(mSystemCatalog, systemProject(), this, name);
		mFolioDesign = mFolioLayout.folioDesign();
		return mFolioLayout;
    }
    
    /**
     * The name must be one of listLayoutNames; an unknown name gives null and folioDesign() then
     * throws.
     */
    public DigitalLayout loadLayout(String name) {
    	mFolioLayout = (ProofLayout)mFolioLayoutList.get(name);
		mFolioDesign = mFolioLayout.folioDesign();
    	return mFolioLayout;
    }

    /**
     * Only the current design changes; the current layout keeps its own design.
     */
    public DigitalDesign makeDesign(String name) {
    	mFolioDesign = new ProofDesign(mSystemCatalog, name);
    	return mFolioDesign;
    }

    public DigitalDesign loadDesign(String name) {
    	mFolioDesign = (ProofDesign)mFolioDesignList.get(name);
    	return mFolioDesign;
    }

	/**
	 * mkdir fails when the directory already exists, so an existing design is not overwritten and
	 * false is returned. If mkdir succeeds but saving fails, the new directory is wiped.
	 */
	public boolean saveDesign(DigitalDesign digitalDesign) {
		boolean returnCode = false;
		File designPath = new File(mSystemCatalog.getCatalogDesignPath(), digitalDesign.getDesignName());
		if (designPath.mkdir() && !(returnCode = digitalDesign.saveDesign(designPath))) {
    		SystemCatalogManager.wipeSystemFile(designPath);
		}
	    return returnCode;
	}

	public boolean saveLayout(DigitalLayout digitalLayout) {
		boolean retutrnCode = false;
		File layoutPath = new File(systemProject().getProjectLayoutPath(), digitalLayout.getLayoutName());
		// An existing layout directory is reused; a failed save wipes only a directory created
		// here.
		boolean layoutExisted = layoutPath.exists();
		// If a new directory cannot be created, the layout is not saved and false is returned.
		if ((layoutExisted || layoutPath.mkdir()) && !(retutrnCode = digitalLayout.saveLayout(layoutPath)) && !layoutExisted) {
    		SystemCatalogManager.wipeSystemFile(layoutPath);
		}
	    return retutrnCode;
	}

	/**
	 * Mode 4 uploads. uploadOrder is cleared first so stopGeneration cannot cancel an upload left
	 * from an earlier run.
	 */
	public boolean generateUpload() {
		saveLayout(mFolioLayout);
		uploadOrder = null;
		if ((mGeneratorThread = new GeneratorThread(this, 4)) != null) {
			mGeneratorThread.start();
		}
		return mGeneratorThread != null;
	}

	public boolean generateLayout() {
		saveLayout(mFolioLayout);
		// Each generate method saves the current layout first, ignores that result, then starts
		// its mode: 1 layout, 2 prints, 3 orders, 4 upload.
		if ((mGeneratorThread = new GeneratorThread(this, 2)) != null) {
			mGeneratorThread.start();
		}
		return mGeneratorThread != null;
	}

	public boolean generateDesign() {
		saveLayout(mFolioLayout);
        if ((mGeneratorThread = new GeneratorThread(this, 1)) != null) {
			mGeneratorThread.start();
		}
        return mGeneratorThread != null;
	}

	public boolean generateOrders() {
		saveLayout(mFolioLayout);
		if ((mGeneratorThread = new GeneratorThread(this, 3)) != null) {
			mGeneratorThread.start();
		}
        return mGeneratorThread != null;
	}

    String  mOrderIden = null;
	
    /**
     * Volatile because the generator thread writes it while stopGeneration reads it on another
     * thread.
     */
    volatile DigitalUpload uploadOrder;

    /**
     * Acts only while a thread is recorded and the pane's continueProcessing allows it; it stops
     * the progress bar and drops the thread reference without interrupting the thread. The result
     * is always true.
     */
    public boolean stopGeneration() {
		boolean returnCode = true;
		if (mGeneratorThread != null && mProofWizardPane.continueProcessing()) {
			mProofWizardPane.stopProgressBar();
			// Read once into a local so the null check and the cancel call see the same upload.
			DigitalUpload currentUpload = uploadOrder;
			if (((GeneratorThread)mGeneratorThread).getMode() == 4 && currentUpload != null) {
				currentUpload.setCancelUpload();
			}
			mGeneratorThread = null;
		}
		return returnCode;
	}

	/**
	 * Static, so it reaches the tool only through designTool and reads the current layout and
	 * design when run executes, not when it is created.
	 */
	private static final class GeneratorThread extends Thread {
		
		final ProofDesignTool designTool;
		
        int					mMode					= 0;

		GeneratorThread(ProofDesignTool designTool, int mode) {
			this.designTool = designTool;
			mMode = mode;
		}

		public final int getMode() {
			return mMode;
		}

		public void run() {
			designTool.mProofWizardPane.initProgressBar();
			// The progress bar is initialised for every mode; a mode outside 1 to 4 does nothing
			// more.
			switch (mMode) {
			case 1:
				setName("GenerateDesign");
				// Two progress ticks when the design includes a cover, otherwise one.
				designTool.mProofWizardPane.configProgressTick(designTool.mFolioDesign.isCoverIncluded() ? 2 : 1);
				designTool.mProofWizardPane.updateBriefingText("Generating Layout...");
				if (designTool.mFolioGenerator.generateLayout(designTool.mFolioLayout, designTool.mFolioDesign, designTool.mProofWizardPane)) {
					// After a successful generation the layout is saved again.
					designTool.saveLayout(designTool.mFolioLayout);
					designTool.mProofWizardForm.layoutGenerated();
				} else {
					designTool.mProofWizardForm.failedGeneration(" Failed to generate layout!");
				}
				break;
			case 2:
				setName("GenerateLayout");
				if (designTool.mFolioGenerator.generatePrints(designTool.mFolioLayout, designTool.mFolioDesign, designTool.mProofWizardPane)) {
					designTool.mProofWizardForm.printsGenerated();
				} else {
					designTool.mProofWizardForm.failedGeneration(" Failed to generate prints!");
				}
				break;
			case 3:
				setName("GenerateOrders");
				if (designTool.mFolioGenerator.generateOrders(designTool.mFolioLayout, designTool.mFolioDesign, designTool.mProofWizardPane)) {
					designTool.mProofWizardForm.ordersGenerated();
					// The layout is saved here only when it has a save order method type.
					if (designTool.mFolioLayout.hasSaveOrderMethodType()) {
						designTool.saveLayout(designTool.mFolioLayout);
					}
				} else {
					designTool.mProofWizardForm.failedGeneration(" Failed to generate order!");
				}
				break;
			case 4:
				setName("GenerateUpload");
				// Stored in the field before run() so stopGeneration can cancel it part way; the
				// order file comes from the generator's digital order.
				designTool.uploadOrder = new DigitalUpload(ImageMain.mainImageMain.getLab(), designTool.mFolioGenerator.getDigitalOrder().getOrderFile(), designTool.mProofWizardPane);
				if (designTool.uploadOrder != null && designTool.uploadOrder.run()) {
					designTool.mProofWizardForm.uploadGenerated();
					if (designTool.mFolioLayout.hasPostOrderMethodType()) {
						designTool.saveLayout(designTool.mFolioLayout);
					}
				} else {
					designTool.mProofWizardForm.failedGeneration(" Failed to upload order!");
				}
				break;
			}
		}
	}
}
