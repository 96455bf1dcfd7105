package com.velneza.sdk.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velneza.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** J13: caching a video clears files over 30 days old, then the oldest beyond cachedVideoFiles (5). */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheHousekeepingTest {

    @Test
    public void staleAndSurplusVideoFilesAreDeleted() throws Exception {
        TestHost.startSdk();
        File folder = new File(TestHost.activity.getExternalCacheDir(), "VelneZaVideoCache");
        assertTrue(folder.mkdirs());
        long now = System.currentTimeMillis();
        File stale = file(folder, "stale.mp4", now - TimeUnit.DAYS.toMillis(31));
        File[] fresh = new File[6];
        for (int i = 0; i < fresh.length; i++) {
            fresh[i] = file(folder, "fresh" + i + ".mp4", now - TimeUnit.HOURS.toMillis(i + 1));
        }

        VelneZa.cacheInterstitialVideo("housekeeping");
        TestHost.waitFor("the cleanup", () -> !stale.exists() && !fresh[5].exists());
        for (int i = 0; i < 5; i++) {
            assertTrue("the newest " + (i + 1) + " stay", fresh[i].exists());
        }
        assertFalse(stale.exists());
    }

    private static File file(File folder, String name, long lastModified) throws Exception {
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(lastModified));
        return file;
    }
}
