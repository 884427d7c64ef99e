/*
 * Holds the studio contact and lab account details for the next order, filled from system
 * preferences and the current lab entry and written back to them. The constructor, given a
 * catalog, takes the current lab from its StudioCatalogManager, loads the profile, then sets the
 * studio id from Registration. Setters store "" for null and getters return "" for null, so
 * callers never receive null. Catalog flags decide which fields are mandatory, and isProfileIntact
 * and getInputWarningMessages apply the same four checks, so the first returns false exactly when
 * the second lists at least one item.
 */
package com.torberel.core;

import com.torberel.client.registration.Registration;
import com.torberel.core.studio.StudioCatalogManager;
import com.torberel.core.system.SystemCatalog;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;

/**
 *
 * Stores information related to the current user as the next person who will be
 * doing an order.
 *
 */
public class StudioProfile
{
	//~ Instance fields --------------------------------------------------------

	private String mStudioName = null;
	private String mStudioIden = null;
	private String mContactName = null;
	private String mContactPhone = null;
	private String mContactEmail = null;
	private String mAccountIden = null;
	private String mAccountPassword = null;
    /**
     * Set true only by loadProfile when the catalog id is "16"; nothing resets it to false.
     */
    private boolean isContactEmailRequired = false;
    private SystemCatalog mStudioCatalog = null;
    /**
     * Current lab entry: loadProfile reads the account id and password from it and saveProfile
     * writes them back.
     */
    private LabPrintLab mLab = null;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new StudioProfile object.
	 */
	public StudioProfile(SystemCatalog studioCatalog)
	{
		construct(studioCatalog);
	}

