/*
 * Lets the user name a remote host either by computer name or by four IP octets, resolves it
 * through InetAddress, and keeps the result for getHostName and getHostIP. The two radio buttons
 * call setEditType to enable one entry panel and disable the other. OK validates and resolves the
 * active entry, then disposes the parent dialog only on success. Cancel disposes it without
 * setting remoteHost, so both getters return null. Callers read the getters after the dialog has
 * closed.
 */
package com.torberel.client;

import com.torberel.utils.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import layout.TableLayout;

public class AddRemoteHostPanel extends JPanel implements ActionListener
{
	/**
	 * Disposed on Cancel and after a successful OK.
	 */
	private JDialog parent = null; 
	/**
	 * One field per octet, index 0 being the leftmost.
	 */
	private JTextField[] ipAddress = new JTextField[4];
	private JTextField hostName = null;
	private JButton jbBrowse = null;
	private JButton jbOK = null;
	private JButton jbCancel = null;
	private JRadioButton jrbIP = null;
	private JRadioButton jrbName = null;
	private JPanel jpIP = null;
	private JPanel jpName = null;
	/**
	 * Stays null until OK resolves a host, and the getters report null until then.
	 */
	private InetAddress remoteHost = null;
	private static final int EDIT_NAME = 0;
	private static final int EDIT_IP = 1;
	
	public AddRemoteHostPanel(JDialog parent)
	{
		this.parent = parent;
		buildDisplay();
	}
	
	private void buildDisplay()
	{
		double border = 10;
		      
		// Row indices: 1 the name radio button, 2 the name panel, 4 the IP radio button, 5 the IP
		// panel, 7 the button row.
		double[][] size1 =
		{
			{ border, TableLayout.FILL, border }, 															// Columns
		    { border, 0.1, TableLayout.FILL, border, 0.1, TableLayout.FILL, border, 0.2, border } 	// Rows
		};
		
		setLayout(new TableLayout(size1));
		
		ButtonGroup buttonGroup = new ButtonGroup();
		
		jrbName =  new JRadioButton("Add by Computer Name", false);
		jrbName.addActionListener(this);
		buttonGroup.add(jrbName);
		this.add(jrbName, "1,1");
		
		double[][] size3 =
		{
			{ border, 0.7, 0.3, border }, 															// Columns
		    { border, 0.5, 0.5, border } 	// Rows
		};
		
		jpName = new JPanel(new TableLayout(size3));
		jpName.setBorder(new EtchedBorder());
		jpName.add(new JLabel("Enter the remote computer's name:"), "1,1,2,1");
		hostName = new JTextField();
		jpName.add(hostName, "1,2");
		this.add(jpName, "1,2");
		
		jrbIP =  new JRadioButton("Add by IP address", true);
		jrbIP.addActionListener(this);
		buttonGroup.add(jrbIP);
		this.add(jrbIP, "1,4");
		
		// Octet fields go in columns i*3+1, that is 1, 4, 7 and 10, and dots in i*3+3, that is 3,
		// 6 and 9. For example, i=2 puts its field at "7,2" and its dot at "9,2".
		double[][] size2 =
		{
			{ border, 0.25, 5, 5, 0.25, 5, 5, 0.25, 5, 5, 0.25, border }, // Columns
		    { border, 0.5, 0.5, border } // Rows
		};
		
		jpIP = new JPanel(new TableLayout(size2));
		jpIP.setBorder(new EtchedBorder());
		jpIP.add(new JLabel("Enter the remote computer's IP address:"), "1,1,10,1");
		
		for(int i=0; i<4; i++)
		{
			ipAddress[i] = new JTextField();
			jpIP.add(ipAddress[i], new StringBuffer(String.valueOf(i*3+1)).append(",2").toString());
			// No dot follows the last octet.
			if (i != 3)
			{
				jpIP.add(new JLabel("<html><b>."), new StringBuffer(String.valueOf(i*3+3)).append(",2").toString());
			}
		}

		this.add(jpIP, "1,5");
		
		double[][] size4 =
		{
			{ TableLayout.FILL, 0.25, 10, 0.25, 10 }, // Columns
		    { TableLayout.FILL, 28, 10 } // Rows
		};
		
		JPanel buttonPanel = new JPanel(new TableLayout(size4));
		jbCancel = new JButton("Cancel");
		jbOK = new JButton("OK");
		jbCancel.addActionListener(this);
		jbOK.addActionListener(this);
		buttonPanel.add(jbCancel, "1,1");
		buttonPanel.add(jbOK, "3,1");
		this.add(buttonPanel, "1,7");
		
		// Programmatic setSelected fires no ActionEvent, so setEditType is called explicitly to
		// match the enabled panel to the selected button.
		jrbName.setSelected(true);
		setEditType(EDIT_NAME); 
	}
	
