/*
 * Tests the app kit's remote configuration fetch under Robolectric. Each test may first start a
 * StubServer over a temporary folder that holds a configuration file. It then calls
 * fetchConfiguration with a listener that records its callback in the answer and forceUpgrade
 * fields, and idles the main looper through TestWait until that listener has answered. Assertions
 * then read the cached and local configurations from the shared PWAppKit instance. The failure
 * test starts no server and expects the fetch to fail.
 */
package com.dorvofen.appkit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorvofen.appkit.configuration.models.PWAppConfiguration;
import com.renvivex.colbr.TestWait;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PWAppKitTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    /** What the listener was told: null until it answers, then the configuration or "failed". */
    private Object answer;
    /**
     * Set only by onConfigurationFetched, so it stays false when the fetch fails.
     */
    private boolean forceUpgrade;

    /**
     * Waits until one of the two callbacks sets answer; if onConfigurationFetched passed a null
     * configuration, answer would stay null and TestWait would give up after ten seconds.
     */
    private void fetch() throws Exception {
        PWAppKit.getInstance().fetchConfiguration(app, new PWAppKitListener() {
            @Override
            public void onConfigurationFetched(PWAppConfiguration configuration, boolean requiresForceUpgrade) {
                answer = configuration;
                forceUpgrade = requiresForceUpgrade;
            }

            @Override
            public void onConfigurationFetchFailed() {
                answer = "failed";
            }
        });
        // Robolectric runs main-looper work only when it is idled, so TestWait idles it between
        // checks until a callback has run.
        TestWait.until(() -> answer != null);
    }

    @After
    public void tearDown() {
        // Null in the failure test, which never starts a server.
        if (server != null) {
            server.stop();
        }
    }

    /** Serves, from the root folder, a configuration with the app store's URL and the given minimum version. */
    public static StubServer serveConfiguration(File root, String minimumVersion) throws Exception {
        File file = new File(root, "appkit/configuration.json");
        // Files.write does not create parent directories, so the appkit folder is made first.
        file.getParentFile().mkdirs();
        // The version is spliced into the JSON unescaped, so it must not contain a quote.
        Files.write(file.toPath(), ("{\"storeURL\":\"market://details?id=com.renvivex.colbr\",\"minimumVersion\":\""
                + minimumVersion + "\"}").getBytes());
        return new StubServer(root);
    }

    @Test
    public void anOlderAppMustUpgradeAndTheFetchIsCached() throws Exception {
        server = serveConfiguration(folder.getRoot(), "1.2");
        fetch();

        // The app is 1.0, below the served minimum of 1.2, so an upgrade is required.
        assertTrue(forceUpgrade);
        assertEquals("market://details?id=com.renvivex.colbr", PWAppKit.getInstance().getCachedConfiguration(app).getStoreURL());
        // The served JSON has no feedback email key and the cached value is null, so after a
        // successful fetch the cached configuration is the served one.
        assertNull(PWAppKit.getInstance().getCachedConfiguration(app).getFeedbackSupportEmail());
    }

    @Test
    public void aShorterMinimumVersionComparesWithZerosAdded() throws Exception {
        // The app is 1.0; "1" is the same version.
        server = serveConfiguration(folder.getRoot(), "1");
        fetch();

        assertTrue(answer instanceof PWAppConfiguration);
        // "1" is padded to "1.0" before comparing, so the minimum equals the app version and no
        // upgrade is forced.
        assertFalse(forceUpgrade);
    }

    @Test
    public void aFailedFetchIsReportedAndTheLocalConfigurationServes() throws Exception {
        // With no server running, the request cannot succeed and the listener reports failure.
        fetch();

        assertEquals("failed", answer);
        // After a failed fetch, the cached configuration gives the same feedback email as the
        // local one.
        assertEquals("feedback@example.com", PWAppKit.getInstance().getCachedConfiguration(app).getFeedbackSupportEmail());
        assertEquals("feedback@example.com", PWAppKit.getInstance().getLocalConfiguration(app).getFeedbackSupportEmail());
    }
}
