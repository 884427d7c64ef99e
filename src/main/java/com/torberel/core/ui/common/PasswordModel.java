package com.torberel.core.ui.common;

/**
 * Holds the expected credentials. A null user name or password means that part is not checked.
 */
public class PasswordModel
{
	private String loginUserName = null;
	private String loginPassword = null;
	private boolean isLoggedIn = false;

	/**
	 * Constructor when only a Password is required
	 */
	public PasswordModel(String password)
	{
		this(null, password);
	}

	/**
	 * General constructor
	 */
	public PasswordModel(String userName, String password)
	{
		loginUserName = userName;
		loginPassword = password;
	}

	/**
	 * Logs in with a password alone; userName does not have to be specified
	 */
	public boolean login(String password)
	{
		return login(null, password);
	}

	/**
	 * Logs in with a userName and password
	 */
	public boolean login(String userName, String password)
	{
		// With no expected user name, any name passes, including null. With both values null,
		// every login succeeds.
		boolean isValidUser = true;
		if (loginUserName != null)
			isValidUser = loginUserName.equals(userName);
		// Each call replaces the previous state, so a failed attempt leaves the model logged out.
		isLoggedIn = isValidUser && (loginPassword == null || loginPassword.equals(password));

		return isLoggedIn;
	}

	/**
	 * Logs out without prompting for a password
	 */
	public void logout()
	{
		isLoggedIn = false;
	}

	/**
	 * Indicates whether login was successful or not
	 */
	public boolean isLoggedIn()
	{
		return isLoggedIn;
	}

	/**
	 * Indicates whether a username is required in logging in
	 */
	public boolean isUserNameRequired()
	{
		if (loginUserName != null)
			return true;
		else
			return false;
	}

	/**
	 * Indicates whether a password is required to login
	 */
	public boolean isPasswordRequired()
	{
		if (loginPassword != null)
			return true;
		else
			return false;
	}
}
