package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Stores the pricing-visible check box state and marks the Edit / Order screen for update.
 */
class UserPreferencesEditOrderPricingListener implements ActionListener {

    /** The owning preferences dialog. */
    private final UserPreferences preferences;

    /** The show pricing check box. */
    private final JCheckBox showPricing;

    /**
     * Instantiates a new user preferences edit order pricing listener.
     *
     * @param owner
     *            the owning preferences dialog
     * @param showPrice
     *            the show price
     */
    public UserPreferencesEditOrderPricingListener(UserPreferences owner, JCheckBox showPrice) {
        preferences = owner;
        showPricing = showPrice;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        SystemPreferences.setIsEditOrderPricingVisible(showPricing.isSelected());
        // Shares bUpdateEditOrder with the old-style crop listener, so either change sets the same
        // flag.
        preferences.bUpdateEditOrder = true;
    }
}
