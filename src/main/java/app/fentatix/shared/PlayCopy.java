package app.fentatix.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// did this install come from Google Play? asks two ways, answers when one does
public final class PlayCopy {

    /**
     * static helpers only, no instances.
     */
    private PlayCopy() {
    }

    // true when the copy in hand shipped through Google Play: the build put a "play-store" marker
    // in its own .apk, or the installer record says Play was who delivered it
    public static boolean is(Context ctx) {
        // the marker decides first; the installer record is read only when the marker is absent.
        try {
            InputStream marker = ctx.getAssets().open("play-store");
            // open() reports a missing asset by throwing, which the catch below relies on.
            if (marker != null) {
                marker.close();
            }
            return true; // the marker file was found, so the build says Play
        } catch (FileNotFoundException notThere) {
            // a sideloaded copy has a null installer, which equals() turns into false.
            return "com.android.vending".equals(installer(ctx)); // no marker in the .apk, so ask who delivered it
        } catch (IOException broken) {
            throw new IllegalStateException("could not read the play-store asset", broken); // unreadable means a broken build: stop, don't guess
        }
    }

    // the package that installed ours, or null when sideloaded — api 30 and up use
    // getInstallSourceInfo, older ones getInstallerPackageName
    private static String installer(Context ctx) {
        try {
            // getInstallerPackageName is deprecated from api 30, so newer devices take the other
            // path.
            if (Build.VERSION.SDK_INT >= 30) {
                return ctx.getPackageManager()
                    .getInstallSourceInfo(ctx.getPackageName())
                    .getInstallingPackageName();
            }
            return ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        } catch (PackageManager.NameNotFoundException noPackage) {
            throw new IllegalStateException("own package not found", noPackage); // our own package should always be found
        }
    }
}
