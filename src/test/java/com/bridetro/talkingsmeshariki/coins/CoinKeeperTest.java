/*
 * Checks CoinKeeper's stored balance: it starts at 40, new instances on the same context read what
 * earlier ones wrote, and a subtraction larger than the balance leaves zero.
 */
package com.bridetro.talkingsmeshariki.coins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoinKeeperTest {

	@Test
	public void balanceStartsAtFortyAndSurvivesRestart() {
		Context context = RuntimeEnvironment.getApplication();
		CoinKeeper keeper = new CoinKeeper(context);
		assertEquals(40, keeper.getBalance());
		assertTrue(keeper.addCoins(25));
		assertTrue(keeper.substractCoins(15));

		CoinKeeper restarted = new CoinKeeper(context);
		// 40 + 25 − 15 = 50, read back by a fresh instance.
		assertEquals(50, restarted.getBalance());
		// isEnoughMoney holds at exactly the balance and fails one coin above it.
		assertTrue(restarted.isEnoughMoney(50));
		assertFalse(restarted.isEnoughMoney(51));
		// the stored value is not the plain number
		String stored = context.getSharedPreferences("naudu_pakalpojumi", Context.MODE_PRIVATE).getString("naudu_skaists", null);
		assertFalse(stored.contains("50"));
	}

	@Test
	public void subtractingMoreThanTheBalanceLeavesZero() {
		CoinKeeper keeper = new CoinKeeper(RuntimeEnvironment.getApplication());
		// 100 exceeds the starting 40; the balance ends at 0 instead of going negative.
		keeper.substractCoins(100);
		assertEquals(0, keeper.getBalance());
	}
}