	/**
	 * With a null catalog nothing is loaded, so the fields stay null and mLab stays unset; methods
	 * that read the catalog or the lab then need a non-null one.
	 */
	private final void construct(SystemCatalog studioCatalog)
	{
		mStudioCatalog = studioCatalog;

		if (mStudioCatalog != null)
		{
			// The cast requires the catalog's manager to be a StudioCatalogManager, otherwise a
			// ClassCastException is thrown.
			mLab = ((StudioCatalogManager) mStudioCatalog.getCatalogManager()).getCurrentCatalog();
			loadProfile();
			// The studio id is set after loadProfile and comes from Registration, not from
			// preferences.
			setStudioIden(Registration.getPhotographerID());
		}
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * Retrieves the information from the system preferences and the current lab.
	 * Sets isContactEmailRequired based on the user's Lab catalog.
	 *
	 */
	public final void loadProfile()
	{
		setStudioName(SystemPreferences.getUserStudioName());
		setContactName(SystemPreferences.getUserStudioContactName());
		setContactPhone(SystemPreferences.getUserPhoneNumber());
		setContactEmail(SystemPreferences.getUserEmail());

        // The catalog id is compared as a string, so the exact text "16" is needed.
        if (mStudioCatalog.getCatalogIden().equals("16"))
        {
            isContactEmailRequired = true;
        }

        // An id stored on the lab wins; a null or empty one falls back to the preference account
        // number, e.g. "" gives SystemPreferences.getUserAccountNumber() while "A123" stays
        // "A123".
        String accountIden = mLab.getPhotographerLabUserID();
        accountIden = ((accountIden != null) && (accountIden.length() > 0))?
        		accountIden : SystemPreferences.getUserAccountNumber();
        setAccountIden(accountIden);

        // The password has no preference fallback; a null or empty lab password becomes "".
        String accountPW = mLab.getPhotographerLabPW();
        accountPW = ((accountPW != null) && (accountPW.length() > 0))?
        		accountPW : "";
        setAccountPassword(accountPW);
	}

	/**
	 * Saves the current studio information to system preferences.
	 *
	 */
	public final boolean saveProfile()
	{
		 SystemPreferences.setUserStudioName(getStudioName());
		 SystemPreferences.setUserStudioContactName(getContactName());
		 SystemPreferences.setUserPhoneNumber(getContactPhone());
		 SystemPreferences.setUserEmail(getContactEmail());

		 // Set when any credential was copied to the lab, which then turns on remember-login.
		 boolean changedAccountSettings = false;

		 // An empty id writes nothing, so the previously stored lab and preference values stay as
		 // they were.
		 if (getAccountIden() != null && getAccountIden().length() > 0)
		 {
			mLab.setPhotographerLabUserID(getAccountIden());
			SystemPreferences.setUserAccountNumber(getAccountIden());
			changedAccountSettings = true;
		 }

		 // The password goes only to the lab entry, never to system preferences, and only when the
		 // catalog requires one and it is non-empty.
		 if (isAccountPasswordRequired())
		 {
			 if (getAccountPassword() != null && getAccountPassword().length() > 0)
			 {
				mLab.setPhotographerLabPW(getAccountPassword());
				changedAccountSettings = true;
			 }
		 }
		 if (changedAccountSettings)
		 {
			 mLab.setRememberLogin(true);
		 }

		// Both saves must succeed; && short-circuits, so system preferences are not saved when the
		// lab save returns false.
		if(mLab.savePhotographerLabPrefs() && SystemPreferences.saveSystemPreferences())

		return true;

		return false;
	}

	/**
	 * Checks whether the current Studio Profile Settings are completely specified
	 * @returns false if required attributes have not been set
	 *
	 *
	 */
	public boolean isProfileIntact()
	{
		boolean retValue = true;

		  // The null checks matter before loadProfile runs, since the fields start null and only
		  // the setters replace null with "".
		  if ((mStudioName == null) || (mStudioName.length() == 0))
		  {
		    retValue = false;
		  }
		  if (isContactEmailRequired() && ((mContactEmail == null) || (mContactEmail.length() == 0)))
		  {
		    retValue = false;
		  }
		  if (isAccountIdenRequired() && ((mAccountIden == null) || (mAccountIden.length() == 0)))
		  {
		    retValue = false;
		  }
		  if (isAccountPasswordRequired() &&((mAccountPassword == null) || (mAccountPassword.length() == 0)))
		  {
		    retValue = false;
		  }
		return retValue;
	}
	
	/**
	 * Return input warning message
	 * Dependent on which attributes are required
	 * @return message (html format)
	 */
	public String getInputWarningMessages()
	{
		String messages = "<html><strong><u>You are missing required Studio Contact & " +
		  "Account Information</u></strong>";
		messages += "<br><br><u>To proceed, please fill in the following:</u><ol>";

		if ((mStudioName == null) || (mStudioName.length() == 0))
		{
			messages += "<li>Your Photography Studio Name</li>";
		}
		if(isContactEmailRequired() && ((mContactEmail == null) || (mContactEmail.length() == 0)))
		{
			messages+="<li>Your Contact Email Address</li>";
			
		}
		if (isAccountIdenRequired() && ((mAccountIden == null) || (mAccountIden.length()==0)))
		{
			messages += "<li>Your Lab Specific Account Number</li>";
		}
		if (isAccountPasswordRequired() &&((mAccountPassword == null) || (mAccountPassword.length()==0)))
		{
			messages += "<li>Your Lab Specific Account Password</li>";
		}

		messages += "</ol>";

		return messages;
	}

	public String getStudioName()
	{
		return (mStudioName == null)? "" : mStudioName;
	}

	public void setStudioName(String studioName)
	{
		mStudioName = (studioName == null)? "" : studioName;
	}

	public String getStudioIden()
	{
		return (mStudioIden == null)? "" : mStudioIden;
	}

	public void setStudioIden(String studioIden)
	{
		mStudioIden = (studioIden == null)? "" : studioIden ;
	}

	public String getContactName()
	{
		return (mContactName == null)? "" : mContactName;
	}

	public void setContactName(String contactName)
	{
		mContactName = (contactName == null)? "" : contactName;
	}

	public String getContactPhone()
	{
		return (mContactPhone == null)? "" : mContactPhone;
	}

	public void setContactPhone(String contactPhone)
	{
		mContactPhone = (contactPhone == null)?  "" : contactPhone;
	}

	public String getContactEmail()
	{
		return (mContactEmail == null)? "" : mContactEmail;
	}

	public void setContactEmail(String contactEmail)
	{
		mContactEmail = (contactEmail == null)?  "" : contactEmail;
	}

	public String getAccountIden()
	{
		return (mAccountIden == null)? "" : mAccountIden;
	}

	public void setAccountIden(String accountIden)
	{
		mAccountIden = (accountIden == null)? "" : accountIden;
	}

	public boolean isAccountIdenRequired()
	{
		return mStudioCatalog.isAccountIdenRequired();
	}

	/**
	 * True when any one of the three catalog flags is set.
	 */
	public boolean isAccountPasswordRequired()
	{
		if (mStudioCatalog.isAccountPasswordRequired() ||
			mStudioCatalog.isStandardPrintCatalog() ||
			mStudioCatalog.isLabAuthorizedLoginRequired())
			return true;

		return false;
	}

    public String getAccountPassword()
    {
        return (mAccountPassword == null)? "" : mAccountPassword;
    }

	public void setAccountPassword(String password)
	{
		mAccountPassword = (password == null)? "" : password;
	}

	public boolean isOrderNumberRequired()
	{
		return mStudioCatalog.isOrderNumberRequired();
	}

	public boolean isContactEmailRequired()
	{
		return isContactEmailRequired;
	}

    public String getCatalogName()
    {
      return (mStudioCatalog.getCatalogName() == null)? "" : mStudioCatalog.getCatalogName();
    }
}
