/*
 * Refreshes the super tariffs stored in the donate database from the server. updateSuperTariffs
 * asks DonateServiceUtils whether the table is due, builds a query URL with the promotion id and
 * an optional account name, and fetches a JSON array. Then, under
 * DonateDatabaseHelper.DB_UPDATE_MUTEX, it replaces every stored row with the fetched ones before
 * recording the retrieval. Holding that mutex across the delete and the inserts keeps
 * DonateDatabaseHelper's lookup methods from seeing a half-filled table.
 */
package net.wellevo.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.HttpAdapter;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTariffs {

    private Context context;

    public UpdateTariffs(Context context) {
        this.context = context;
        DonateServiceUtils utils = new DonateServiceUtils(context);
        try {
            // The result is discarded; a configuration failure is only logged here and met again
            // when updateSuperTariffs builds its URL.
            utils.getPromotionId();
        } catch (PurchaseConfigurationException e) {
            Log.e("MONETIZATION", "UpdateTariffs: unable to initialize PROMOTION_ID: " + e);
        }
    }



	private void insertSuperTariffsInDatabase(DonateDatabaseHelper dbHelper, JSONArray tariffsJson) {
        // Re-entrant: updateSuperTariffs already holds this lock when it calls here.
        synchronized (DonateDatabaseHelper.DB_UPDATE_MUTEX) {
            // we should rewrite all data with new dataset
            dbHelper.deleteAllSuperTariffs();
            try {
                for (int i = 0; i < tariffsJson.length(); i++) {
                    JSONObject super_tariff = tariffsJson.getJSONObject(i);
                    JSONObject google_tariff = super_tariff.getJSONObject("google");
                    ContentValues cv = new ContentValues();
                    cv.put("tariff_id", super_tariff.getString("tariff_id"));
                    cv.put("title", super_tariff.getString("title"));
                    // The boolean is stored as 1 or 0, which findSuperTariff tests with > 0.
                    cv.put("google_enabled", google_tariff.getBoolean("enabled"));
                    cv.put("google_price", google_tariff.getInt("price"));
                    cv.put("google_currency", google_tariff.getString("currency"));
                    cv.put("google_product_id", google_tariff.getString("google_product_id"));

                    dbHelper.insertData(DonateDatabaseHelper.TABLE_SUPER_TARIFFS, cv);
                }
            } catch (Exception e) {
                Monetization.errorLog(context, "insertSuperTariffsInDatabase error: " + e.toString(), e);
            }
        }
    }




    private static final String URL_GET_SUPER_TARIFFS = "/api1/super_tariff/get_super_tariffs?";

    public void updateSuperTariffs() {
        DonateServiceUtils utils = new DonateServiceUtils(context);
        boolean forUpate = utils.isTimeToRetrieveDataFromServer(DonateDatabaseHelper.TABLE_SUPER_TARIFFS);

        if (forUpate) {
            String url = utils.getServerHost() + URL_GET_SUPER_TARIFFS;
            try {
                // If no promotion id is available, the URL still ends in "?", and any account
                // parameter follows directly as "&android_account=".
                url += "promotion=" + utils.getPromotionId();
            } catch (PurchaseConfigurationException e) {
                Monetization.errorLog(context, "updateSuperTariffs: unable to initialize PROMOTION_ID: " + e);
            }
            String account = utils.getPrimaryAccountName(null);
            // Null or blank account names are left out of the query.
            if( account != null && account.trim().length() > 0 ) {
                url += "&android_account=" + account;
            }
            HttpAdapter http = new HttpAdapter();

            String result;
            try {
                // A failed request ends the update without touching the stored rows or the
                // retrieval record.
                result = http.readHttpContent(url);
            } catch (PurchaseException e) {
                Monetization.errorLog(context, "updateSuperTariffs, unable to receive http result: " + e.toString());
                return;
            }
            synchronized (DonateDatabaseHelper.DB_UPDATE_MUTEX) {
                DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
                try {
                    JSONArray superTariffs = new JSONArray(result);
                    insertSuperTariffsInDatabase(dbHelper, superTariffs);
                    // Runs only after the array parses. Errors inside insertSuperTariffsInDatabase
                    // are caught there, so the retrieval is still recorded after a partial insert.
                    utils.dataWasRetrievedFromServer(DonateDatabaseHelper.TABLE_SUPER_TARIFFS);
                } catch (JSONException e) {
                    Monetization.errorLog(context, "UpdateTariffs, updateSuperTariffs: " + e.toString(), e);
                } catch (Exception e) {
                    Monetization.errorLog(context, "UpdateTariffs, updateSuperTariffs: " + e.toString(), e);
                } finally {
                    // Releases this helper's share of the static connection; the last holder
                    // closes it.
                    dbHelper.close();
                }
            }
        }
    }
}
