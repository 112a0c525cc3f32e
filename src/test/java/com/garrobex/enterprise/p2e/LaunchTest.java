/*
 * Tests the two launch paths that turn the tunnel on without a visible screen. LaunchService
 * starts the tunnel and then disables its own component after a delay. MainActivity starts the
 * tunnel and finishes at once. Both rely on setUp having loaded the example managed configuration
 * and bound a VPN service.
 */
package com.garrobex.enterprise.p2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garrobex.enterprise.bscp.MainActivity;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        DeviceHost.reset();
        DeviceHost.configure(DeviceHost.loadProperties("example/managed-config.properties"), "example");
    }

    @Test
    public void launchServiceStartsTheTunnelThenDisablesItself() throws Exception {
        Robolectric.buildService(LaunchService.class).create().startCommand(0, 1);
        DeviceHost.settle();
        ComponentName launch = new ComponentName(DeviceHost.app(), LaunchService.class);
        PackageManager pm = DeviceHost.app().getPackageManager();
        // Right after the start command the component is still enabled; the disable is not
        // immediate.
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launch));

        // Four seconds of main-looper time lets the delayed disable run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        DeviceHost.settle();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launch));
        assertTrue(LifecycleManager.getLifecycleImpl().isTunnelEnabled());
    }

    @Test
    public void mainActivityStartsTheTunnelAndFinishes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(LifecycleManager.getLifecycleImpl().isTunnelEnabled());
    }
}
