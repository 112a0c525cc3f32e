package com.garrobex.enterprise.p2e;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.garrobex.enterprise.p2e.util.BscpLog;

/**
 * Service that starts the application's lifecycle.
 */
public class LaunchService extends Service
{
    private static final String TAG = "BSCP/LaunchService";

    @SuppressWarnings("PointlessBitwiseExpression")
    public static final int NO_FLAGS = 0x00000000;

    /**
     * Returns the communication channel to the Service.
     *
     * @param intent the Intent passed to bindService.
     * @return a channel enabling comms. Currently return null which means "not implemented"
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        BscpLog.logInfo(TAG, "onBind");
        // Binding is not supported, so clients can only start this service.
        return null;
    }

    /**
     * the Service is being created.
     */
    @Override
    public void onCreate()
    {
        BscpLog.logInfo(TAG, "onCreate");
    }

    /**
     * the Service is being destroyed.
     */
    @Override
    public void onDestroy()
    {
        BscpLog.logInfo(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Called when the Service is started.
     *
     * @param intent the Intent supplied to startService, may be null
     * @param flags additional data about this start request
     * @param startId a unique integer representing this specific request to start
     * @return START_NOT_STICKY
     * @see android.content.Context#startService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        BscpLog.logInfo(TAG, "onStartCommand: intent =" + ((intent != null) ? intent.toString() : "(none)") );

        // Gets the shared lifecycle implementation, creating it on the first call, and starts it
        // before the delayed step below runs.
        LifecycleImpl impl = LifecycleManager.getLifecycleImpl();
        impl.startLifecycle();

        // Finish up on the main thread after a short delay
        @SuppressWarnings("deprecation")
        Handler handler = new Handler(Looper.getMainLooper());
        // After 4000 ms on the main thread, this advances the lifecycle, disables this service
        // component so it cannot be started again, and then stops the service.
        handler.postDelayed(() -> {

            LifecycleManager.getLifecycleImpl().advanceLifecycle(true);

            PackageManager pm = getPackageManager();
            final ComponentName launchFlowComponentName = new ComponentName(getApplicationContext(), LaunchService.class);
            if (pm != null) {
                pm.setComponentEnabledSetting(launchFlowComponentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, NO_FLAGS);
            }
            stopSelf();
        }, 4000);

        // The system does not recreate the service after its process is killed, so the delayed
        // step may never run.
        return START_NOT_STICKY;
    }
}
