package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class manages a named group of images. The group holds the ImageData
 * objects that belong to it, can be sorted and reordered, can be made mutually
 * exclusive with other groups, and can be saved to and loaded from XML.
 * 
 * @see ImageData
 * @see ImageGroupManager
 * 
 */
public class ImageGroup implements Comparable, LPGroup {

    /*
     * When updating the listing of system groups, make sure the changes are
     * reflected in the semantics of the isPermanent function.
     */
    public static final String ALL_GROUP_NAME = "All Images";

    public static final String TRASH_GROUP_NAME = "Trash";

    public static final String UNGROUPED_GROUP_NAME = "Ungrouped";

    public static final String ORDERED_IMAGES_GROUP_NAME = "Ordered Images";

    public static final String LAST_ACCESSED_GROUP_FILE_NAME = "LastAccessedGroup";

    public static final String COMPOSITE_GROUP_NAME = "Composite Images";

    public static final String GROUP_TAG = "lab-prints-group";

    public static final String IMAGE_LIST_TAG = "image-list";

    public static final String IMAGE_NAME = "image-name";

    public static final String IMAGE_GROUP_NAME = "image-group-name";

    public static final String MUTEX_GROUPS_TAG = "mutex-groups";

    public static final String MUTEX_TAG = "mutex";

    public static final int DEFAULT_SORT = 0;

    public boolean bModifyingVals = false;

    private ArrayList listListeners = new ArrayList();

    /**
     * The ImageProject we are associated with.
     */
    protected ImageProject iProj;

    /**
     * The list of images associated with this group
     */
    protected ArrayList imageList = null;

    /**
     * This group name
     */
    private String strGroupName = null;

    /**
     * The set of ImageGroups to which make this group mutually exclusive.
     */
    private Set mutexGroups = new TreeSet();

    /**
     * The set of names of the groups to which we will make this group
     * mutually exclusive with.
     */
    private Set mutexStrSet = new TreeSet();

    public ImageGroup(File file, ImageProject iProj) throws Exception {
        this(XmlUtils.getDocument(file), iProj);
    }

    public ImageGroup(String strGroupName, ImageProject iProj) {
        this(strGroupName, iProj, 5);
    }

    /**
     * Creates a new ImageGroup object using the given name. By default, this
     * preallocates an ArrayList of size 5, but this can be overridden with the
     * initialSize parameter.
     * 
     * @param strGroupName
     * @param initialSize
     *            the initial size of the ArrayList.
     */
    public ImageGroup(String strGroupName, ImageProject iProj, int initialSize) {
        this.strGroupName = strGroupName;
        this.iProj = iProj;
        this.imageList = new ArrayList(initialSize);
    }

    /**
     * Builds a new ImageGroup object from the given Document object.
     * 
     * @param doc
     * @param iProj
     */
    public ImageGroup(Document doc, ImageProject iProj) {
        this.iProj = iProj;
        this.imageList = new ArrayList();
        // The group name comes from the document's first child, which toXml writes as the
        // lab-prints-group root.
        this.strGroupName = XmlUtils.getNodeValue((Element) doc.getFirstChild(), IMAGE_GROUP_NAME);
        // Every image-name element is taken, wherever it sits in the document. A null lookup
        // result is skipped by addImage, and repeated ids are dropped by isImageValid.
        NodeList nList = doc.getElementsByTagName(IMAGE_NAME);
        for (int ct = 0; ct < nList.getLength(); ct++) {
            // mutexGroups is still empty here, so adding does not remove anything from other
            // groups.
            addImage(iProj.getImageData(XmlUtils.getNodeValue((Element) nList.item(ct))));
        }
        // Mutex names are kept only as strings until loadMutualExclusions turns them into groups;
        // until then isMutuallyExclusive reports false.
        nList = doc.getElementsByTagName(MUTEX_TAG);
        for (int ct = 0; ct < nList.getLength(); ct++) {
            mutexStrSet.add(XmlUtils.getNodeValue((Element) nList.item(ct)));
        }
        this.iProj = iProj;
    }

    public void notifyListeners() {
        // Listeners run while the lock is held, so a slow listener delays listener registration
        // from other threads.
        synchronized (listListeners) {
            Iterator itr = listListeners.iterator();
            ImageGroupListener listener;
            while (itr.hasNext()) {
                listener = (ImageGroupListener) itr.next();
                listener.groupChanged(this);
            }
        }
    }

