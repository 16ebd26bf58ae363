/*
 * In-app updates through the system's PackageInstaller. A connection that is up is flagged for
 * BootReceiver to restore after the update. Both calls block and must run off the main thread.
 */
package nl.soldemex.tv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import de.blinkt.openvpn.core.VpnStatus;

final class Updater {
    private Updater() {
    }

    /** The latest release when it is newer than the installed app, else null, also on failure. */
    static ApiClient.Release newerRelease(Context context, String token) {
        try {
            ApiClient.Release latest = new ApiClient(context).latestRelease(token);
            return latest != null && latest.versionCode > installedVersion(context) ? latest : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static long installedVersion(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /** Downloads the release and commits it; the installer reports back to MainActivity. */
    static void install(Context context, String token, ApiClient.Release release,
            ApiClient.Progress progress) throws IOException, ApiClient.ApiException {
        File apk = new File(context.getCacheDir(), "update.apk");
        new ApiClient(context).download(token, release, apk, progress);
        if (VpnStatus.isVPNActive()) new Settings(context).setReconnectAfterUpdate(true);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int id = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                    OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                session.fsync(out);
            }
            // The installer adds its status to the intent, so it must be mutable from Android 12 on.
            PendingIntent status = PendingIntent.getActivity(context, id,
                    new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(status.getIntentSender());
        } finally {
            apk.delete();
        }
    }
}
