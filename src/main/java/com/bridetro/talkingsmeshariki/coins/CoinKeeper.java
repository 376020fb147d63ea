package com.bridetro.talkingsmeshariki.coins;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.youtube.util.ApplicationUtils;

import net.wellevo.lib.base64.Base64;
import net.wellevo.lib.base64.Base64DecoderException;

/**
 * Coin balance kept in private preferences as an encrypted, Base64-encoded decimal string.
 */
public class CoinKeeper {
	private static final int STARTING_BALANCE = 40;
	private static final String KEY_BALANCE = "naudu_skaists";
	private static final String PREFERENCE_NAME = "naudu_pakalpojumi";
	/**
	 * Act as the cache for balance
	 */
	private SharedPreferences mPreferences;
	private static final String TAG = CoinKeeper.class.getSimpleName();
	public static final int BONUS_MODIFIER = 2;

	/**
	 * Creates CoinKeeper and restores its inner state
	 */
	public CoinKeeper(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// The first run stores the starting balance of 40 coins.
		if (!mPreferences.contains(KEY_BALANCE)) {
			setBalance(STARTING_BALANCE);
		}
	}

	/**
	 * Returns count of coins
	 * 
	 * @return number of coins
	 */
	public int getBalance() {
		String cryptedBalance = mPreferences.getString(KEY_BALANCE, null);
		try {
			// Reverses setBalance: Base64-decode, then apply cryptMessage again with the same key
			// to get the digits back.
			byte[] decoded = Base64.decode(cryptedBalance);
			cryptedBalance = new String(decoded);
			cryptedBalance = PreferencesHelper.cryptMessage(PREFERENCE_NAME, cryptedBalance);
			// A non-numeric result throws NumberFormatException.
			return new Integer(new String(cryptedBalance));
		} catch (Base64DecoderException e) {
			// A corrupt stored value ends in an Error instead of a default balance.
			throw new Error(e);
		}
	}

	/**
	 * Adds amount of coins to account
	 * 
	 * @param valueToAdd
	 *            number bigger than zero
	 * @return true if operation succeeded
	 */
	public synchronized boolean addCoins(int valueToAdd) {
		Log.v(TAG, "addCoins: %d", valueToAdd);
		// Zero is accepted; the sum can overflow int when the balance is large.
		if (valueToAdd < 0) {
			throw new IllegalArgumentException("Value can't be less than zero");
		}
		int value = getBalance();
		value += valueToAdd;
		return setBalance(value);
	}


	private boolean setBalance(int value) {
		String sValue = Integer.toString(value);
		String cryptedMessage = PreferencesHelper.cryptMessage(PREFERENCE_NAME, sValue);
		// Bytes are taken with the platform charset, and getBalance decodes with the same one.
		String cryptedBalance = Base64.encode(cryptedMessage.getBytes());
		return mPreferences.edit().putString(KEY_BALANCE, cryptedBalance).commit();
	}

	/**
	 * Substracts number from current balance
	 * 
	 * @param valueToSubstract
	 *            number bigger than zero
	 * @return true if operation succeeded
	 */
	public synchronized boolean substractCoins(int valueToSubstract) {
		Log.v(TAG, "substractCoins: %d", valueToSubstract);
		if (valueToSubstract < 0) {
			throw new IllegalArgumentException("Value can't be less than zero");
		}

		int balance = 0;
		balance = getBalance();
		// what will we do if user does not have enought money on account?
		// simply set 0 for now
		balance = balance < valueToSubstract ? 0 : balance - valueToSubstract;
		return setBalance(balance);
	}

	/**
	 * Reset user balance to default value. Works only in debug mode
	 * 
	 * @param utils
	 *            application utils
	 */
	public synchronized void reset(ApplicationUtils utils) {
		if (utils.isDebuggable()) {
			// After clearing, a new CoinKeeper restores 40 coins; this instance reads a missing
			// key.
			mPreferences.edit().clear().commit();
		}
	}

	public boolean isEnoughMoney(int price) {
		return getBalance() >= price;
	}
}
