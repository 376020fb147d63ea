/*
 * Turns a cached JSON catalogue of cartoons into MatrixCursor rows, merging each entry with a
 * per-cartoon state kept in SecretPreferences. Every cursor builder reads the file through
 * buildCartoonsJsonFromFile, which keeps only the first entry in the demo build. Entries are then
 * converted by one of two buildCartoonValues overloads that fill the sColumnNames layout by
 * position. updateCartoonStatus writes the state those builders read, so a change shows up in the
 * next cursor built. The class also builds remote movie and icon URLs and resolves local movie
 * files, which must lie inside the cartoons folder.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.preferences.SecretPreferences;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.util.StringUtils;
import com.bridetro.youtube.util.ApplicationUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartoonsHelper {

	/**
	 * Most names double as the JSON keys read from each catalogue entry, but PURCHASED and
	 * DOWNLOADED are derived from stored state rather than read from the file.
	 */
	public interface CartoonColumns extends BaseColumns {

		String ID = "id";

		String HEADER_RU = "header_ru";

		String HEADER_EN = "header_en";

		String DESCRIPTION_RU = "description_ru";

		String DESCRIPTION_EN = "description_en";

		String SIZE = "size";

		String PRICE_RU = "price_ru";

		String PRICE_EN = "price_en";

		String PURCHASED = "purchased";

		String DOWNLOADED = "downloaded";
	}

	private static final String TAG = CartoonsHelper.class.getSimpleName();

	public static final String CARTOONS_DIR_NAME = "cartoons";

	public static final String MOVIES_LIST_URL = "http://media.example/3dcartoons/movies.json";

	private static final String BASE_URL = "http://media.example/3dcartoons/";

	private static final String CARTOONS_FILE_NAME = "movies.json";

	private static final String PREFERENCE_FILE_NAME = "cartoon_preferences";

	private static final String SMALL_VIDEO_URL_FORMAT = BASE_URL + "sVideo/%s.mp4";

	private static final String SMALL_VIDEO_ICON_FORMAT = BASE_URL + "sLogo/%s.png";

	public static String buildMovieUrl(String cartoonId) {
		return String.format(SMALL_VIDEO_URL_FORMAT, cartoonId);
	}

	public static String buildIconUrl(String cartoonId) {
		return String.format(SMALL_VIDEO_ICON_FORMAT, cartoonId);
	}

	/**
	 * This order fixes the row layout because buildCartoonValues writes by index: slot 9 is
	 * DOWNLOADED (read by the downloaded filter) and the last two are _COUNT and _ID, so inserting
	 * a column means renumbering all of them.
	 */
	private static final String[] sColumnNames = new String[] { CartoonColumns.ID, CartoonColumns.HEADER_RU,
			CartoonColumns.HEADER_EN, CartoonColumns.DESCRIPTION_RU, CartoonColumns.DESCRIPTION_EN,
			CartoonColumns.SIZE, CartoonColumns.PRICE_RU, CartoonColumns.PRICE_EN, CartoonColumns.PURCHASED,
			CartoonColumns.DOWNLOADED, BaseColumns._COUNT, BaseColumns._ID };

	private final Context mContext;

	private final SecretPreferences mPreferences;

	private final boolean mIsDemoVersion;

	public CartoonsHelper(final Context context) {
		mContext = context.getApplicationContext();
		// Keys in this store are cartoon ids and values are CartoonState strings.
		mPreferences = new SecretPreferences(mContext, PREFERENCE_FILE_NAME);
		mIsDemoVersion = context.getResources().getBoolean(R.bool.is_demo_version);
	}

	/**
	 * Returns true when the folder already exists or mkdirs creates it, and false only when
	 * creation fails.
	 */
	public boolean checkCartoonsFolder() {

		final File cartoonsFolder = getCartoonsDir();

		boolean result = true;

		if (!cartoonsFolder.exists()) {
			result = cartoonsFolder.mkdirs();
		}

		return result;
	}

	private File getCartoonsDir() {
		// The folder sits under the app-specific external files directory, so the catalogue file
		// and the movies share one parent.
		final File externalDir = mContext.getExternalFilesDir(null);
		return new File(externalDir, CARTOONS_DIR_NAME);
	}

	public File getCartoonsListFile() {
		File cartoonsDir = getCartoonsDir();
		return new File(cartoonsDir, CARTOONS_FILE_NAME);
	}

	public Cursor buildCursorWithCartoons() {

		MatrixCursor result = new MatrixCursor(sColumnNames);

		JSONArray jsonCartoons = buildCartoonsJsonFromFile();

		if (jsonCartoons != null) {
			// Entries that fail to parse are skipped instead of aborting, so the cursor may hold
			// fewer rows than the file has entries.
			for (int i = 0; i < jsonCartoons.length(); i++) {
				Object[] cartoonValues = buildCartoonValues(jsonCartoons, i);

				if (cartoonValues != null) {
					result.addRow(cartoonValues);
				}
			}
		}

		return result;
	}

	public Cursor buildCursorWithDownloadedCartoons() {

		MatrixCursor result = new MatrixCursor(sColumnNames);

		JSONArray jsonCartoons = buildCartoonsJsonFromFile();

		if (jsonCartoons != null) {
			for (int i = 0; i < jsonCartoons.length(); i++) {
				Object[] cartoonValues = buildCartoonValues(jsonCartoons, i);

				if (cartoonValues != null) {
					// Slot 9 always holds a Boolean set by buildCartoonValues, so the cast and
					// unboxing hold for any non-null row.
					Boolean downloaded = (Boolean) cartoonValues[9];

					if (downloaded) {
						result.addRow(cartoonValues);
					}
				}
			}
		}

		return result;
	}

	private Object[] buildCartoonValues(JSONArray jsonCartoons, int i) {
		Object[] result = new Object[sColumnNames.length];

		try {

			JSONObject jsonCartoon = jsonCartoons.getJSONObject(i);

			String cartoonId = jsonCartoon.getString(CartoonsHelper.CartoonColumns.ID);
			// A missing or empty stored state maps to NONE, meaning the cartoon was never bought.
			String strCartoonState = mPreferences.getString(cartoonId, null);

			CartoonState cartoonState;

			if (StringUtils.isEmpty(strCartoonState)) {
				cartoonState = CartoonState.NONE;
			} else {
				cartoonState = CartoonState.fromString(strCartoonState);
			}

			result[0] = cartoonId;
			result[1] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.HEADER_RU);
			result[2] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.HEADER_EN);
			result[3] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.DESCRIPTION_RU);
			result[4] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.DESCRIPTION_EN);
			// Size is text in the JSON and must parse as an int; e.g. "abc" throws
			// NumberFormatException and the whole entry becomes null.
			result[5] = Integer.parseInt(jsonCartoon.getString(CartoonsHelper.CartoonColumns.SIZE));
			result[6] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.PRICE_RU);
			result[7] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.PRICE_EN);
			// the cartoon with id "-" always counts as purchased
			result[8] = cartoonId.equalsIgnoreCase("-") ? true : cartoonState != CartoonState.NONE;
			// Because any state other than NONE counts as purchased, a DOWNLOADED state sets both
			// flags to true.
			result[9] = cartoonState == CartoonState.DOWNLOADED ? true : false;
			// _COUNT carries the entry's position in the array, which may be demo-trimmed, and _ID
			// is 0 on every row.
			result[10] = i; // _COUNT
			result[11] = 0; // _ID

		} catch (NumberFormatException e) {
			Log.w(TAG, "buildCartoonValues: ", e);
			result = null;
		} catch (JSONException e) {
			Log.w(TAG, "buildCartoonValues: ", e);
			result = null;
		}

		return result;
	}

	/**
	 * The id is the uri's last path segment, and DOWNLOADED takes priority: {purchased=true,
	 * downloaded=true} stores DOWNLOADED, while {purchased=true, downloaded=false} stores
	 * PURCHASED. False values never clear a state, so {downloaded=false} alone returns false and
	 * changes nothing, and a missing pair of keys also returns false.
	 */
	public boolean updateCartoonStatus(Uri uri, ContentValues contentValues) {

		boolean result = true;

		String cartoonId = uri.getLastPathSegment();
		Boolean purchased = null;

		if (contentValues.containsKey(CartoonsHelper.CartoonColumns.PURCHASED)) {
			purchased = contentValues.getAsBoolean(CartoonsHelper.CartoonColumns.PURCHASED);
		}

		Boolean downloaded = null;

		if (contentValues.containsKey(CartoonsHelper.CartoonColumns.DOWNLOADED)) {
			downloaded = contentValues.getAsBoolean(CartoonsHelper.CartoonColumns.DOWNLOADED);
		}

		if (downloaded == null && purchased == null) {
			Log.w(TAG, "updateCartoonStatus: all content values null!!");
			result = false;
		} else if (downloaded != null && downloaded == true) {
			mPreferences.edit().putString(cartoonId, CartoonState.DOWNLOADED.getValue()).commit();
		} else if (purchased != null && purchased == true) {
			mPreferences.edit().putString(cartoonId, CartoonState.PURCHASED.getValue()).commit();
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * The cursor has zero or one row, and a malformed matching entry also yields zero rows.
	 */
	public Cursor buildCursorWithCartoon(Uri uri) {

		String cartoonId = uri.getLastPathSegment();
		MatrixCursor result = new MatrixCursor(sColumnNames);

		JSONArray jsonCartoons = buildCartoonsJsonFromFile();

		if (jsonCartoons != null) {

			Object[] cartoonValues = buildCartoonValues(cartoonId, jsonCartoons);
			if (cartoonValues != null) {
				result.addRow(cartoonValues);
			}
		}

		return result;
	}

	/**
	 * The id match ignores case. If no entry matches, null is returned and the caller adds no
	 * row.
	 */
	private Object[] buildCartoonValues(String aCartoonId, JSONArray jsonCartoons) {
		Object[] result = null;

		try {

			for (int i = 0; i < jsonCartoons.length(); i++) {
				JSONObject jsonCartoon = jsonCartoons.getJSONObject(i);

				String cartoonId = jsonCartoon.getString(CartoonsHelper.CartoonColumns.ID);

				// Entries before the match are still fetched and their ids read, so a malformed
				// earlier entry throws JSONException and ends the search with null.
				if (!aCartoonId.equalsIgnoreCase(cartoonId)) {
					continue;
				}

				result = new Object[sColumnNames.length];
				String strCartoonState = mPreferences.getString(cartoonId, null);

				CartoonState cartoonState;

				if (StringUtils.isEmpty(strCartoonState)) {
					cartoonState = CartoonState.NONE;
				} else {
					cartoonState = CartoonState.fromString(strCartoonState);
				}

				result[0] = cartoonId;
				result[1] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.HEADER_RU);
				result[2] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.HEADER_EN);
				result[3] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.DESCRIPTION_RU);
				result[4] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.DESCRIPTION_EN);
				result[5] = Integer.parseInt(jsonCartoon.getString(CartoonsHelper.CartoonColumns.SIZE));
				result[6] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.PRICE_RU);
				result[7] = jsonCartoon.getString(CartoonsHelper.CartoonColumns.PRICE_EN);
				result[8] = cartoonId.equalsIgnoreCase("-") ? true : cartoonState != CartoonState.NONE;
				result[9] = cartoonState == CartoonState.DOWNLOADED ? true : false;
				// The fields are filled as in the index-based overload, with _COUNT being the
				// matched entry's position in the array.
				result[10] = i; // _COUNT
				result[11] = 0; // _ID

				break;
			}

		} catch (NumberFormatException e) {
			Log.w(TAG, "buildCartoonValues: ", e);
			result = null;
		} catch (JSONException e) {
			Log.w(TAG, "buildCartoonValues: ", e);
			result = null;
		}

		return result;
	}

	private JSONArray buildCartoonsJsonFromFile() {
		JSONArray result = null;

		FileInputStream fis = null;

		try {
			final File cartoonsListFile = getCartoonsListFile();

			fis = new FileInputStream(cartoonsListFile);

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole file is read into memory in 256-byte chunks before being decoded as UTF-8.
			byte[] buffer = new byte[256];

			for (;;) {

				int nRead = fis.read(buffer);

				if (nRead == -1) {
					break;
				}

				baos.write(buffer, 0, nRead);
			}

			String strJson = new String(baos.toByteArray(), "UTF-8");

			JSONArray parsedJsonArray = new JSONArray(strJson);

			// the demo version only offers the first cartoon
			if (mIsDemoVersion && parsedJsonArray.length() > 0) {
				// Building a one-element array keeps only entry 0, and an empty array passes
				// through unchanged.
				result = new JSONArray();
				result.put(0, parsedJsonArray.getJSONObject(0));
			} else {
				result = parsedJsonArray;
			}

		} catch (FileNotFoundException e) {
			// A missing or unreadable file leaves result null, so every cursor builder then
			// returns an empty cursor.
			Log.w(TAG, "buildCartoonsJsonFile: ", e);
		} catch (IOException e) {
			Log.w(TAG, "buildCartoonsJsonFile: ", e);
		} catch (JSONException e) {
			Log.w(TAG, "buildCartoonsJsonFile: ", e);
			result = null;
		} finally {

			// The stream is closed on every path, and a failure while closing is ignored.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}

	public File getMovieFile(String cartoonId) {
		File result = null;

		File cartoonsDir = getCartoonsDir();
		File movieFile = new File(cartoonsDir, cartoonId + ".mp4");

		// Canonical paths resolve ".." segments, so an id such as "../x" lands outside the folder
		// and yields null instead of a file.
		if (isInsideDir(cartoonsDir, movieFile)) {
			result = movieFile;
		} else {
			Log.w(TAG, "getMovieFile: cartoon id resolves outside the cartoons folder: " + cartoonId);
		}

		return result;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator keeps a sibling folder with the same prefix, such as
			// "cartoons2", from passing the check.
			String basePath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			Log.w(TAG, "isInsideDir: ", e);
			return false;
		}
	}

	/**
	 * This clears every stored cartoon state, so all cartoons read as not purchased, but only when
	 * the build is debuggable.
	 */
	public void reset(ApplicationUtils applicationUtils) {
		if (applicationUtils.isDebuggable()) {
			mPreferences.edit().clear().commit();
		}
	}

}
