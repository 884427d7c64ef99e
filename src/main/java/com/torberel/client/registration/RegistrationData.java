package com.torberel.client.registration;

/**
 * The registration state of one product: whether it is registered, whether it needs the online
 * check, and the end of its trial period.
 */
public class RegistrationData {

	boolean m_productIsRegistered = false;
	boolean m_connectionIsRequired = false;
	/** the end of the trial period, in ms since 1970 */
	String m_productData;
	/** the days left of the trial period; 0 or less once it has ended */
	int m_productDemoActualDays;

	/**
	 * A new trial period that starts now.
	 */
	public RegistrationData() {
		this(null, String.valueOf(System.currentTimeMillis()
				+ Registration.DemoPeriodTimeLimit * Registration.DemoTimeConversion));
	}

	/**
	 * @param productId the product's id
	 * @param expiryMs the end of the trial period, in ms since 1970. Text that is not a number
	 *            counts as a trial that has ended.
	 */
	public RegistrationData(String productId, String expiryMs) {
		long expiry;
		try {
			expiry = Long.parseLong(expiryMs.trim());
		}
		catch (RuntimeException e) {
			expiry = 0;
		}
		m_productData = String.valueOf(expiry);
		// A part of a day counts as a day, so the trial ends exactly at the expiry time.
		double daysLeft = (expiry - System.currentTimeMillis()) / (double) Registration.DemoTimeConversion;
		m_productDemoActualDays = (int) Math.ceil(daysLeft);
	}

	public void setRegistered(boolean registered) {
		m_productIsRegistered = registered;
	}

	public void setConnectionIsRequired(boolean required) {
		m_connectionIsRequired = required;
	}

	public String getProductData() {
		return m_productData;
	}

	/**
	 * @return the code saved for the connection flag
	 */
	public String getProductConnectionData() {
		return m_connectionIsRequired ? Registration.LPConnectionRequiredCode
				: Registration.LPNoConnectionRequiredCode;
	}

	/**
	 * Builds a product's data from the three values a registration file keeps for it. The
	 * product is registered only when its main line carries the product's code; the second line
	 * is then the value written for registered products, whose trial counts as ended at the time
	 * it was saved. Without a connection value (older files) no connection is required.
	 */
	static RegistrationData fromSavedValues(ProductInfo pinfo, String mainLine, String secondLine,
			String connection) {
		RegistrationData data = new RegistrationData(pinfo.getProductId(), secondLine == null ? "" : secondLine);
		data.setRegistered(mainLine != null && mainLine.indexOf(pinfo.getProductCode()) > -1);
		data.setConnectionIsRequired(connection != null
				&& !Registration.LPNoConnectionRequiredCode.equals(connection.trim()));
		return data;
	}
}
