/*
 * Tests the core SDK module under Robolectric with a bare Application, so no app startup code
 * runs. It covers the manifest permission check, the ordered registry of Google API clients,
 * numeric version comparison, and the update flags kept against a stored application version. It
 * also covers the HTTP cache, whose TTL is set on PwCoreModule and read through ServerUtilities
 * and OkHttpClientCached against a StubServer reached at localhost:18080.
 */
package com.dorvofen.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.dorvofen.core.exceptions.DependencyCheckException;
import com.dorvofen.core.internal.ServerUtilities;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
// The SDK on its own: the app's App would start the SDK itself.
@Config(application = Application.class)
public class PwCoreModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void manifestSetupPassesAndFailsWithoutInternet() throws Exception {
        // Install-time permissions (target SDK 22) are granted as the manifest requests them.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // With every requested permission granted, including INTERNET, validation returns without
        // throwing.
        PwCoreModule.validateManifestCoreSetup(app);

        // Only INTERNET is revoked, so the failure below comes from that one check.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        try {
            PwCoreModule.validateManifestCoreSetup(app);
            fail();
        } catch (IllegalStateException e) {
            // The message is matched exactly, including its leading # and its trailing space.
            assertEquals("#Missing internet permission. ", e.getMessage());
        }
    }

    @Test
    public void googleApiClientsAreKeptInOrder() {
        PwCoreModule core = PwCoreModule.getInstance();
        // Empty anonymous subclasses give two distinct instances, because only identity is
        // compared.
        GoogleApiClient first = new GoogleApiClient() { };
        GoogleApiClient second = new GoogleApiClient() { };
        assertNull(core.getGoogleApiClient());

        core.registerGoogleApiClient(first);
        core.registerGoogleApiClient(second);
        // While it stays registered, the earliest registered client is returned, not the latest.
        assertSame(first, core.getGoogleApiClient());
        core.unregisterGoogleApiClient(first);
        // Unregistering the head client moves the next registered one up.
        assertSame(second, core.getGoogleApiClient());
        core.unregisterGoogleApiClient(second);
        assertNull(core.getGoogleApiClient());
        try {
            // A null client is rejected with IllegalArgumentException instead of being stored.
            core.registerGoogleApiClient(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void versionsCompareByNumericParts() {
        assertEquals(1, CoreModule.compareVersions("1.10", "1.9"));
        assertEquals(0, CoreModule.compareVersions("2.0", "2.0"));
        // A blank or non-numeric version compares lower than a valid one.
        assertEquals(-1, CoreModule.compareVersions(" ", "1.0"));
        assertEquals(-1, CoreModule.compareVersions("1.x", "1.0"));
        // A missing part counts as 0.
        assertEquals(1, CoreModule.compareVersions("1.0.5", "1.0"));
        // Padding works both ways: "1.0" becomes 1.0.0, which is lower than 1.0.1.
        assertEquals(-1, CoreModule.compareVersions("1.0", "1.0.1"));
        // "1" pads to 1.0, so the two versions are equal.
        assertEquals(0, CoreModule.compareVersions("1", "1.0"));
        try {
            // The constructor compares its version arguments, and a module built with "1.0"
            // against "1.0.1" fails the dependency check.
            new CoreModule("Later", "1.0", "1.0.1", "test") { };
            fail();
        } catch (DependencyCheckException expected) {
        }
    }

    @Test
    public void updateFlagsFollowTheStoredVersion() {
        // On the first call nothing is stored yet, so both flags are true.
        assertArrayEquals(new boolean[] { true, true }, CoreModule.checkForUpdateFlags(app, "1.2"));
        // Calling again with the same version sets neither flag.
        assertArrayEquals(new boolean[] { false, false }, CoreModule.checkForUpdateFlags(app, "1.2"));
        // A newer version clears the first flag, sets the second, and replaces the stored version,
        // as the next line confirms.
        assertArrayEquals(new boolean[] { false, true }, CoreModule.checkForUpdateFlags(app, "1.3"));
        assertEquals("1.3", CoreModule.getStoredApplicationVersionCode(app));
        assertArrayEquals(new boolean[] { false, true }, CoreModule.checkForUpdateFlags(app, "1.3.1"));
        // A version lower than the stored 1.3.1 sets neither flag.
        assertArrayEquals(new boolean[] { false, false }, CoreModule.checkForUpdateFlags(app, "1.3"));
    }

    @Test
    public void getIsCachedForTheTtlUntilFlushed() throws Exception {
        StubServer server = new StubServer(new File("stubs/data"));
        String path = "/s3/com.renvivex.colbr/config/gcmsettings.json";
        try {
            // Emptying the cache first makes sure the first GET really reaches the server.
            OkHttpClientCached.flushCache(app);
            PwCoreModule.getInstance().setModuleHttpCacheTtl(3600);
            String first = ServerUtilities.get(app, "http://localhost:18080" + path);
            // Within the one-hour TTL the second GET is served from the cache, so the content
            // matches and the server logs only one request.
            assertEquals(first, ServerUtilities.get(app, "http://localhost:18080" + path));
            assertEquals(1, server.requests("GET", path).size());

            // A client built before the flush still reaches the server through the emptied cache.
            OkHttpClientCached earlier = new OkHttpClientCached.Builder().setContext(app)
                    .setTTL(new URL("http://localhost:18080" + path), 3600).build();
            // The client was built with its own 3600-second TTL, yet after the flush its
            // connection goes to the server again.
            OkHttpClientCached.flushCache(app);
            assertEquals(200, earlier.getTTLedConnection().getResponseCode());
            assertEquals(2, server.requests("GET", path).size());

            // With a TTL of 0 caching is off, so the next GET reaches the server a third time.
            PwCoreModule.getInstance().setModuleHttpCacheTtl(0);
            ServerUtilities.get(app, "http://localhost:18080" + path);
            assertEquals(3, server.requests("GET", path).size());
        } finally {
            // Stopping in finally means a failed assertion still shuts the server down.
            server.stop();
        }
    }
}
