/*
 * Tests Storage, the rewarded ads table, and RewardedManager against the Robolectric application.
 * The first test moves a row through Pending and Processing and forces next_update_time with raw
 * SQL to see when it falls due. The second stores finished results and checks that setting a
 * listener replays them and then deletes them. The third leaves a row in Processing, as after a
 * process death, and checks that a new RewardedManager polls it again and keeps the reward until a
 * listener arrives.
 */
package com.velneza.sdk.rewarded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.rest.ApiFactory;
import com.velneza.sdk.rewarded.AdItem.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The rules of the rewarded ads table (Storage), of RewardedManager's listener and of a check cut short. */
@RunWith(RobolectricTestRunner.class)
public class RewardedRulesTest {

    @Test
    public void pendingAdsFallDueAfterTheirDelay() {
        Storage storage = new Storage(RuntimeEnvironment.getApplication());
        // Taken before the add, so the stored time must be at least this plus the 30 s first
        // delay.
        long before = System.currentTimeMillis();
        assertTrue(storage.addPendingAd(new AdItem(State.Pending, "r1", "o1", null)));
        AdItem stored = storage.getAdsWithState(State.Pending).iterator().next();
        assertTrue("first poll about 30 s on", stored.getNextUpdateTime() >= before + 30000);
        assertTrue(storage.getExpiredPendingAds().isEmpty());

        // A delay of 0 leaves next_update_time as it was rather than making the row due now.
        assertTrue(storage.updateAdState("r1", "o1", State.Pending, 0, null, null));
        assertEquals("a delay of 0 keeps the stored time", stored.getNextUpdateTime(),
                storage.getAdsWithState(State.Pending).iterator().next().getNextUpdateTime());
        // Sets every row's time to 1 ms before the start, so the Pending row is due without any
        // wait.
        storage.getWritableDatabase().execSQL("UPDATE rewarded_ads SET next_update_time = ?", new Object[] {before - 1});
        assertEquals(1, storage.getExpiredPendingAds().size());
        // A delay of 5 puts the next time at least 5000 ms past the start, which shows the delay
        // is in seconds.
        assertTrue(storage.updateAdState("r1", "o1", State.Processing, 5, null, null));
        assertTrue("only Pending rows fall due", storage.getExpiredPendingAds().isEmpty());
        assertTrue(storage.getAdsWithState(State.Processing).iterator().next().getNextUpdateTime() >= before + 5000);

        // An unknown pair gives false rather than an exception.
        assertFalse("no row for an unknown pair", storage.updateAdState("r2", "o2", State.Failed, null, null, null));
    }

    @Test
    public void storedResultsAreReplayedOnceToTheOneListener() {
        Storage storage = new Storage(RuntimeEnvironment.getApplication());
        storage.addPendingAd(new AdItem(State.Pending, "won", "o1", null));
        storage.addPendingAd(new AdItem(State.Pending, "lost", "o2", null));
        storage.addPendingAd(new AdItem(State.Pending, "waiting", "o3", null));
        // won gets 7 gems and lost fails; waiting stays Pending.
        storage.updateAdState("won", "o1", State.Succeeded, null, 7, "gems");
        storage.updateAdState("lost", "o2", State.Failed, null, null, null);

        RewardedManager manager = new RewardedManager(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        RewardedManager.Listener listener = recorder(heard);
        // setListener replays the Succeeded and then the Failed row before it returns, and deletes
        // them, leaving only the Pending row.
        manager.setListener(listener);
        assertEquals(List.of("succeeded won 7 gems", "failed lost"), heard);
        Collection<AdItem> left = storage.getAds();
        assertEquals(1, left.size());
        assertEquals("waiting", left.iterator().next().getRguid());

        try {
            // Setting the same listener a second time is refused as well, so any listener already
            // present blocks a new one.
            manager.setListener(listener);
            fail("a second listener is refused");
        } catch (IllegalStateException expected) {
            // one listener at a time
        }
        try {
            // Removing anything other than the registered listener, null included, throws.
            manager.removeListener(null);
            fail("only the owner removes its listener");
        } catch (IllegalStateException expected) {
            // not the registered listener
        }
        manager.removeListener(listener);
        // After removal, a new setListener hears nothing more, because the replayed rows were
        // deleted.
        manager.setListener(listener);
        assertEquals("replayed results are gone", 2, heard.size());
    }

    @Test
    public void aCheckCutShortIsPolledAgainAndItsRewardKeptForTheListener() throws Exception {
        ApiFactory.with(RuntimeEnvironment.getApplication());
        // One queued 200 with 7 gems answers the check the manager makes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ad_server",
                TestHost.serveRaw(TestHost.response(200, "{\"tokens\": 7, \"tokens_name\": \"gems\"}"))).commit();
        Storage storage = new Storage(RuntimeEnvironment.getApplication());
        storage.addPendingAd(new AdItem(State.Pending, "cut", "o1", null));
        // The process ended while this check was in flight.
        storage.updateAdState("cut", "o1", State.Processing, null, null, null);
        // A Processing row whose time has passed must be treated by a new manager as a check to
        // make again.
        storage.getWritableDatabase().execSQL("UPDATE rewarded_ads SET next_update_time = ?", new Object[] {System.currentTimeMillis() - 1});

        RewardedManager manager = new RewardedManager(RuntimeEnvironment.getApplication());
        // No listener is set yet, so the result has to stay in the table as Succeeded.
        TestHost.waitFor("the check again", () -> !storage.getAdsWithState(State.Succeeded).isEmpty());
        List<String> heard = new ArrayList<>();
        // The kept result, tokens included, is replayed when the listener arrives.
        manager.setListener(recorder(heard));
        assertEquals("the reward with no listener keeps its tokens", List.of("succeeded cut 7 gems"), heard);
    }

    /**
     * Formats callbacks into the strings the tests compare, such as "succeeded won 7 gems" or
     * "failed lost".
     */
    private static RewardedManager.Listener recorder(List<String> heard) {
        return new RewardedManager.Listener() {
            @Override
            public void onRewardSucceeded(String rguid, String offerCode, Integer rewardTokens, String rewardTokensName) {
                heard.add("succeeded " + rguid + " " + rewardTokens + " " + rewardTokensName);
            }

            @Override
            public void onRewardFailed(String rguid, String offerCode) {
                heard.add("failed " + rguid);
            }
        };
    }
}
