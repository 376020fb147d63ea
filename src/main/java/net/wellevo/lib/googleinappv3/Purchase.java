/*
 * Parses the purchase JSON once at construction and keeps the raw string and the signature next to
 * the extracted fields. After construction, the only changeable field is the transaction storage
 * record id, which stays null until its setter is called. Serializable, so the record id travels
 * with the rest when an instance is serialized.
 */
package net.wellevo.lib.googleinappv3;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play in-app billing v3 purchase: the INAPP_PURCHASE_DATA json and its signature.
 * Nothing is verified here: the billing server verifies the signature.
 */
public class Purchase implements Serializable {

    private static final long serialVersionUID = 1L;

    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;
    Long mTransactionStorageRecordId;

    public Purchase(String purchaseJson, String signature) throws JSONException {
        mOriginalJson = purchaseJson;
        JSONObject o = new JSONObject(mOriginalJson);
        // orderId is required, and getString throws JSONException when it is missing. The fields
        // read with optString become empty strings instead.
        mOrderId = o.getString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // Reads "token" first, falls back to "purchaseToken", and gives an empty string when
        // neither key is present.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getSignature() {
        return mSignature;
    }

    public Long getTransactionStorageRecordId() {
        return mTransactionStorageRecordId;
    }

    public void setTransactionStorageRecordId(Long transactionStorageRecordId) {
        mTransactionStorageRecordId = transactionStorageRecordId;
    }

    @Override
    public String toString() {
        // Shows the raw JSON but not the signature.
        return "Purchase(type:inapp):" + mOriginalJson;
    }
}
