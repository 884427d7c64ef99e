/*
 * Models three fixed ranking groups, "Yes", "No" and "Maybe", whose position in RANK_GROUP_NAMES
 * (0 to 2) selects their name, icons and shortcut keys. The "Maybe" group is the default and is
 * seeded with every image in the project when built. createRankedGroups builds all three in index
 * order, sorts them by rank through compareTo, and marks each pair as mutually exclusive. The
 * index is written into the group's XML and read back by the Document constructor.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemResources;
import com.torberel.utils.XmlUtils;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RankedImageGroup extends ImageGroup
{
  /**
   * A full group name is this prefix plus the rank name, e.g. "Ranking - Yes".
   */
  public static final String RANK_GROUP_PREFIX = "Ranking - ";

  public static final String RANK_GROUP_SUFFIX = "";

  private static final String RANK_GROUP_NAMES[] =
  { "Yes", "No", "Maybe" };

  /**
   * This array, LARGE_ICONS and SHORTCUT_KEYS are parallel to RANK_GROUP_NAMES; "Maybe" has no
   * icon, so its icon getters return null.
   */
  private static final ImageIcon SMALL_ICONS[] =
  { SystemResources.getImageIcon("Star16.png"),
      SystemResources.getImageIcon("RedX16.png"), null };

  private static final ImageIcon LARGE_ICONS[] =
  { SystemResources.getImageIcon("Star24.png"),
      SystemResources.getImageIcon("RedX20.png"), null };

  /**
   * Yes uses 3, No uses 1 and Maybe uses 2, each on the main row or the numeric keypad.
   */
  public static final int SHORTCUT_KEYS[][] =
  { new int[]
  { KeyEvent.VK_3, KeyEvent.VK_NUMPAD3 }, new int[]
  { KeyEvent.VK_1, KeyEvent.VK_NUMPAD1 }, new int[]
  { KeyEvent.VK_2, KeyEvent.VK_NUMPAD2 } };

  private static final int DEFAULT_GROUP_INDEX = 2;

  private static final String INDEX_TAG = "group-index";

  private int groupIndex = -1;

  public RankedImageGroup(int index, ImageProject iProj)
  {
    // index must be 0, 1 or 2, or the name lookup throws ArrayIndexOutOfBoundsException.
    super(getFullName(RANK_GROUP_NAMES[index]), iProj);
    groupIndex = index;
    // groupIndex is set on the line above, so isDefault already sees the right index here.
    if (isDefault())
    {
      Iterator iter = iProj.getAllGroup().getImageDataList().iterator();
      while (iter.hasNext())
        addImage((ImageData) iter.next());
    }
  }

  public RankedImageGroup(File file, ImageProject iProj) throws Exception
  {
    this(XmlUtils.getDocument(file), iProj);
  }

  public RankedImageGroup(Document doc, ImageProject iProj)
  {
    super(doc, iProj);
    // The group-index text must parse as an int, or Integer.valueOf throws NumberFormatException.
    groupIndex = Integer.valueOf(XmlUtils.getNodeValue((Element) doc
        .getFirstChild(), INDEX_TAG)).intValue();
  }

  public static Set createRankedGroups(ImageProject iProj)
  {
    // Create the Ranking Groups.  
    // NOTE: The DEFAULT group must be created last.
    Set rankGroups = new TreeSet();
    // Index 2, the default, is built last because the loop runs in array order.
    for (int i = 0; i < RANK_GROUP_NAMES.length; i++)
    {
      RankedImageGroup rig = new RankedImageGroup(i, iProj);
      rankGroups.add(rig);
    }
    makeSetMutuallyExclusive(rankGroups, true);

    return rankGroups;
  }

  // Note: this doesn't care about the default group, 
  // the outside world does.
  public static void makeSetMutuallyExclusive(Set set, boolean makeExclusive)
  {
    Iterator iter = set.iterator();
    while (iter.hasNext())
    {
      ImageGroup curGroup = (ImageGroup) iter.next();
      Iterator innerIter = set.iterator();
      while (innerIter.hasNext())
      {
        ImageGroup group = (ImageGroup) innerIter.next();
        if (group != curGroup)
          makeMutuallyExclusive(group, curGroup, makeExclusive);
      }
    }
  }

  public static String getFullName(String rankName)
  {
    return new StringBuffer(RANK_GROUP_PREFIX).append(rankName).toString();
  }

  public boolean isPermanent()
  {
    return true;
  }

  public boolean isDefault()
  {
    if (groupIndex == DEFAULT_GROUP_INDEX)
      return true;
    return false;
  }

  public String getRankName()
  {
    // Strips the prefix and the suffix. For "Ranking - No" the prefix is found at 0, so the start
    // becomes 10; the empty suffix leaves the end at the name length, which gives "No". A name
    // without the prefix is returned whole from 0.
    String name = getGroupName();
    int prefixIndex = -1;
    if (!RANK_GROUP_PREFIX.equals(""))
      prefixIndex = name.indexOf(RANK_GROUP_PREFIX);
    if (prefixIndex == -1)
      prefixIndex = 0;
    else
      prefixIndex += RANK_GROUP_PREFIX.length();

    int suffixIndex = -1;
    if (!RANK_GROUP_SUFFIX.equals(""))
      suffixIndex = name.indexOf(RANK_GROUP_SUFFIX);
    if (suffixIndex == -1)
      suffixIndex = name.length();

    return name.substring(prefixIndex, suffixIndex);
  }

  public ImageIcon getSmallIcon()
  {
    return SMALL_ICONS[groupIndex];
  }

  public ImageIcon getLargeIcon()
  {
    return LARGE_ICONS[groupIndex];
  }

  public int[] getShortcutKeys()
  {
    return SHORTCUT_KEYS[groupIndex];
  }

  public boolean isShortcutKey(int keyCode)
  {
    boolean result = false;
    // Linear scan of this group's two keys; VK_1 or VK_NUMPAD1 match only the "No" group.
    int[] shortcutKeys = SHORTCUT_KEYS[groupIndex];
    for (int i = 0; i < shortcutKeys.length; i++)
    {
      if (shortcutKeys[i] == keyCode)
      {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Builds a new list of IDs on each call, skipping null entries and images marked as trash.
   */
  public ArrayList getImageList()
  {
    ArrayList list = new ArrayList();
    ImageData iData = null;
    Iterator itr = imageList.iterator();

    while (itr.hasNext())
    {
      iData = (ImageData) itr.next();
      if (iData != null && !iData.isTrash())
        list.add(iData.getID());
    }

    return list;
  }

  /**
   * Applies the same filter but returns the ImageData objects themselves.
   */
  public ArrayList getImageDataList()
  {
    ArrayList list = new ArrayList();
    ImageData iData = null;
    Iterator itr = imageList.iterator();

    while (itr.hasNext())
    {
      iData = (ImageData) itr.next();
      if (iData != null && !iData.isTrash())
        list.add(iData);
    }

    return list;
  }

  public Document toXml() throws ParserConfigurationException
  {
    Document doc = super.toXml();
    // The root element comes from the superclass document; group-index is appended under it so the
    // Document constructor can restore the index.
    Element root = (Element) doc.getElementsByTagName("lab-prints-group").item(0);
    root.appendChild(XmlUtils.createNode(doc, INDEX_TAG, new Integer(
        groupIndex)));
    return doc;
  }

  /**
   * Orders groups by the first RANK_GROUP_NAMES entry matching either name, giving Yes < No <
   * Maybe. With this = No and obj = Yes, i = 0 matches obj and returns 1. A non-ranked obj, or
   * names matching no entry, give -1.
   */
  public int compareTo(Object obj)
  {
    int result = -1;
    if (this == obj)
    {
      result = 0;
    } else if (obj instanceof RankedImageGroup)
    {
      RankedImageGroup rankGroup = (RankedImageGroup) obj;
      for (int i = 0; i < RANK_GROUP_NAMES.length; i++)
      {
        String fullName = getFullName(RANK_GROUP_NAMES[i]);
        if (fullName.equals(getGroupName()))
        {
          result = -1;
          break;
        } else if (fullName.equals(rankGroup.getGroupName()))
        {
          result = 1;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Uses the same rank order as compareTo, but places non-ranked objects after ranked ones and
   * treats two non-ranked objects as equal (0).
   */
  public static class RankedComparator implements Comparator
  {
    public RankedComparator()
    {
    }

    public int compare(Object obj1, Object obj2)
    {
      int result = 0;
      if (obj1 instanceof RankedImageGroup && obj2 instanceof RankedImageGroup)
      {
        RankedImageGroup rankGroup1 = (RankedImageGroup) obj1;
        RankedImageGroup rankGroup2 = (RankedImageGroup) obj2;
        for (int i = 0; i < RANK_GROUP_NAMES.length; i++)
        {
          String fullName = getFullName(RANK_GROUP_NAMES[i]);
          if (fullName.equals(rankGroup1.getGroupName()))
          {
            result = -1;
            break;
          } else if (fullName.equals(rankGroup2.getGroupName()))
          {
            result = 1;
            break;
          }
        }
      } else if (obj1 instanceof RankedImageGroup)
      {
        result = -1;
      } else if (obj2 instanceof RankedImageGroup)
      {
        result = 1;
      }
      return result;
    }
  }
}