    public void addListener(ImageGroupListener iListener) {
        synchronized (listListeners) {
            listListeners.add(iListener);
        }
    }

    public void removeListener(ImageGroupListener iListener) {
        synchronized (listListeners) {
            listListeners.remove(iListener);
        }
    }

	public boolean hasListener(ImageGroupListener listener)
	{
		return listListeners.contains(listener);
	}

    /**
     * Re-sorts the image list contained in this group based on the given File.
     * 
     * @param f
     *            the File with the new image listing. The File contains an XML
     *            format with a listing of image IDs.
     */
    public void sortByFile(File f, ImageProject iProj) {
        // A missing file leaves the group untouched, and so does any read or parse error below.
        if (f.exists()) {
            try {
                Document doc = XmlUtils.getDocument(f);
                // The group also takes the name stored in the file.
                strGroupName = XmlUtils.getNodeValue((Element) doc.getFirstChild(), IMAGE_GROUP_NAME);
                NodeList nList = doc.getElementsByTagName(IMAGE_NAME);
                String iDataName;
                ImageData iData;
                ArrayList list = new ArrayList();
                for (int ct = 0; ct < nList.getLength(); ct++) {
                    iDataName = XmlUtils.getNodeValue((Element) nList.item(ct));
                    iData = iProj.getImageData(iDataName);
                    // Ids with no ImageData are dropped rather than kept as null entries.
                    if (iData != null) {
                        list.add(iData);
                    }
                }
                // The whole list is swapped at once, so images absent from the file leave the
                // group. Earlier results of getImageDataList still point at the old list.
                imageList = list;
                notifyListeners();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Is this group the trash group
     * 
     * @return
     */
    public boolean isTrash() {
        return false;
    }

    /**
     * Returns true if groups like "All" or "Trash" cannot be removed.
     * 
     * @return Returns true if the system group is a permanent group.
     * 
     */
    public boolean isPermanent() {
        return false;
    }

    /**
     * In effect, this method creates a symetrical set of mutually exclusive
     * images.
     * 
     * @param group1
     *            one of the groups to make mutually exclusive
     * @param group2
     *            the second group to make mutually exclusive
     * @param makeExclusive
     *            true if the two groups should be made mutually exclusive, and
     *            false otherwise
     */
    public static void makeMutuallyExclusive(ImageGroup group1, ImageGroup group2, boolean makeExclusive) {
        // Both sides are set together, so isMutuallyExclusive gives the same answer from either
        // group. The sets are TreeSets ordered by group name, so a second group with an equal name
        // is not added.
        if (makeExclusive) {
            group1.mutexGroups.add(group2);
            group2.mutexGroups.add(group1);
        } else {
            group1.mutexGroups.remove(group2);
            group2.mutexGroups.remove(group1);
        }
    }

    /**
     * Determines if the given ImageGroup object is mutually exclusive with this
     * ImageGroup.
     * 
     * @param group
     *            the ImageGroup to check.
     * @return true if the given group is mutually exclusive with this
     *         ImageGroup, or false otherwise
     */
    public boolean isMutuallyExclusive(ImageGroup group) {
        return mutexGroups.contains(group);
    }

    /**
     * Returns true if images in this group are exclusive from Images in other
     * groups.
     * 
     * @return
     */
    public boolean isMutuallyExclusive() {
        if (mutexGroups.size() > 0)
            return true;
        return false;
    }

    public void loadMutualExclusions() {
        Iterator iter = mutexStrSet.iterator();
        while (iter.hasNext()) {
            // Only this group's side is filled in here, unlike makeMutuallyExclusive. Clearing the
            // names makes a second call do nothing.
            mutexGroups.add(iProj.getGroupObjectByName((String) iter.next()));
        }
        mutexStrSet.clear();
    }

    /**
     * <p>
     * Called to add images to the group.
     * </p>
     * 
     * @param iDatas
     *            the ImageData objects
     */
    public void addImages(ImageData[] iDatas) {
        // Repeated entries in the array, and images already in the group, are skipped by the
        // contains check.
        boolean modified = false;
        for (int ct = 0; ct < iDatas.length; ct++) {
            synchronized (imageList) {
                if (!contains(iDatas[ct])) {
                    imageList.add(iDatas[ct]);
                    modified = true;
                }
            }
        }
        // Listeners are told before the images leave the mutex groups. Every given image is
        // removed there, even one that was already in this group.
        if (modified) {
            notifyListeners();
            // remove each of the given ImageData objects from the mutually
            // exclusive groups.
            Iterator iter = mutexGroups.iterator();
            while (iter.hasNext()) {
                ((ImageGroup) iter.next()).removeImages(iDatas);
            }
        }
    }

    /**
     * Used to add a single image to the group. To speed up calls to add
     * multiple images to this group, the method <CODE>addImages</CODE> can be
     * used.
     * 
     * @param iData
     */
    public void addImage(ImageData iData) {
        addImage(iData, true);
    }

    /**
     * Adds the raw image data to the group.
     * 
     * @param iData
     *            the ImageData object to add to the group
     * @param bNotify
     *            whether or not listeners should be notified of the change.
     */
    public void addImage(ImageData iData, boolean bNotify) {
        // Appends at the end of the list.
        addImage(iData, bNotify, imageList.size());
    }

    public void addImage(ImageData iData, boolean bNotify, int index) {
        // Null and already present images are ignored, and no listener is notified.
        if (iData != null && isImageValid(iData, index)) {
            // An index past the end pads the gap with nulls. With 2 images and index 5, slots 2 to
            // 4 become null and the image lands at 5. A negative index makes ArrayList throw.
            if (index > imageList.size()) {
                for (int i = imageList.size(); i < index; i++) {
                    imageList.add(i, null);
                }
            }
            imageList.add(index, iData);
            // Each removal from a mutex group notifies that group's listeners separately.
            Iterator iter = mutexGroups.iterator();
            while (iter.hasNext()) {
                ((ImageGroup) iter.next()).remove(iData);
            }
            if (bNotify)
                notifyListeners();
        }
    }

    /**
     * The default implementation checks to see if the ImageData is contained in
     * the list already. Other implementations might check order which would
     * require the index of the Image. This implementation then does not need to
     * use the parameter index.
     * 
     * @param iData
     *            the ImageData object being added
     * @param index
     *            the index at which the image would be added (ignored in the
     *            default implementation)
     * @return true if the given image may be added to this group
     */
    protected boolean isImageValid(ImageData iData, int index) {
        // Subclasses may override this to accept or refuse an image by its position.
        return !contains(iData);
    }

    /**
     * Returns the group name of this group.
     * 
     * @return the group name
     */
    public String getGroupName() {
        return strGroupName;
    }

    public String toString() {
        return strGroupName;
    }

    /**
     * Null padding entries compare equal to everything, because the comparator returns 0 for
     * non-ImageData values.
     */
    public void sortGroup(int sortType, int direction) {
        Collections.sort(imageList, new CompareImages(sortType, direction));
        notifyListeners();
    }

    /**
     * Removes all images in the given ImageData array.
     * 
     * @param images
     *            the array of ImageData objects to remove
     */
    public void removeImages(ImageData[] images) {
        if (images == null)
            return;
        boolean modified = false;
        for (int ct = 0; ct < images.length; ct++) {
            synchronized (imageList) {
                // ArrayList.remove drops only the first matching entry.
                if (contains(images[ct])) {
                    imageList.remove(images[ct]);
                    modified = true;
                }
            }
        }
        if (modified)
            notifyListeners();
    }

    /**
     * Removes the given image from the group. This does not however, remove the
     * image from the entire ImageCollection.
     * 
     * @param iData
     *            the ImageData object to remove
     */
    public void remove(ImageData iData) {
        remove(iData, true);
    }

    /**
     * Removes the ImageData from the ImageGroup.
     * 
     * @param iData
     *            the ImageData object to remove
     * @param update
     *            whether or not the change should be reported to listeners.
     */
    public void remove(ImageData iData, boolean update) {
        // When update is true, listeners are notified even if the image was not in the group.
        imageList.remove(iData);
        if (update)
            notifyListeners();
    }

    /**
     * Indicates if the given image is contained in this group.
     * 
     * @param iData
     *            the ImageData object to check
     * @return true if the ImageData object is in this group, and false
     *         otherwise.
     */
    public boolean contains(ImageData iData) {
        synchronized (imageList) {
            return imageList.contains(iData);
        }
    }

    /**
     * Returns the list of image IDs associated with this group.
     * 
     * @return the image ids
     */
    public ArrayList getImageList() {
        // Builds a fresh list of ids and leaves out null padding entries.
        ArrayList list = new ArrayList();
        ImageData iData = null;
        Iterator itr = imageList.iterator();
        while (itr.hasNext()) {
            iData = (ImageData) itr.next();
            if (iData != null) {
                list.add(iData.getID());
            }
        }
        return list;
    }

    /**
     * Returns the list of ImageData objects associated with this group.
     * 
     * @return the list of ImageData objects
     */
    public ArrayList getImageDataList() {
        // This is the group's own list, not a copy. Changes made through it bypass the duplicate
        // check, mutex handling and listeners.
        return imageList;
    }

    public ArrayList getImageDataList(ImageProject iProj) {
        return getImageDataList();
    }

    /**
     * Returns the same value as <code>String.compareTo</code>. The
     * value is based on the comparison of the group names of two
     * <code>ImageGroup</code> objects.
     * 
     * @param obj
     *            the Object to compare with. If it is not an ImageGroup object,
     *            a ClassCastException will be thrown.
     * @return a negative value if the current object is less than the obj
     *         object, 0 if they are equal, and a positive value otherwise.
     */
    public int compareTo(Object obj) {
        // Ordering and equality depend only on the name, and the mutexGroups TreeSet relies on
        // this ordering.
        return strGroupName.compareTo(((ImageGroup) obj).strGroupName);
    }

    /**
     * Returns true if <code>obj</code> is an ImageGroup object and its group
     * name is the same as this ImageGroup object.
     * 
     * @param obj
     *            the object to compare with
     * @return true if the two objects are the same, and false otherwise
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ImageGroup) {
            result = strGroupName.equals(((ImageGroup) obj).strGroupName);
        }
        return result;
    }

    /**
     * Called when an image has been moved in this group to a new location.
     * 
     * @param moveImage
     *            the image to move
     * @param prevImage
     *            the image to set before <code>moveImage</code> (null
     *            indicates that <code>moveImage</code> should be placed first
     *            in the collection).
     * @param nextImage
     *            the image to set after <code>moveImage</code> (null
     *            indicates that <code>moveImage</code> should be placed as the
     *            last object in the collection).
     */
    public void moveImage(ImageData moveImage, ImageData prevImage, ImageData nextImage) {
        // moveImage is taken out first, so the indexes found below are for the list without it.
        // Example: moving D with prev A and next B in [A, B, C, D] leaves [A, B, C]; B is at 1,
        // giving [A, D, B, C]. An image not yet in the list is simply inserted.
        imageList.remove(moveImage);
        // A null prevImage wins over nextImage.
        if (prevImage == null) {
            // put this object first.
            imageList.add(0, moveImage);
        } else if (nextImage == null) {
            // put this object last (for when we go down with the control key)
            imageList.add(moveImage);
        } else {
            int index;
            // When nextImage is the moved image itself, it is no longer in the list, so the image
            // goes right after prevImage.
            if (nextImage == moveImage) {
                index = imageList.indexOf(prevImage) + 1;
            } else {
                index = imageList.indexOf(nextImage);
            }
            // If the reference image is not in the list, indexOf gives -1 and the image goes to
            // the front.
            index = (index < 0) ? 0 : index;
            imageList.add(index, moveImage);
        }
        // all the right object manipulations are done
        // notify the tables to update and invoke selections
        notifyListeners();
    }

    /**
     * Called when a set of images has been moved in this group to a new
     * location (through dragging data in the table)
     * 
     * @param moveImages
     *            the ArrayList of images to move
     * @param prevImage
     *            the image to set before this set of images (null indicates we
     *            should add to the front)
     * @param nextImage
     *            the image to set after this set of images (null indicates we
     *            should add to the end)
     */
    public void moveImages(ArrayList moveImages, ImageData prevImage, ImageData nextImage) {
        // Each moved image is removed once, then the block is reinserted in moveImages order.
        for (int i = 0; i < moveImages.size(); i++) {
            imageList.remove(moveImages.get(i));
        }
        if (prevImage == null) {
            // put objects first.
            imageList.addAll(0, moveImages);
        } else if (nextImage == null) {
            // put objects last (for when we go down with the control key)
            imageList.addAll(moveImages);
        } else {
            int index;
            // Same rule as moveImage, keyed on the first moved image. An empty moveImages list
            // throws here.
            if (nextImage == moveImages.get(0)) {
                index = imageList.indexOf(prevImage) + 1;
            } else {
                index = imageList.indexOf(nextImage);
            }
            // if nextImage and prevImage not in the collection, then default to
            // putting it at the head of the collection.
            index = (index < 0) ? 0 : index;
            imageList.addAll(index, moveImages);
        }
        // all the right object manipulations are done
        // notify the tables to update and invoke selections
        notifyListeners();
    }

    /**
     * Returns a Document object reflecting the current state of this group.
     * 
     * @return
     * @throws ParserConfigurationException
     */
    public Document toXml() throws ParserConfigurationException {
        // The Document constructor and sortByFile read back the layout written here: root,
        // image-group-name, an image-list of image-name entries, then mutex-groups of mutex names.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(GROUP_TAG);
        doc.appendChild(root);
        root.appendChild(XmlUtils.createNode(doc, IMAGE_GROUP_NAME, strGroupName));
        // image-list
        Element temp = doc.createElement(IMAGE_LIST_TAG);
        root.appendChild(temp);
        Iterator itr = imageList.iterator();
        while (itr.hasNext()) {
            ImageData iData = (ImageData) itr.next();
            // Null padding slots are reported and left out, so reloading compacts the list.
            if (iData == null) {
                System.err.println("iData is null!! Group is holding a null image?!");
            } else {
                String imageName = iData.getID();
                temp.appendChild(XmlUtils.createNode(doc, IMAGE_NAME, imageName));
            }
        }
        Element mutex = doc.createElement(MUTEX_GROUPS_TAG);
        // Names come out sorted, because mutexGroups is a TreeSet ordered by name. Names still
        // waiting in mutexStrSet are not written.
        Iterator iter = mutexGroups.iterator();
        while (iter.hasNext()) {
            ImageGroup iGroup = (ImageGroup) iter.next();
            mutex.appendChild(XmlUtils.createNode(doc, MUTEX_TAG, iGroup.strGroupName));
        }
        root.appendChild(mutex);
        return doc;
    }

    /**
     * This class implements the Comparator interface and allows two ImageData
     * objects to be compared, either by their string representation or by an
     * EXIF value.
     * 
     * @see ImageData
     * @see Comparator
     */
    public static class CompareImages implements Comparator {
        private int sortType = DEFAULT_SORT;

        private int direction = 0;

        public CompareImages(int sortType, int direction) {
            this.sortType = sortType;
            this.direction = direction;
        }

        public int compare(Object obj1, Object obj2) {
            if (obj1 instanceof ImageData && obj2 instanceof ImageData) {
                int toReturn = 0;
                ImageData item1 = (ImageData) obj1;
                ImageData item2 = (ImageData) obj2;
                // Type 0 compares toString values. Types 1 to SORT_EXIF_LAST use
                // EXIF_AVAILABLE[sortType - 1], so type 1 means the first entry. Any other type
                // leaves every pair equal, and the stable Collections.sort keeps the current
                // order.
                if (sortType == DEFAULT_SORT) {
                    toReturn = (new SystemUtils.CompareStrings()).compare(item1.toString(), item2.toString());
                } else if (sortType >= 1 && sortType <= ImageData.SORT_EXIF_LAST) {
                    Object exif1 = item1.getExif(ImageData.EXIF_AVAILABLE[sortType - 1]);
                    Object exif2 = item2.getExif(ImageData.EXIF_AVAILABLE[sortType - 1]);
                    // Comparator is checked before Comparable. Values of mixed kinds, or null,
                    // compare equal.
                    if (exif1 instanceof Comparator && exif2 instanceof Comparator) {
                        toReturn = ((Comparator) exif1).compare(exif1, exif2);
                    } else if (exif1 instanceof Comparable && exif2 instanceof Comparable) {
                        toReturn = ((Comparable) exif1).compareTo(exif2);
                    } else {
                        toReturn = 0;
                    }
                }
                // Only direction 1 reverses; every other value sorts ascending.
                if (direction == 1) {
                    toReturn = -1 * toReturn;
                }
                return toReturn;
            } else {
                // Non-ImageData items, including null padding, compare equal to anything.
                return 0;
            }
        }

    }

    public interface ImageGroupListener {
        public void groupChanged(ImageGroup iGroup);
    }

}
