/*
 * Shows a diagnostics screen for the tunnel, rebuilt by updateDisplay() from the lifecycle's
 * TunnelStatusDetailInfo each time the screen is created or the connection changes. The current
 * TunnelState decides which groups of widgets are visible: idle states show a hint, the turn-on
 * button and the attempt counts; login pending shows only the progress bar; running fills the
 * details section; any other state shows a status line plus counts through showStatus().
 * formatDateTime() and formatRelativeTime() turn the info's Date values into absolute and relative
 * text. turnTunnelOn() swaps the button for the progress bar and starts the lifecycle, and a later
 * connection change refreshes the screen.
 */
package com.garrobex.enterprise.bscp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.net.TunnelState;
import com.garrobex.enterprise.p2e.net.TunnelStatusDetailInfo;
import com.garrobex.enterprise.p2e.util.BscpLog;
import com.google.android.material.appbar.MaterialToolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DiagnosticsActivity extends BscpConnectionActivity
{
   private static final String TAG = "BSCP/DiagnosticsActivi";

   /**
    * These are the band limits for formatRelativeTime(): under 180 s the text is in seconds, under
    * 7200 s in minutes, under 172800 s in hours, and otherwise in days.
    */
   public static final long THREE_MINUTES_SECONDS =
         TimeUnit.MINUTES.toSeconds(3);
   public static final long TWO_HOURS_SECONDS = TimeUnit.HOURS.toSeconds(2);
   public static final long TWO_DAYS_SECONDS = TimeUnit.DAYS.toSeconds(2);

   /**
    * When the default locale's language is French, whatever its country, a fixed pattern is used:
    * day, full month name, year and 24-hour time. Every other language gets the platform's LONG
    * date with MEDIUM time. A new formatter is built on each call, and date must not be null.
    */
   public static String formatDateTime(final Date date)
   {
      final Locale defaultLocale = Locale.getDefault();
      if (Locale.FRENCH.getLanguage().equals(defaultLocale.getLanguage()))
      {
         final SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy HH:mm:ss",
               defaultLocale);
         return sdf.format(date);
      }
      return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG,
            java.text.DateFormat.MEDIUM).format(date);
   }

   // --------------------------------------------------------------------------
   // Text-view for status text
   // --------------------------------------------------------------------------

   // ======= Widget declarations =======
   public TextView statusText;
   /**
    * Holds the hint under the status line; only the idle branch and the running branch of
    * updateDisplay() set its visibility.
    */
   public TextView hintText;
   public TextView updatedText;

   /**
    * Wraps countText and countTimeText; showCounts() makes it visible only when there has been at
    * least one attempt.
    */
   public LinearLayout countsLayout;
   public TextView countText;
   public TextView countTimeText;
   /**
    * Visible only while the tunnel is kRunning; every other branch of updateDisplay() hides it.
    */
   public LinearLayout detailsLayout;
   public TextView connectedText;
   public TextView retryText;
   public TextView tunnelStateDetailText;
   public TextView sentText;
   public TextView idleText;
   public TextView receivedText;
   public TextView configText;
   public TextView tunnelDetailText;
   public TextView summaryText;

   public ProgressBar progressBar;
   public Button actionButton;

   /* (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   public final void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      EdgeToEdge.enable(this);
      // The layout must be set before any findViewById call below, or those lookups find nothing.
      setContentView(R.layout.activity_diagnostics);

      final View inc = findViewById(R.id.include);
      final MaterialToolbar toolbar = inc.findViewById(R.id.toolbar);
      super.setupToolbar(toolbar);
      // Guarded because the support action bar may be absent; the title and the up arrow are then
      // simply not set.
      if (getSupportActionBar() != null)
      {
         getSupportActionBar().setTitle(R.string.diagnostics);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         getSupportActionBar().setDisplayShowHomeEnabled(true);
      }
      // Every widget must be bound before updateDisplay() is called below, because each of its
      // branches dereferences these fields.
      statusText  = findViewById(R.id.statusTextPlaceholder);
      hintText    = findViewById(R.id.hintTextPlaceholder);
      actionButton = findViewById(R.id.actionButton);

      // The button's click is handed to DispatchClickListener with 0 and this activity; what it
      // runs lives in that class.
      actionButton.setOnClickListener(new DispatchClickListener(0, this));
      progressBar  = findViewById(R.id.connectProgressBar);
      updatedText = findViewById(R.id.updatedTextPlaceholder);
      countsLayout   = findViewById(R.id.counts_layout);
      countText = findViewById(R.id.count_text);
      countTimeText = findViewById(R.id.count_time_text);
      detailsLayout  = findViewById(R.id.diagnostics_layout);
      connectedText = findViewById(R.id.connected_text);
      retryText = findViewById(R.id.retry_text);
      tunnelStateDetailText = findViewById(R.id.tunnel_state_detail_text);
      sentText = findViewById(R.id.sent_text);
      idleText = findViewById(R.id.idle_text);
      receivedText = findViewById(R.id.received_text);
      configText = findViewById(R.id.config_text);
      tunnelDetailText = findViewById(R.id.tunnel_detail_text);
      summaryText = findViewById(R.id.summary_text);
      // Performs the first fill of the screen once all widgets exist.
      updateDisplay();
   }

   // --------------------------------------------------------------------------
   // BscpConnectionActivity methods
   // --------------------------------------------------------------------------

   /*
    * @see com.garrobex.enterprise.bscp.BscpConnectionActivity#onConnectionChanged()
    */
   @Override
   public final void onConnectionChanged(final boolean isConnected)
   {
      // Ensure that the screen is updated if we disconnect while we are
      // on this activity.
      updateDisplay();
   }

   /* (non-Javadoc)
    * @see com.garrobex.enterprise.bscp.BscpConnectionActivity#turnTunnelOn()
    */
   @Override
   public final void turnTunnelOn()
   {
      // The button is hidden before the start request, so it cannot be pressed twice while the
      // lifecycle starts.
      BscpLog.logInfo(TAG, "turnTunnelOn()");
      actionButton.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      LifecycleManager.getLifecycleImpl().startLifecycle();
   }

   // --------------------------------------------------------------------------
   // BscpActivity methods
   // --------------------------------------------------------------------------

   /* (non-Javadoc)
    * @see com.garrobex.enterprise.bscp.BscpActivity#updateDisplay()
    */
   @Override
   public final void updateDisplay()
   {
      // When shouldUpdateDisplay() is false, no view is touched and the screen keeps its previous
      // content.
      if (!shouldUpdateDisplay())
      {
         return;
      }

      final TunnelStatusDetailInfo statusInfo =
            LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo();
      final TunnelState tunnelState = statusInfo.getTunnelState();

      logConnectionState(statusInfo, tunnelState);

      // Updated: absolute and relative start time.
      final Date updatedDate = P2eApplication.startTime;
      // Shows the application start time twice, as an absolute date and as a relative one; a start
      // time of 0 ms gives the unknown-time text in the relative part.
      updatedText.setText(
            getString(R.string.update_time_message,
                  formatDateTime(updatedDate),
                  formatRelativeTime(updatedDate)));

      // Whether or not the tunnel is connected depends on the current
      // "tunnel state" and is described by the UI differently depending on
      // that tunnel state.
      switch (tunnelState)
      {
         // Both idle states share one path, but only kInitialized can show the enabled hint below.
         case kInitialized:
         case kUninitialized:
            BscpLog.logDebug(TAG, "updateDisplay(): idle.");
            statusText.setText(this.getString(R.string.tunnel_idle));
            statusText.setTextColor(ContextCompat.getColor(this, R.color.gold));
            // The hint tests network, state and dismissal again, so with canTurnOn true but the
            // tunnel kUninitialized, the no-connection text still shows even when a network is up.
            if (canTurnOn(statusInfo))
            {
               final Context appContext = getApplicationContext();
               if (Utils.hasConnectedNetwork(appContext)
                     && tunnelState.equals(TunnelState.kInitialized)
                     && !statusInfo.isDismissed())
               {
                  // Network available; tunnel initialized; not dismissed.
                  hintText.setText(this.getString(R.string.tunnel_enabled));
               }
               else
               {
                  hintText.setText(this.getString(R.string.tunnel_no_connection));
               }
               hintText.setVisibility(View.VISIBLE);
               actionButton.setVisibility(View.VISIBLE);
               progressBar.setVisibility(View.GONE);
            }
            else if (!Utils.hasConnectedNetwork(getApplicationContext()))
            {
               // Be descriptive as to why we cannot turn on.
               BscpLog.writeLog(android.util.Log.WARN, TAG, "updateDisplay(): in no connection.");
               // This branch is reached only when canTurnOn is false and no network is connected,
               // so the button stays hidden and the hint explains the cause.
               hintText.setText(this.getString(R.string.tunnel_no_connection));
               hintText.setVisibility(View.VISIBLE);
               actionButton.setVisibility(View.GONE);
               progressBar.setVisibility(View.GONE);
            }
            // With a config manager present, hide the controls when the
            // tunnel is reported as enabled.
            else if (getConfigManager() != null)
            {
               // With a config manager present but the tunnel not enabled, or with canTurnOn
               // false, a network up and no config manager, no visibility is changed here, so
               // hint, button and progress keep their state from the previous update.
               if(LifecycleManager.getLifecycleImpl().isTunnelEnabled())
               {
                  // No other message is needed to be displayed here
                  hintText.setVisibility(View.GONE);
                  actionButton.setVisibility(View.GONE);
                  progressBar.setVisibility(View.GONE);
               }
            }
            // The tunnel attempt counts can be displayed, in which
            // case, they need to be set.  Also, hide the detail section since
            // the tunnel is not running.
            showCounts(statusInfo);
            // The counts may stay visible in an idle state, but the details section is always
            // hidden.
            detailsLayout.setVisibility(View.GONE);
            break;

         // The hint text is not touched here and keeps whatever visibility the previous update
         // left.
         case kLoginPending:
            statusText.setText(this.getString(R.string.tunnel_connecting));
            statusText.setTextColor(ContextCompat.getColor(this, R.color.blueText));
            // Don't allow the user to turn it on or off - just show the progress
            // bar.  Collapse the detail section if it's showing.
            actionButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            countsLayout.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.GONE);
            break;

         // Running is the only state that shows the details section and hides the counts.
         case kRunning:
            statusText.setText(this.getString(R.string.tunnel_connected));
            statusText.setTextColor(ContextCompat.getColor(this, R.color.greenText));
            hintText.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            countsLayout.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.VISIBLE);

            // Set all of the detail data.
            final Resources rs = getResources();

            // Connected:
            connectedText.setText(
                  getString(R.string.connected_time_message,
                        formatDateTime(statusInfo.getLastActivityTime()),
                        formatRelativeTime(statusInfo.getLastActivityTime())));

            // Retry:
            retryText.setText(
                  getString(R.string.retry_time_message,
                        statusInfo.getRetryCount(),
                        formatRelativeTime(statusInfo.getLastRetryTime())));

            // In the rows that follow, Sent and Received pick their plural form from the packet
            // count cast to int and show the bytes divided by 1024.0f, so 2048 bytes gives 2.0.
            // Idle shows idle and uptime as whole seconds by integer division, so 1999 ms gives 1.
            tunnelStateDetailText.setText(statusInfo.getTunnelStateDetail());

            // Sent:
            sentText.setText(
                  rs.getQuantityString(
                        R.plurals.sent_details,
                        (int) statusInfo.getPacketsSent(),
                        statusInfo.getBytesSent() / 1024.0f,
                        statusInfo.getPacketsSent(),
                        formatRelativeTime(statusInfo.getSentTime())));

            // Idle:
            idleText.setText(
                  getString(R.string.idle_time_message,
                        statusInfo.getIdleMillis() / 1000,
                        statusInfo.getUptimeMillis() / 1000,
                        formatRelativeTime(statusInfo.getLogoutTime())));

            // Received:
            receivedText.setText(
                  rs.getQuantityString(
                        R.plurals.received_details,
                        (int) statusInfo.getPacketsReceived(),
                        statusInfo.getBytesReceived() / 1024.0f,
                        statusInfo.getPacketsReceived(),
                        formatRelativeTime(statusInfo.getLoginTime())));

            // Config:
            configText.setText(statusInfo.getVpnProfile());

            // Tunnel:
            tunnelDetailText.setText(statusInfo.getCorrelationId());

            // Summary
            summaryText.setText(
                  getString(
                        R.string.connection_detail_message,
                        statusInfo.getIpAddress(),
                        statusInfo.getGateway()));
            break;

         // kBroken, kLogoutPending and any other state all go through showStatus(), so they differ
         // only in the status text.
         default:
            // kBroken and kLogoutPending have their own status text; any other state
            // shows a generic one.
            switch (tunnelState)
            {
               case kBroken:
                  showStatus(2131689702, statusInfo);
                  break;
               case kLogoutPending:
                  showStatus(2131689705, statusInfo);
                  break;
               default:
                  showStatus(R.string.tunnel_other, statusInfo);
                  break;
            }
            break;
      }
   }

   /**
    * Show the status text at a given resource id and the counts section;
    * hide the button, the progress bar and the details section.
    *
    * @param resourceId the resource id of the text.
    * @param statusInfo the current tunnel status.
    */
   public final void showStatus(
         final int resourceId,
         final TunnelStatusDetailInfo statusInfo)
   {
      // The hint is left as the previous update set it; only the status line, button, progress,
      // counts and details are changed.
      statusText.setText(this.getString(resourceId));
      statusText.setTextColor(ContextCompat.getColor(this, R.color.blueText));
      actionButton.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      showCounts(statusInfo);
      detailsLayout.setVisibility(View.GONE);
   }

   /**
    * Show the counts section when there were attempts, otherwise hide it.
    */
   public final void showCounts(final TunnelStatusDetailInfo statusInfo)
   {
      // A count of zero or less hides the section without updating its texts.
      if (statusInfo.getAttemptCount() > 0)
      {
         // First, the text.
         countText.setText(String.format("%s", statusInfo.getAttemptCount()));
         // With no recorded attempt time, the time line is blanked so that text from an earlier
         // attempt is not left showing.
         final Date attemptTime = statusInfo.getLastAttemptTime();
         if (attemptTime != null)
         {
            countTimeText.setText(
                  getString(
                        R.string.count_time_message,
                        formatDateTime(attemptTime),
                        formatRelativeTime(statusInfo.getLastAttemptTime())));
         }
         else
         {
            countTimeText.setText("");
         }
         countsLayout.setVisibility(View.VISIBLE);
      }
      else
      {
         countsLayout.setVisibility(View.GONE);
      }
   }

   /**
    * Format a date as a relative time in seconds, minutes, hours or days,
    * either ago or later.
    */
   public final String formatRelativeTime(final Date date)
   {
      String result;
      // A time of 0 ms is treated as "not known". The date must not be null, since getTime() is
      // called on it directly.
      if (date.getTime() == 0)
      {
         result = this.getString(R.string.unknown_time);
      }
      else
      {
         final Date now = new Date();
         final long nowTime = now.getTime();
         final long dateTime = date.getTime();
         final Resources rs = getResources();
         long diffSeconds;
         // Equal times fall into the "later" branch and give the zero-seconds "later" form.
         if (nowTime > dateTime)
         {
            // Time elapsed...
            diffSeconds = TimeUnit.MILLISECONDS.toSeconds(nowTime - dateTime);
            // Example: 5400 s elapsed is past the seconds band and under 7200 s, so the text reads
            // 90 minutes ago; 10800 s gives 3 hours ago. Each plural is chosen with the count cast
            // to int, and the same count is passed as the format argument.
            if (diffSeconds < THREE_MINUTES_SECONDS)
            {
               // A few seconds...
               result = rs.getQuantityString(
                     R.plurals.count_time_few_seconds_ago,
                     (int) diffSeconds, diffSeconds);
            }
            else if (diffSeconds < TWO_HOURS_SECONDS)
            {
               // Minutes...
               result = rs.getQuantityString(
                     R.plurals.count_time_minutes_ago,
                     (int) TimeUnit.SECONDS.toMinutes(diffSeconds),
                     TimeUnit.SECONDS.toMinutes(diffSeconds));
            }
            else if (diffSeconds < TWO_DAYS_SECONDS)
            {
               // Hours...
               result = rs.getQuantityString(
                     R.plurals.count_time_hours_ago,
                     (int) TimeUnit.SECONDS.toHours(diffSeconds),
                     TimeUnit.SECONDS.toHours(diffSeconds));
            }
            else
            {
               // Days...
               result = rs.getQuantityString(
                     R.plurals.count_time_days_ago,
                     (int) TimeUnit.SECONDS.toDays(diffSeconds),
                     TimeUnit.SECONDS.toDays(diffSeconds));
            }
         }
         else
         {
            // Future dates use the same bands as past ones, with the "later" plurals; each unit is
            // truncated, so 7199 s gives 119 minutes.
            diffSeconds = TimeUnit.MILLISECONDS.toSeconds(dateTime - nowTime);
            if (diffSeconds < THREE_MINUTES_SECONDS)
            {
               // A few seconds
               result = rs.getQuantityString(
                     R.plurals.count_time_few_seconds_later,
                     (int) diffSeconds, diffSeconds);
            }
            else if (diffSeconds < TWO_HOURS_SECONDS)
            {
               // Minutes...
               result = rs.getQuantityString(
                     R.plurals.count_time_minutes_later,
                     (int) TimeUnit.SECONDS.toMinutes(diffSeconds),
                     TimeUnit.SECONDS.toMinutes(diffSeconds));
            }
            else if (diffSeconds < TWO_DAYS_SECONDS)
            {
               result = rs.getQuantityString(
                     R.plurals.count_time_hours_later,
                     (int) TimeUnit.SECONDS.toHours(diffSeconds),
                     TimeUnit.SECONDS.toHours(diffSeconds));
            }
            else
            {
               // Days...
               result = rs.getQuantityString(
                     R.plurals.count_time_days_later,
                     (int) TimeUnit.SECONDS.toDays(diffSeconds),
                     TimeUnit.SECONDS.toDays(diffSeconds));
            }
         }
      }
      // Every path assigns result exactly once before it is returned.
      return result;
   }
}
