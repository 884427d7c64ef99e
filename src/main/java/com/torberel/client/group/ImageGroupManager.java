package com.torberel.client.group;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import layout.TableLayout;

/**
 * This class manages the user interface for adding and removing image groups.
 * 
 * @see ImageGroup
 * @see ImageMain
 * 
 */
public class ImageGroupManager {

	private static final String DEFAULT_INPUT_STRING = 
		"<html><P>Please enter in a name for this group."
		+ "<P>The length must be less than 100 characters.</html>";

	/**
	 * @return true if a new group was added, and false otherwise.
	 */
	public static boolean addImageGroup(ImageProject iProj, JButton jbtn)
	{
		// Loops until the user cancels, closes the dialog or enters an acceptable name. Each retry
		// rebuilds the panel and shows msg.
		String msg = DEFAULT_INPUT_STRING;
		do
		{
			double p = TableLayout.PREFERRED;
			double[][] size =
			{ { p }, { p, 5, p, 5, p } };
			JPanel msgPane = new JPanel(new TableLayout(size));
			JCheckBox cb = new JCheckBox("Make this a default group");
			JTextField tf = new JTextField();
			JLabel msgLabel = new JLabel();
			msgLabel.setText(msg);
			msgPane.add(msgLabel, "0, 0");
			msgPane.add(tf, "0, 2");
			msgPane.add(cb, "0, 4");
			Object[] options = {"OK", "Cancel"};
			tf.setFocusable(true);
			tf.requestFocus(true);
			int ans = JOptionPane.showOptionDialog(jbtn, msgPane,
					"Group Name?", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, null);
			String str = tf.getText();
			str = str.trim();
			// Cancel is index 1 in the options array.
			if (ans == 1 || ans==JOptionPane.CLOSED_OPTION)
			{
				return false;
			}
			else if ("".equals(str))
			{
				// A blank or all-space name shows the prompt again unchanged.
				msg = DEFAULT_INPUT_STRING;
			}
			else //do check!
			{

				// The name is checked after trimming. The default-group preference is saved before
				// the group is created, so it stays stored even if addGroup returns false.
				if (checkGroupName(str, iProj))
				{
					if (cb.isSelected())
					{
						SystemPreferences.addDefaultGroupName(str);
						SystemPreferences.saveSystemPreferences();
					}
					return iProj.addGroup(str);
				}

				//invalid name
				msg = "Invalid group name. Please enter a different name.";
			}			
		}
		while (true);
	}

	/**
	 * Displays a JDialog showing a listing of the current groups created for
	 * the workspace. The user can select a group and remove it. This
	 * operation, however does not undo the tagging operation associated with
	 * the group.
	 * 
	 */
	public static void removeImageGroup(final ImageProject iProj, final JButton jbtn)
	{
		if (iProj == null)
		{
			JOptionPane.showMessageDialog(null, "No project available");
			return;
		}
		// Permanent groups are never offered for removal.
		Object[] groups = iProj.getGroups();
		List nonPermList = null;
		if (groups != null)
		{
			nonPermList = new ArrayList();
			for (int i = 0; i < groups.length; i++)
			{
				if (((ImageGroup) groups[i]).isPermanent() == false)
				{
					nonPermList.add(groups[i]);
				}
			}
		}

		if (nonPermList == null || nonPermList.size() == 0)
		{
			String msg =
				"<html>You have not created any groups you can remove.<p> </p>"
				+ "<p>PLEASE NOTE: You cannot remove the All, Ungrouped, </p>"
				+ "<p>Trash, or Ranking groups because they are used by </p>"
				+ "<p>the program.</p></html>";
			JOptionPane.showMessageDialog(jbtn, msg, "No groups to remove",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		final JDialog dialog = new JDialog(ImageMain.mainImageMain);
		dialog.setTitle("Remove Group");
		dialog.setModal(true);
		
		dialog.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;

		final JList listGroups = new JList();
		listGroups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listGroups.setCellRenderer(new ImageGroupListCellRenderer());
		JScrollPane pane = new JScrollPane(listGroups);
		dialog.getContentPane().add(pane, gbc);

		listGroups.setListData(nonPermList.toArray());

		// do the ok and cancel buttons.
		JButton btnCancel = new JButton("Cancel");
		btnCancel.setMnemonic('C');
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.getContentPane().removeAll();
				dialog.setVisible(false);
				dialog.dispose();
			}
		});
		JButton btnDelete = new JButton("Remove");
		btnDelete.setMnemonic('D');
		btnDelete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ImageGroup iGroup =
					(ImageGroup) listGroups.getSelectedValue();
				if (iGroup == null)
				{
					JOptionPane.showMessageDialog(dialog,
							"Please select a group to remove.",
							"Select group", JOptionPane.WARNING_MESSAGE);
					return;
				}
				String msg = "<html>Are you sure you want to remove the <p>"
							+ iGroup.toString()
							+ " group?";
				String[] defNames =
					SystemPreferences.getDefaultGroupNames();
				int defaultGroup = -1;
				JCheckBox cb = null;
				// Scans from the end and stops at the first match, so defaultGroup holds the last
				// index with this name.
				for (int x = defNames.length - 1; x >= 0
						&& defaultGroup == -1; x--)
				{
					if (defNames[x].equals(iGroup.toString()))
					{
						defaultGroup = x;
					}
				}
				JPanel temp = new JPanel();
				JLabel msgPane = new JLabel();
				JPanel message = new JPanel();
				message.setLayout(new BorderLayout());
				if (defaultGroup == -1)
				{
					msg += ".</html>";
					temp.add(msgPane);
				}
				else
				{
					msg += "</html>";
					temp.setLayout(new BorderLayout());
					cb = new JCheckBox("Also remove as default group");
					temp.add(msgPane, "Center");
					temp.add(cb, "South");
				}
				msgPane.setText(msg);
				message.add(temp, "Center");
				// In Swing a component has one parent, so adding cb here moves it out of temp and
				// into message.
				if (cb != null)
				{
					message.add(cb, "South");
				}
				Object[] options = new Object[] { "No", "Yes" };
				int n = JOptionPane.showOptionDialog(jbtn, message,
						"Are you sure?", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options,
						options[1]);
				// The options are No then Yes, so 1 means Yes. Closing the dialog gives -1 and
				// cancels.
				if (n != 1)
				{
					return;
				}

