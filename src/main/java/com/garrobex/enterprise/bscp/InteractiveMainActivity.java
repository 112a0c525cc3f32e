/*
 * Runs the main interactive screen, which starts the tunnel as soon as it is created and then
 * mirrors the tunnel state with an icon, a title, a message, an action button and a progress bar.
 * updateDisplay() reads the lifecycle's status info: kRunning is drawn directly, and every other
 * state goes through onConnectionChanged(), with true for login pending and false otherwise.
 * canTurnOn() decides whether the not-connected screen offers the button. Clicks on the button,
 * the main content and the privacy button all go to MainClickListener instances, each given a
 * different second argument.
 */
package com.garrobex.enterprise.bscp;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.net.TunnelState;
import com.garrobex.enterprise.p2e.net.TunnelStatusDetailInfo;
import com.garrobex.enterprise.p2e.util.BscpLog;
import com.google.android.material.appbar.MaterialToolbar;

public class InteractiveMainActivity extends BscpConnectionActivity
{
   private static final String TAG = "BSCP/IntMainAct";

   // ======= Widget declarations =======
   public ImageView iconImage;
   public TextView titleText;
   public TextView messageText;
   public ProgressBar progressBar;
   public Button actionButton;

   /* (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   public final void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The title is set before the layout and toolbar are installed.
      setTitle(R.string.title_activity_main);
      EdgeToEdge.enable(this);
      setContentView(R.layout.activity_interactive_main);
      final View inc = findViewById(R.id.include);
      final MaterialToolbar toolbar = inc.findViewById(R.id.toolbar);
      super.setupToolbar(toolbar);

      // ======= Widget initialization =======
      iconImage = findViewById(R.id.interactiveMainIconImage);
      titleText = findViewById(R.id.interactiveMainTitleText);
      messageText = findViewById(R.id.interactiveMainMessage);

      actionButton = findViewById(R.id.interactiveMainActionButton);
      // This listener and the two below share the class but get 0, 1 and 2 as their second
      // argument, which is how MainClickListener tells the three sources apart.
      actionButton.setOnClickListener(new MainClickListener(this, 0));


      progressBar = findViewById(R.id.interactiveMainUpdateProgress);

      findViewById(R.id.interactiveMainMainContent).setOnClickListener(
            new MainClickListener(this, 1)
      );

      // Right after this, onCreate calls turnTunnelOn(), so the screen opens with the button
      // hidden, the progress bar shown and the lifecycle starting.
      findViewById(R.id.interactiveMainPrivacyButton).setOnClickListener(
            new MainClickListener(this, 2)
      );

      // Start the tunnel right away.
      turnTunnelOn();
   }

   /**
    * Returning false keeps Android from showing any options menu for this activity.
    */
   @Override
   public final boolean onCreateOptionsMenu(final Menu menu)
   {
      // This activity doesn't have an options menu.
      return false;
   }

   /**
    * Start the tunnel and show the progress bar instead of the button.
    */
   @Override
   public final void turnTunnelOn()
   {
      BscpLog.logInfo(TAG, "turnTunnelOn()");
      // The button is hidden before the start request, so the same start cannot be triggered again
      // from it while the lifecycle starts.
      actionButton.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      LifecycleManager.getLifecycleImpl().startLifecycle();
   }

   /**
    * The flag means "a connection is under way": updateDisplay() passes true for kLoginPending,
    * and a running tunnel never comes here.
    */
   @Override
   public final void onConnectionChanged(final boolean isConnected)
   {
      // The icon and the title always show the not-connected state here.
      iconImage.setImageResource(R.drawable.bscp_tunnel_down);
      titleText.setText(this.getString(R.string.tunnel_not_connected));
      if (isConnected)
      {
         messageText.setText(this.getString(R.string.tunnel_connecting_message));
         actionButton.setVisibility(View.GONE);
         progressBar.setVisibility(View.VISIBLE);
      }
      else
      {
         progressBar.setVisibility(View.GONE);
         // With no connection under way, the button is shown only when canTurnOn() allows it;
         // otherwise the connecting message stays and the button is hidden.
         if (canTurnOn(LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo()))
         {
            messageText.setText(this.getString(R.string.tunnel_enabled));
            actionButton.setVisibility(View.VISIBLE);
         }
         else
         {
            messageText.setText(this.getString(R.string.tunnel_connecting_message));
            actionButton.setVisibility(View.GONE);
         }
      }
   }

   /*
    * See if the component should turn on.
    */
   @Override
   public final boolean canTurnOn(final TunnelStatusDetailInfo info)
   {
      // All three conditions must hold: a connected network, the kInitialized state and a status
      // that has not been dismissed. For example, a dismissed status gives false even with a
      // network up.
      final TunnelState tunnelState = info.getTunnelState();
      return Utils.hasConnectedNetwork(getApplicationContext())
            && tunnelState.equals(TunnelState.kInitialized)
            && !info.isDismissed();
   }

   @Override
   public final void updateDisplay()
   {
      if (!shouldUpdateDisplay())
      {
         return;
      }
      final LinearLayout mainContent = findViewById(R.id.interactiveMainMainContent);
      // Asks for the content to be redrawn before the widgets are updated below.
      mainContent.invalidate();

      final TunnelStatusDetailInfo statusInfo =
            LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo();
      final TunnelState tunnelState = statusInfo.getTunnelState();

      // Log the tunnel state.
      logConnectionState(statusInfo, tunnelState);

      // Various tunnel states...
      if (TunnelState.kRunning.equals(tunnelState))
      {
         // kRunning is the only state that shows the tunnel-up icon; it returns at once and never
         // calls onConnectionChanged().
         BscpLog.logDebug(TAG, "updateDisplay(): Connected.");
         iconImage.setImageResource(R.drawable.bscp_tunnel_up);
         titleText.setText(this.getString(R.string.tunnel_connected_title));
         messageText.setText(this.getString(R.string.title_activity_diagnostics_description));
         actionButton.setVisibility(View.GONE);
         progressBar.setVisibility(View.GONE);
         return;
      }
      else if (TunnelState.kLoginPending.equals(tunnelState))
      {
         // Login pending is drawn as a connection in progress.
         BscpLog.logDebugWithArg(
               TAG,
               "updateDisplay(): Connecting... tunnelState=%",
               tunnelState.name());
         onConnectionChanged(true);
         return;
      }
      else if (tunnelState.isIdle())
      {
         // Idle states get the not-connected screen, which may offer the button.
         BscpLog.logDebug(TAG,"updateDisplay(): Not connected.");
         onConnectionChanged(false);
         return;
      }
      // Any state that is not running, pending or idle, for example a broken tunnel, gets the same
      // not-connected screen as idle.
      BscpLog.logDebugWithArg(TAG, "updateDisplay(): tunnelState=%",
            tunnelState.name());
      onConnectionChanged(false);
   }
}
