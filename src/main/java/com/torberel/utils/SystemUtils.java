package com.torberel.utils;

import com.torberel.utils.order.UploadOrder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Static helpers shared by the program: connection checks, string and number helpers, and the
 * month, day and state lists of the order forms.
 */
public final class SystemUtils {

	/**
	 * The site checkInternetConnection() asks when no host is given, the same one LabUtils asks.
	 */
	private static final String CONNECTION_TEST_URL = "http://www.cnn.com";

	/**
	 * Milliseconds a connection check waits to connect and to read.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;

	private SystemUtils() {
	}

	/**
	 * Orders strings without regard to case; strings equal but for case are then ordered by
	 * case, so the order is total. A null sorts first.
	 */
	public static class CompareStrings implements Comparator {

		public CompareStrings() {
		}

		public int compare(Object obj1, Object obj2) {
			if (obj1 == null || obj2 == null)
				return obj1 == null ? (obj2 == null ? 0 : -1) : 1;
			String str1 = obj1.toString();
			String str2 = obj2.toString();
			int toReturn = str1.compareToIgnoreCase(str2);
			return toReturn != 0 ? toReturn : str1.compareTo(str2);
		}
	}

	public static boolean checkInternetConnection() {
		return checkInternetConnection(CONNECTION_TEST_URL);
	}

	/**
	 * True when the host answers within the timeout, whatever its answer. The proxy settings
	 * reach the connection through the system properties SystemPreferences sets. Never throws.
	 */
	public static boolean checkInternetConnection(String strURL) {
		try {
			URLConnection conn = new URL(strURL).openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(CONNECTION_TIMEOUT);
			conn.setUseCaches(false);
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) conn;
				try {
					return http.getResponseCode() > 0;
				}
				finally {
					http.disconnect();
				}
			}
			conn.getInputStream().close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
		catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * UploadOrder.checkUploadConnected holds the loop: it asks until the connection is up or the
	 * user picks Cancel (false).
	 */
	public static boolean checkUploadConnected(Component parent) {
		return UploadOrder.checkUploadConnected(parent);
	}

	/**
	 * Splits s at every occurrence of token (taken literally) into a list of Strings, the inverse
	 * of joining the pieces with the token. "a--b" gives [a, b]; an empty or null s gives an empty
	 * list.
	 */
	public static ArrayList explodeString(String s, String token) {
		ArrayList list = new ArrayList();
		if (s == null || s.length() == 0)
			return list;
		if (token == null || token.length() == 0) {
			list.add(s);
			return list;
		}
		int start = 0;
		int index = s.indexOf(token);
		while (index != -1) {
			list.add(s.substring(start, index));
			start = index + token.length();
			index = s.indexOf(token, start);
		}
		list.add(s.substring(start));
		return list;
	}

	/**
	 * Rounds value half up to the given number of decimal places: (2.3456, 2) gives 2.35.
	 */
	public static double roundDouble(double value, double places) {
		double factor = Math.pow(10, places);
		return Math.round(value * factor) / factor;
	}

	/**
	 * Index is the month number (1 = January); index 0, "Month", stands for no month chosen.
	 */
	public static String[] getMonthsOfYear() {
		String[] months = {"Month", "January", "February", "March", "April", "May", "June",
				"July", "August", "September", "October", "November", "December"};
		return months;
	}

	/**
	 * Index is the day of the month; index 0, "Day", stands for no day chosen.
	 */
	public static String[] getNumberDaysInMonth() {
		String[] days = new String[32];
		days[0] = "Day";
		for (int ct = 1; ct < days.length; ct++)
			days[ct] = String.valueOf(ct);
		return days;
	}

	/**
	 * The name of month m, counted from 1 (January) as in getMonthsOfYear. 0 and any number
	 * outside 1..12 give "Month".
	 */
	public static String getMonthDescription(int m) {
		String[] months = getMonthsOfYear();
		if (m < 1 || m >= months.length)
			return months[0];
		return months[m];
	}

	/**
	 * The two-letter codes of the US states and the District of Columbia, in alphabetical order.
	 */
	public static String[] getStateAbbreviations() {
		String[] states = {"AK", "AL", "AR", "AZ", "CA", "CO", "CT", "DC", "DE", "FL", "GA", "HI",
				"IA", "ID", "IL", "IN", "KS", "KY", "LA", "MA", "MD", "ME", "MI", "MN", "MO", "MS",
				"MT", "NC", "ND", "NE", "NH", "NJ", "NM", "NV", "NY", "OH", "OK", "OR", "PA", "RI",
				"SC", "SD", "TN", "TX", "UT", "VA", "VT", "WA", "WI", "WV", "WY"};
		return states;
	}

	public static Dimension getScreenDimension() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/**
	 * Hides the dialog at once and disposes it later on the event thread.
	 */
	public static void hideAndRemoveDialog(final JDialog dialog) {
		if (dialog == null)
			return;
		dialog.setVisible(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.dispose();
			}
		});
	}

	/**
	 * The font families that come with Windows.
	 */
	public static String[] getDefaultWindowsFonts() {
		String[] fonts = {"Arial", "Arial Black", "Comic Sans MS", "Courier New", "Georgia",
				"Impact", "Lucida Console", "Lucida Sans Unicode", "Microsoft Sans Serif",
				"Palatino Linotype", "Symbol", "Tahoma", "Times New Roman", "Trebuchet MS",
				"Verdana", "Webdings", "Wingdings"};
		return fonts;
	}

	/**
	 * Records a failure the vendor should know about in the error log, which the program keeps
	 * in its log file.
	 */
	public static void notifyAdminOfError(String message) {
		System.err.println(new StringBuffer("ADMIN NOTICE ").append(new Date()).append(": ").append(message).toString());
	}
}
