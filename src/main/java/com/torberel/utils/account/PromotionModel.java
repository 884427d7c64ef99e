package com.torberel.utils.account;

import java.util.Map;

/**
 * The server's answer to validate_coupon_code, as the map WebServices.xmlPropertiesToMap makes of
 * it. Keys: "success" ("true" when the code is valid), "message" (HTML shown to the user either
 * way), "promotion_id" (kept with the registration as PromotionCode), "discount_type" and
 * "discount_value":
 * - "percent": that percentage off today's prorated fee;
 * - "amount": that many dollars off;
 * - "months": that many monthly fees off.
 * A code without a discount type only validates (e.g. a referral code).
 */
public class PromotionModel
{
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_PROMOTION_ID = "promotion_id";
    public static final String KEY_DISCOUNT_TYPE = "discount_type";
    public static final String KEY_DISCOUNT_VALUE = "discount_value";

    public static final String DISCOUNT_PERCENT = "percent";
    public static final String DISCOUNT_AMOUNT = "amount";
    public static final String DISCOUNT_MONTHS = "months";

    private boolean validated = false;
    private String message = null;
    private String id = null;
    private String discountType = null;
    private float discountValue = 0.0f;

    public PromotionModel(Map reply)
    {
        validated = "true".equalsIgnoreCase((String) reply.get(KEY_SUCCESS));
        message = (String) reply.get(KEY_MESSAGE);
        if (message == null) message = "";
        id = (String) reply.get(KEY_PROMOTION_ID);
        discountType = (String) reply.get(KEY_DISCOUNT_TYPE);
        String value = (String) reply.get(KEY_DISCOUNT_VALUE);
        if (value != null && value.trim().length() > 0) discountValue = Float.parseFloat(value.trim());
    }

    public boolean isValidated()
    {
        return validated;
    }

    public String getMessage()
    {
        return message;
    }

    public String getId()
    {
        return id;
    }

    /**
     * The amount to add to today's prorated fee: negative for a reduction, 0 for none. The caller
     * clamps the total at zero.
     */
    public float calculateDiscount(float monthlyFee, float proratedFee)
    {
        if (!validated || discountType == null) return 0.0f;
        if (DISCOUNT_PERCENT.equalsIgnoreCase(discountType)) return -(proratedFee * discountValue / 100.0f);
        if (DISCOUNT_AMOUNT.equalsIgnoreCase(discountType)) return -discountValue;
        if (DISCOUNT_MONTHS.equalsIgnoreCase(discountType)) return -(monthlyFee * discountValue);
        return 0.0f;
    }
}
