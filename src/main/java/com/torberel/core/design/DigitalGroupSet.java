/*
 * Holds a project's image groups in a hash set and exposes them through one inner model that
 * serves both as a Swing list model and as a tree model. The tree has the project as root, its
 * groups below it and each group's image data below those, while the list shows only the groups.
 * addGroup and rmvGroup change the shared set and, only when it really changed, notify tree
 * listeners and then list listeners.
 */
package com.torberel.core.design;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class DigitalGroupSet {
	private ImageProject mDigitalProject = null;
	private Set mGroupSet = null;
	private GroupListModel mGroupSetModel = null;
	
	/**
	 * Reads the enclosing set directly, so positions follow the HashSet's iteration order, which
	 * holds only while the set is unchanged; views must re-read indices after each change event.
	 */
	public class GroupListModel implements ListModel, TreeModel {
		private Vector mListModelListeners = new Vector();
		private Vector mTreeModelListeners = new Vector();
		
		public void addListDataListener(ListDataListener listModelListener) {
			mListModelListeners.add(listModelListener);
		}
		
		/**
		 * Returns null for an out-of-range index instead of throwing, and copies the set to an
		 * array on every call.
		 */
		public Object getElementAt(int groupIdx) {
			Object returnObj = null;
			if (mGroupSet != null && groupIdx >= 0 && groupIdx < mGroupSet.size()) 
				returnObj = mGroupSet.toArray()[groupIdx];
			return returnObj;
		}
		
		public int getSize() {
			return mGroupSet.size();
		}

		public void removeListDataListener(ListDataListener listModelListener) {
			mListModelListeners.remove(listModelListener);
		}

		public void addTreeModelListener(TreeModelListener treeModelListener) {
			mTreeModelListeners.add(treeModelListener);
		}

		/**
		 * A project's children are the groups and a group's children are its image data list; any
		 * other parent yields null. An index past the array end is not checked and throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public Object getChild(Object parent, int collectionIdx) {
			Object returnObj = null;
			Object[] collectionSet = null; 
			if (parent instanceof ImageProject) {
				collectionSet = mGroupSet.toArray();
			} else if (parent instanceof ImageGroup) {
				collectionSet =((ImageGroup)parent).getImageDataList().toArray();
			}
			if (collectionSet != null) 
				returnObj = collectionSet[collectionIdx];
			return returnObj;
		}

		public int getChildCount(Object object) {
			int returnCnt = 0;
			if (object instanceof ImageProject) {
				returnCnt = mGroupSet.size();
			} else if (object instanceof ImageGroup) {
				returnCnt = ((ImageGroup)object).getImageList().size();
			}
			return returnCnt;
		}

		/**
		 * Matches by identity, not equals, and returns -1 when parent and child are the same
		 * object, when the parent is of neither known type or when the child is absent.
		 */
		public int getIndexOfChild(Object parent, Object child) {
			int returnIdx = -1;
			if (parent != child) {
				Object[] collectionSet = null;
				if (parent instanceof ImageProject) {
					collectionSet = mGroupSet.toArray();
				} else if (parent instanceof ImageGroup) {
					collectionSet =((ImageGroup)parent).getImageDataList().toArray();
				}
				for (int collectionIdx = 0; returnIdx == -1 && collectionSet != null &&
					 collectionIdx < collectionSet.length; collectionIdx++) {
					if (collectionSet[collectionIdx] == child)
						returnIdx = collectionIdx;
				}
			}
			return returnIdx;
		}

		public Object getRoot() {
			return mDigitalProject;
		}

		/**
		 * Image data is always a leaf, a project or group only when it has no children, and any
		 * other object is treated as a non-leaf.
		 */
		public boolean isLeaf(Object object) {
			boolean returnCode = false;
			if (object instanceof ImageProject) {
				returnCode = mGroupSet.size() == 0;
			} else if (object instanceof ImageGroup) {
				returnCode = ((ImageGroup)object).getImageList().size() == 0;
			} else if (object instanceof ImageData) {
				returnCode = true;
			}
			return returnCode;
		}

		public void removeTreeModelListener(TreeModelListener object) {
			mTreeModelListeners.remove(object);
		}

		/**
		 * Edits from a view are not applied to the model; the path and value are only printed.
		 */
		public void valueForPathChanged(TreePath path, Object object) {
			System.out.println("FolioLayout.valueForPathChanged()");
			System.out.println("*** valueForPathChanged : " + path + 
							   " --> " + object);
		}

	    protected void fireTreeStructureChanged(Object object) {
	        TreeModelEvent treeModelEvent = new TreeModelEvent(
	        		this, new Object[] { object });
	        for (Iterator treeModelListenerItr = mTreeModelListeners.iterator();
	             treeModelListenerItr.hasNext(); ) {
	        	TreeModelListener treeModelListener = 
	        		(TreeModelListener)treeModelListenerItr.next();
	        	treeModelListener.treeStructureChanged(treeModelEvent);
	        }
	    }

	    /**
	     * Reports the whole range from 0 to the current size as changed, so listeners refresh
	     * every row.
	     */
	    private void fireListContentsChanged() {
	        ListDataEvent listDataEvent = new ListDataEvent(
	        		this, ListDataEvent.CONTENTS_CHANGED, 0, mGroupSet.size());
	        for (Iterator listModelListenerItr = mListModelListeners.iterator();
	             listModelListenerItr.hasNext(); ) {
	        	((ListDataListener)listModelListenerItr.next()).contentsChanged(listDataEvent);
	        }
	    }

	}
	
	public DigitalGroupSet(ImageProject digitalProject) {
		construct(digitalProject, null);
	}
	
	public DigitalGroupSet(ImageProject digitalProject, ImageGroup[] groupArr) {
		construct(digitalProject, groupArr);
	}
	
	/**
	 * A null array leaves the set empty, and duplicates in the array collapse to one by the set's
	 * equality.
	 */
	private void construct(ImageProject digitalProject, ImageGroup[] groupArr) {
		mDigitalProject = digitalProject;
		mGroupSet = new HashSet();
		if (groupArr != null) {
			for (int groupIdx = 0; groupIdx < groupArr.length; groupIdx++)
				mGroupSet.add(groupArr[groupIdx]);
		}
		mGroupSetModel = new GroupListModel();
	}
	
	GroupListModel getModel() {
		return mGroupSetModel;
	}
	
	public int size() {
		return mGroupSet.size();
	}
	
	/**
	 * Returns false and sends no events when the group was already present.
	 */
	public boolean addGroup(ImageGroup group) {
		boolean returnCode = mGroupSet.add(group);
		if (returnCode) {
			getModel().fireTreeStructureChanged(this);
			getModel().fireListContentsChanged();
		}
		return returnCode;
	}
	
	/**
	 * Accepts any Object and returns false, with no events, when nothing equal to it is in the
	 * set.
	 */
	public boolean rmvGroup(Object group) {
		boolean returnCode = mGroupSet.remove(group);
		if (returnCode) {
			getModel().fireTreeStructureChanged(this);
			getModel().fireListContentsChanged();
		}
		return returnCode;
	}
	
	/**
	 * Scans every group without stopping, so when several share a name the last one in iteration
	 * order wins; null when none match, and a null name throws.
	 */
	public ImageGroup getGroup(String name) {
		ImageGroup digitalGroup = null;
		for (Iterator groupItr = mGroupSet.iterator(); 
			 groupItr.hasNext(); ) {
			ImageGroup group = (ImageGroup)groupItr.next();
			if (name.equals(group.getGroupName()))
				digitalGroup = group;
		}
		return digitalGroup;
	}

}
