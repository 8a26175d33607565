/*
 * Drives the package-monitoring service with package broadcasts and checks which history types end
 * up recorded, then checks how the service is launched. Each test installs packages into the
 * shadow package manager and sends the broadcast the platform would send. It then drains pending
 * work before reading the stored history, so the order of the send calls is the order of events
 * the service sees. The last test covers launching: boot completion starts the service, while
 * application start does so only once the agreement preference is true.
 */
package net.raltatia.app_history.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import net.raltatia.app_history.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicePackageTest extends AppTestSupport {

    /**
     * Builds a package: URI intent carrying both extras, then drains so the next broadcast or
     * assertion sees what this one recorded.
     */
    private void send(String action, String packageName, boolean replacing, boolean dataRemoved) throws Exception {
        context.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
                .putExtra(Intent.EXTRA_REPLACING, replacing)
                .putExtra(Intent.EXTRA_DATA_REMOVED, dataRemoved));
        drain();
    }

    @Test
    public void packageBroadcastsBecomeHistoryTypes() throws Exception {
        // The service is created and started before any broadcast, so every send below reaches a
        // running service.
        Robolectric.buildService(ServicePackage.class).create().startCommand(0, 1);
        install("com.example.one", "One", "1.0", 1, "android.permission.CAMERA");
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.one", false, false);
        install("com.example.one", "One", "2.0", 2, "android.permission.CAMERA");
        // An update sends ADDED with EXTRA_REPLACING, which records nothing, then REPLACED.
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.one", true, false);
        send(Intent.ACTION_PACKAGE_REPLACED, "com.example.one", true, false);
        // The expected string holds one digit per recorded type, in order: 1 for the fresh ADDED
        // and 2 for the REPLACED.
        assertEquals("12", history("com.example.one"));
    }

    @Test
    public void removedWithDataThenReplacedIsReinstallAndOtherActionsMapToTheirTypes() throws Exception {
        Robolectric.buildService(ServicePackage.class).create().startCommand(0, 1);
        android.content.pm.PackageInfo two = install("com.example.two", "Two", "1.0", 1);
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.two", false, false);
        // A removal that keeps the data marks nothing, so the next REPLACED is an update.
        send(Intent.ACTION_PACKAGE_REMOVED, "com.example.two", true, false);
        send(Intent.ACTION_PACKAGE_REPLACED, "com.example.two", true, false);
        send(Intent.ACTION_PACKAGE_REMOVED, "com.example.two", true, true);
        send(Intent.ACTION_PACKAGE_REPLACED, "com.example.two", true, false);
        // The marker is used once: the REPLACED after it is an update again.
        send(Intent.ACTION_PACKAGE_REPLACED, "com.example.two", true, false);
        // Reinstalling the changed PackageInfo is what lets the CHANGED broadcast below find the
        // app disabled.
        two.applicationInfo.enabled = false;
        shadowOf(context.getPackageManager()).installPackage(two);
        send(Intent.ACTION_PACKAGE_CHANGED, "com.example.two", false, false);
        send(Intent.ACTION_PACKAGE_DATA_CLEARED, "com.example.two", false, false);
        send(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.two", false, false);
        // A CHANGED for a package that cannot be looked up records nothing.
        send(Intent.ACTION_PACKAGE_CHANGED, "com.example.gone", false, false);
        // Traced: 1 for ADDED, 2 for the REPLACED after the data-keeping removal, 4 for the
        // REPLACED after the data-removing one, 2 for the next REPLACED, 6 for CHANGED with the
        // app disabled, 7 for DATA_CLEARED and 3 for FULLY_REMOVED. Neither REMOVED adds a digit,
        // and neither does the CHANGED for the unknown package.
        assertEquals("1242673", history("com.example.two"));
    }

    @Test
    public void bootAndApplicationStartRunTheMonitorOnlyAfterAgreement() throws Exception {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Both the main looper and background work are run so the boot handling has finished
        // before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServicePackage.class.getName(), started.getComponent().getClassName());

        RuntimeEnvironment.getApplication().onCreate();
        // Without the agreement preference, application start launches no service.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("agree_permissions", true).commit();
        // getNextStartedService removes the intent it returns, so this second onCreate is checked
        // against its own start only.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getComponent().getClassName().endsWith("ServicePackage"));
    }
}