	public String getHostName()
	{
		if (remoteHost != null)
		{
			String name = remoteHost.getHostName();
			String ip = remoteHost.getHostAddress();
			if (name.equals(ip))
			{
				return name;
			}
			else
			{
				return remoteHost.getCanonicalHostName();
			}
		}
		
		return null;
	}
	
	public String getHostIP()
	{
		return (remoteHost != null ? remoteHost.getHostAddress() : null);
	}
	
	/**
	 * An unknown mode changes nothing and returns false; the callers here ignore the result.
	 */
	private boolean setEditType(int mode)
	{
		boolean result = true;
		switch(mode)
		{
			case EDIT_NAME:
				SwingUtils.enableEntireComponent(jpName, true);
				SwingUtils.enableEntireComponent(jpIP, false);
				break;
			case EDIT_IP:
				SwingUtils.enableEntireComponent(jpIP, true);
				SwingUtils.enableEntireComponent(jpName, false);
				break;
			default:
				result = false;
		}
		return result;
	}
	
   public void actionPerformed(ActionEvent ae)
   {
      Object source = ae.getSource();
      if(source == jbBrowse)
      {
      }
      else if (source == jbCancel)
      {
      	parent.dispose();
      }
      else if (source == jbOK)
      {
      	// The enabled state of the IP panel serves as the current mode, kept in step by
      	// setEditType.
      	if (jpIP.isEnabled())
      	{
      		byte[] ip = new byte[4];
      		
         	try
         	{
         		for(int i=0; i<4; i++)
	      		{
         			// Empty or non-numeric text also throws NumberFormatException, so it gets the
         			// same warning as an out-of-range value.
         			int temp = Integer.parseInt(ipAddress[i].getText());
         			if (temp < 0 || temp > 255)
         			{
         				throw new NumberFormatException();
         			}
         			
	      			// Values 128 to 255 become negative bytes, e.g. 200 becomes -56, but the bit
	      			// pattern and so the address are unchanged.
	      			ip[i] = (byte) temp;
	      		}
         		
               remoteHost = InetAddress.getByAddress(ip);
               // The dialog stays open on any failure so the user can correct the entry.
               parent.dispose();
           	}
           	catch (NumberFormatException e)
           	{
            	JOptionPane.showMessageDialog(this, "The IP address entered is not valid, each number must be between 0 and 255", "Invalid IP", JOptionPane.WARNING_MESSAGE);
         	}
         	catch (UnknownHostException e)
			{
            	JOptionPane.showMessageDialog(this, new StringBuffer("Unable to locate a host at ").append(ipAddress[0].getText()).append(".").append(ipAddress[1].getText()).append(".").append(ipAddress[2].getText()).append(".").append(ipAddress[3].getText()).toString(), "Invalid IP", JOptionPane.WARNING_MESSAGE);
			}
      	}
      	else
      	{
      		try
            {
      			String name = hostName.getText();
      			// Only a completely empty name is rejected here; anything else goes to resolution.
      			if (!name.equals(""))
      			{
      				// getByName may perform a name lookup, and it also accepts a literal IP
      				// address typed as the name.
      				remoteHost = InetAddress.getByName(hostName.getText());
      				parent.dispose();
      			}
      			else
      			{
      				JOptionPane.showMessageDialog(this, "You need to enter a host name.", "Invalid Host Name", JOptionPane.WARNING_MESSAGE);
      			}
            }
            catch (UnknownHostException e)
			{
            	JOptionPane.showMessageDialog(this, new StringBuffer("Unable to locate host ").append(hostName.getText()).toString(), "Invalid Host Name", JOptionPane.WARNING_MESSAGE);
			}
      	}
      }
      else if (source == jrbIP)
      {
      	setEditType(EDIT_IP);
      }
      else if (source == jrbName)
      {
      	setEditType(EDIT_NAME);
      }
   }
}
