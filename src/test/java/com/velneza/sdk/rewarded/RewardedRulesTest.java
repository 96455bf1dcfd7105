package com.velneza.sdk.rewarded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velneza.sdk.rewarded.AdItem.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The rules of the rewarded ads table (Storage) and of RewardedManager's listener. */
@RunWith(RobolectricTestRunner.class)
public class RewardedRulesTest {

    @Test
    public void pendingAdsFallDueAfterTheirDelay() {
        Storage storage = new Storage(RuntimeEnvironment.getApplication());
        long before = System.currentTimeMillis();
        assertTrue(storage.addPendingAd(new AdItem(State.Pending, "r1", "o1", null)));
        AdItem stored = storage.getAdsWithState(State.Pending).iterator().next();
        assertTrue("first poll about 30 s on", stored.getNextUpdateTime() >= before + 30000);
        assertTrue(storage.getExpiredPendingAds().isEmpty());

        assertTrue(storage.updateAdState("r1", "o1", State.Pending, 0, null));
        assertEquals("a delay of 0 keeps the stored time", stored.getNextUpdateTime(),
                storage.getAdsWithState(State.Pending).iterator().next().getNextUpdateTime());
        storage.getWritableDatabase().execSQL("UPDATE rewarded_ads SET next_update_time = ?", new Object[] {before - 1});
        assertEquals(1, storage.getExpiredPendingAds().size());
        assertTrue(storage.updateAdState("r1", "o1", State.Processing, 5, null));
        assertTrue("only Pending rows fall due", storage.getExpiredPendingAds().isEmpty());
        assertTrue(storage.getAdsWithState(State.Processing).iterator().next().getNextUpdateTime() >= before + 5000);

        assertFalse("no row for an unknown pair", storage.updateAdState("r2", "o2", State.Failed, null, null));
    }

    @Test
    public void storedResultsAreReplayedOnceToTheOneListener() {
        Storage storage = new Storage(RuntimeEnvironment.getApplication());
        storage.addPendingAd(new AdItem(State.Pending, "won", "o1", null));
        storage.addPendingAd(new AdItem(State.Pending, "lost", "o2", null));
        storage.addPendingAd(new AdItem(State.Pending, "waiting", "o3", null));
        storage.updateAdState("won", "o1", State.Succeeded, null, 7);
        storage.updateAdState("lost", "o2", State.Failed, null, null);

        RewardedManager manager = new RewardedManager(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        RewardedManager.Listener listener = new RewardedManager.Listener() {
            @Override
            public void onRewardSucceeded(String rguid, String offerCode, Integer rewardTokens, String rewardTokensName) {
                heard.add("succeeded " + rguid);
            }

            @Override
            public void onRewardFailed(String rguid, String offerCode) {
                heard.add("failed " + rguid);
            }
        };
        manager.setListener(listener);
        assertEquals(List.of("succeeded won", "failed lost"), heard);
        Collection<AdItem> left = storage.getAds();
        assertEquals(1, left.size());
        assertEquals("waiting", left.iterator().next().getRguid());

        try {
            manager.setListener(listener);
            fail("a second listener is refused");
        } catch (IllegalStateException expected) {
            // one listener at a time
        }
        try {
            manager.removeListener(null);
            fail("only the owner removes its listener");
        } catch (IllegalStateException expected) {
            // not the registered listener
        }
        manager.removeListener(listener);
        manager.setListener(listener);
        assertEquals("replayed results are gone", 2, heard.size());
    }
}
