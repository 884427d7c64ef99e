package com.torberel.utils;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * The Expiration class keeps track of the remaining trial run time
 * in an encrypted settings file and unlocks the full version when
 * a valid registration code is entered.
 */

public class Expiration	{
	private static Map mapExpiration = new HashMap();
	private static boolean full = false;
	private static boolean trial = false;
	private String algorithm = "DES";
	private SecretKey keyFile;
	private SecretKey keyAccess;
	private Cipher cipher;
	private File file;
	private String key; // the real key
	private String keyAttempt; // the user tried key
	private Date now;
	private long runTime;
	private DateFormat dateFormat;

	private static final String initDateString = "today is the start date";

	public static Expiration getInstance(String path){
		Expiration ret;

		ret = (Expiration) mapExpiration.get(path);

		if( ret == null ) {
			ret = new Expiration(path);
			mapExpiration.put(path, ret);
		}

		return ret;
	}

	private Expiration(String path){
		byte[] keyDataAccessCode = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
		byte[] keyDataFile = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
		keyFile = new SecretKeySpec(keyDataFile, algorithm);
		keyAccess = new SecretKeySpec(keyDataAccessCode, algorithm);

		dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL);
		now = new Date();
		full = false;
		trial = false;

		try	{
			file = new File(path);
			cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, keyFile);

			BufferedReader in = new BufferedReader
				(new InputStreamReader
					(new CipherInputStream(new FileInputStream(file),cipher)));

			char[] chars = new char[2];
			in.read(chars);
			int len = Integer.parseInt(new String(chars));
			chars = new char[len];
			in.read(chars);
			key = new String(chars);

			keyAttempt = in.readLine();

			// make the date last saved for real time issues.
			String tmp = in.readLine();
			Date lDate = null;

			if( tmp.equals(initDateString) )
				lDate = new Date();
			else
				lDate = dateFormat.parse(tmp);

			runTime = Long.parseLong(in.readLine());
			in.close();

			// check if the user has given us a good key
			cipher.init(Cipher.ENCRYPT_MODE, keyAccess);
			String s = new String(cipher.doFinal(keyAttempt.getBytes()));

			if( compareStrings(s, key) ){
				full = true;
			}else{
				// double check user time issues
				long timeLast = lDate.getTime();
				long timeNow = now.getTime();

				if( timeNow > timeLast ){
					runTime = (runTime - timeNow) + timeLast;
				}

				if( runTime >= 0 )
					trial = true;

				saveSettings();
			}

		}catch(Exception e) {
			//it is possible the file failed to open/exist
		}
	}

	/**
	 * Writes the settings back to the encrypted file.
	 */
	public void saveSettings()
	{
		try	{
			cipher.init(Cipher.ENCRYPT_MODE, keyFile);
			PrintStream out = new PrintStream
				(new CipherOutputStream
					(new FileOutputStream(file),cipher));

			int i = key.length();

			if( i < 10 )
				out.print(0);

			out.print(String.valueOf(i));
			out.print(key);
			out.print(keyAttempt+"\n");
			out.print(dateFormat.format(now)+"\n");
			out.print(runTime+"\n");
			out.close();
		}catch(Exception e){
			//something bad like, no more disk space or no access
		}
	}

	public void showDialog(Component parent, String compName){
		String msgString = "Enter your registration code.";
		JTextField textField = new JTextField(10);
		Object[] array = {msgString, textField};

		String btnString1 = "Enter";
		String btnString2 = "Cancel";
		Object[] options = {btnString1, btnString2};

		final JOptionPane pane = new JOptionPane(array,
			                                     JOptionPane.QUESTION_MESSAGE,
			                                     JOptionPane.YES_NO_OPTION,
			                                     null,
			                                     options,
			                                     options[0]);

		JDialog dialog = pane.createDialog(parent, compName + " Registration");
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent we){
				pane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});

		dialog.show();

		if( pane.getValue().equals("Enter") ){
			tryAccessCode( textField.getText());

			if( !isFullVersion() ){
				JOptionPane.showMessageDialog(parent, "Invalid registration code.");
			}
		}
	}

	public void showWarning(Component parent, String compName){
		if( trial ){
			JOptionPane.showMessageDialog(parent,
										  "This trial version  of the " + compName + " will expire in\n"
										  + remainingTime(runTime),
										  compName,
										  JOptionPane.PLAIN_MESSAGE);
		}
	}

	public static String remainingTime(long millisecs){
		long mins = millisecs/(1000*60);
		long hours = mins/60;
		long days = hours/24;

		return String.valueOf(days) + " Days "
			   + String.valueOf(hours % 24) + " Hours "
			   + String.valueOf(mins % 60) + " Minutes";
	}

	/**
	 * Encrypts the given code with the access key and compares it with
	 * the stored key. On a match the full version is unlocked and the
	 * settings are saved.
	 */
	public void tryAccessCode(String s){
		if( !full ){
			keyAttempt = s;

			String str = "";
			try	{
				cipher.init(Cipher.ENCRYPT_MODE, keyAccess);
				str = new String(cipher.doFinal(keyAttempt.getBytes()));
			}catch(Exception e) {}

			if( compareStrings(str, key) ){
				trial = false;
				full = true;
				saveSettings();
			}
		}
	}

	private static boolean compareStrings(String s1, String s2){
		byte[] b1 = s1.getBytes();
		byte[] b2 = s2.getBytes();

		if( b1.length != b2.length ){
			return false;
		}else{
			for( int i = 0; i < b1.length; i ++ ){
				if( b1[i] != b2[i] ){
					return false;
				}
			}

			return true;
		}
	}

	public static boolean isFullVersion(){
		return full;
	}

	/**
	 * Returns true while the trial period is still running.
	 * False otherwise..
	 */
	public static boolean isTrialVersion(){ return trial; }

	/**
	 * Returns true if neither the full version nor a running trial is available.
	 */
	public static boolean hasExpired(){
		
		if( !trial && !full ) return true;

		return false; 
	}
}
