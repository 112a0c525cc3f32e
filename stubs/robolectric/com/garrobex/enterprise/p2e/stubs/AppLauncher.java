// The start: plays the host's part under Robolectric (the user's device and its management
// agent) and runs the app: `mvn -B -ntp test -Dtest=AppLauncher -Dapp.config=<file>`.
package com.garrobex.enterprise.p2e.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garrobex.enterprise.bscp.InteractiveMainActivity;
import com.garrobex.enterprise.p2e.LaunchService;
import com.garrobex.enterprise.p2e.LifecycleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String configPath = System.getProperty("app.config", "example/managed-config.properties");
        String dir = new File(configPath).getAbsoluteFile().getParent();
        Properties config = DeviceHost.loadProperties(configPath);

        // The device: enrolled, configured, with the user's key material and earlier VPN consent.
        DeviceHost.reset();
        DeviceHost.configure(config, dir);

        // The agent starts LaunchService; the app's own steps run on their loopers.
        Robolectric.buildService(LaunchService.class).create().startCommand(0, 1);
        DeviceHost.settle();
        DeviceHost.runStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        DeviceHost.settle();

        InteractiveMainActivity main = Robolectric.buildActivity(InteractiveMainActivity.class).setup().get();
        DeviceHost.settle();
        DeviceHost.runStartedActivities();
        main.updateDisplay();

        System.out.println("Title:   " + main.titleText.getText());
        System.out.println("Message: " + main.messageText.getText());
        System.out.println("Button:  " + (main.actionButton.getVisibility() == View.VISIBLE ? main.actionButton.getText() : "(hidden)"));
        System.out.println("Tunnel:  " + LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo().getTunnelState()
                + " (" + LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo().getTunnelStateDetail() + ")");

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:  " + png.getAbsolutePath());
    }
}
