package com.elmeza.antivirus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** Installs test apps in the host, delivers broadcasts and waits for the app's worker threads. */
class TestHost {
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /**
     * Writes an APK whose classes.dex holds dex and whose signature block holds cert, and installs
     * it as a user app labelled with its package name. Returns the APK's path.
     */
    static String install(String packageName, String cert, String dex) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getCacheDir(), packageName + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex.getBytes());
            zip.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
            zip.write(cert.getBytes());
        }
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = packageName;
        ai.sourceDir = apk.getPath();
        ai.dataDir = new File(context.getDataDir(), packageName).getPath();
        ai.nonLocalizedLabel = packageName;
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = ai;
        pi.signatures = new Signature[] {new Signature(cert.getBytes())};
        shadowOf(context.getPackageManager()).installPackage(pi);
        return apk.getPath();
    }

    /** Gives the app's own package the signature that a device's installer would have kept. */
    static void signTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("app-cert".getBytes())};
    }

    /**
     * Hands the broadcast to each receiver that the manifest declares for it, as the system does:
     * the host's own delivery leaves out receivers without a filter and filters' data schemes.
     */
    static void deliverBroadcast(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertTrue(receivers.size() > 0);
        for (ResolveInfo ri : receivers) {
            ((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(context, intent);
        }
    }

    /** Lets the main looper run until the condition holds, for up to 20 seconds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