				// iProj call to delete group
				if (iProj.deleteGroup(iGroup))
				{
					// Preferences change only after the project confirms the deletion.
					dialog.getContentPane().removeAll();
					dialog.setVisible(false);
					dialog.dispose();
					// remove information from preferences if they
					// selected the proper option.
					if (cb != null && cb.isSelected() == true)
					{
						SystemPreferences
								.removeDefaultGroupName(iGroup.toString());
						SystemPreferences.saveSystemPreferences();
					}
				}
				else
				{
					JOptionPane.showMessageDialog(null,
							"Delete failed on group!");

				}
			}
		});
		JPanel pnl = new JPanel(new GridLayout(1, 0));
		pnl.add(btnCancel);
		pnl.add(btnDelete);
		gbc.gridy++;
		gbc.weighty = 0;
		dialog.getContentPane().add(pnl, gbc);

		Rectangle rect = ImageMain.mainImageMain.getBounds();
		Point p = jbtn.getLocation();
		int w = 250;
		if (SystemPreferences.isMac)
		{
			w = 350;
			dialog.setResizable(false);
		}
		// setSize takes width, then height: 200 wide and 250 tall, or 350 tall on Mac.
		dialog.setSize(200, w);
		// Puts the dialog's left edge 100 pixels left of the button's right edge, adding the
		// button's position within its parent to the frame origin. A frame at x 50 and a button at
		// x 300, 80 wide, give x = 330.
		int x = ((int) rect.getX()) + ((int) p.getX())
				+ jbtn.getWidth() - 100;
		int y = ((int) rect.getY()) + ((int) p.getY());
		dialog.setLocation(x, y);
		dialog.setVisible(true);
	}

	/**
	 * Check the group name for two things: 1. Is this group name unique to the
	 * ones we are currently using. 2. Does this name confirm with the
	 * directory's naming conventions.
	 * 
	 * @param name
	 * @return true if the group is a valid name (no conflicts, and syntax
	 *         fine), and false otherwise.
	 */
	private static boolean checkGroupName(String name, ImageProject iProj)
	{
		// A null group array or a null name is rejected.
		Object[] objs = iProj.getGroups();
		if (objs == null || name == null)
			return false;

		// first do syntax checking!
		if (checkBadGroupNameSyntax(name))
		{
			return false;
		}

		// now do a case-insensitive search to see if there is another
		// group with that name.
		for (int ct = 0; ct < objs.length; ct++)
		{
			// Duplicates are found ignoring case, so "Family" is refused when "family" exists.
			if (((ImageGroup) objs[ct]).getGroupName()
				.equalsIgnoreCase(name))
			{
				return false;
			}
		}

		// error if the name is the same as a core group name
		if (name.equalsIgnoreCase(ImageGroup.ALL_GROUP_NAME)
				|| name.equalsIgnoreCase(ImageGroup.UNGROUPED_GROUP_NAME)
				|| name.equalsIgnoreCase(ImageGroup.COMPOSITE_GROUP_NAME)
				|| name.equalsIgnoreCase(ImageGroup.TRASH_GROUP_NAME)
				|| name.equalsIgnoreCase(ImageGroup.ORDERED_IMAGES_GROUP_NAME))
		{
			return false;
		}
		return true;
	}

	/**
	 * Check the group name for several directory-naming conventions.
	 * 
	 * @param name
	 *            the group name to check
	 * @return true if there is some illegal name in the group name, and false
	 *         otherwise.
	 */
	private static boolean checkBadGroupNameSyntax(String name)
	{
		boolean retval = false;
		int len = name.length();
		// A name of exactly 100 characters is still accepted; only longer ones fail.
		if (len > 100)
		{
			retval = true;
		}
		else
		{
			for (int ct = 0; ct < len; ct++)
			{
				char c = name.charAt(ct);
				// Any one of these characters, including '~', marks the name as bad.
				if (c == '\\' || c == '/' || c == ':' || c == '*' || c == '?'
						|| c == '\"' || c == '>' || c == '<' || c == '|'
						|| c == '~')
				{
					retval = true;
					break;
				}
			}
		}
		return retval;
	}

}
