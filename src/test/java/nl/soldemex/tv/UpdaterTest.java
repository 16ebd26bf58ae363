/*
 * Checks that Updater.install rejects a download whose SHA-256 differs from the advertised one.
 * The test expects an IOException with the checksum message, no update.apk left in the cache
 * directory and no package installer session.
 */
package nl.soldemex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class UpdaterTest extends ApiTestBase {
    @Test
    public void wrongChecksumDeletesTheFileAndInstallsNothing() throws Exception {
        String token = login("anna", "zomer2026");
        ApiClient.Release offered = Updater.newerRelease(app, token);
        // replace turns every occurrence of the digest's first character into 'x'. For a digest
        // starting "a3a", that gives "x3x". Since 'x' is not a hex digit, no computed digest can
        // match.
        ApiClient.Release forged = new ApiClient.Release(offered.versionCode, offered.versionName,
                offered.size, offered.sha256.replace(offered.sha256.charAt(0), 'x'), false);
        try {
            // The progress callback is a no-op because only the outcome is checked.
            Updater.install(app, token, forged, percent -> { });
            throw new AssertionError("installed");
        } catch (IOException e) {
            assertEquals("Controlesom van de download klopt niet", e.getMessage());
        }
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
