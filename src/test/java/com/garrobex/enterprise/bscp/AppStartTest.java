package com.garrobex.enterprise.bscp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.Toolbar;

import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndMainScreenShowsItsTitle() throws Exception {
        DeviceHost.reset();
        DeviceHost.enroll();
        DeviceHost.setRestrictions(DeviceHost.loadProperties("example/managed-config.properties"));

        assertSame(DeviceHost.app(), P2eApplication.instance);
        InteractiveMainActivity main = Robolectric.buildActivity(InteractiveMainActivity.class).setup().get();

        Toolbar toolbar = main.findViewById(R.id.include).findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.title_activity_main), toolbar.getTitle().toString());
    }
}
