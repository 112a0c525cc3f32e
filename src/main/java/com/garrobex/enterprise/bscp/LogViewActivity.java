/*
 * Displays log entries kept by the shared Logger and follows new ones while the screen exists.
 * onCreate registers this activity's listener, which returns the entries recorded so far, and
 * writes them out. Each later entry reaches the listener, which may be called off the UI thread,
 * so appends are moved to the UI thread. The menu item toggles autoScroll, which decides whether
 * the view jumps to the bottom after each append. onDestroy detaches the listener only if it is
 * still the one installed.
 */
package com.garrobex.enterprise.bscp;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;

import com.garrobex.enterprise.p2e.util.LogEntry;
import com.garrobex.enterprise.p2e.util.Logger;
import com.google.android.material.appbar.MaterialToolbar;

import java.text.SimpleDateFormat;

public class LogViewActivity extends BscpActivity
{
   @Override
   public final void updateDisplay()
   {
      // There is nothing to update for this display.
   }

   // Android lifecycle events
   /* (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   public final void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      EdgeToEdge.enable(this);
      setContentView(R.layout.activity_log_view);
      final View inc = findViewById(R.id.include);
      final MaterialToolbar toolbar = inc.findViewById(R.id.toolbar);
      super.setupToolbar(toolbar);

      // ======= Widget initialization =======
      logText = findViewById(R.id.logText);
      scrollView = findViewById(R.id.scrollView);
      // The pattern yields exactly 14 characters, which fits the %14.14s column used when
      // formatting entries.
      timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
      logText.setHorizontallyScrolling(true);
      // logText and timeFormat must be set before this call, because entries arriving through the
      // listener after registration use both of them.
      for (final LogEntry entry : Logger.getInstance().registerListener(listener))
      {
         // Each line holds the time in a 14-character column, the process id right-aligned in 5
         // characters, the priority as a single character, then the tag and the message.
         logText.append(String.format("%14.14s %5d %c %s: %s%n",
               timeFormat.format(entry.getTimestamp()),
               entry.getProcessId(), entry.getPriority(),
               entry.getTag(), entry.getMessage()));
      }
      // Push the scroll bar to the bottom.
      scrollView.post(new Runnable()
      {
         @Override
         public void run()
         {
            // The scroll is posted so that it runs after the appended text has been laid out, and
            // reaches the real bottom.
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
         }
      });
   }

   /* (non-Javadoc)
    * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
    */
   @Override public final boolean onCreateOptionsMenu(final Menu menu)
   {
      getMenuInflater().inflate(R.menu.menu_log_view, menu);
      return super.onCreateOptionsMenu(menu);
   }

   /* (non-Javadoc)
    * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
    */
   @Override
   public final boolean onOptionsItemSelected(final MenuItem item)
   {
      switch (item.getItemId())
      {
         case R.id.autoScrollMenu :
            // Switching auto-scroll on also scrolls to the bottom at once; switching it off leaves
            // the view where it is.
            autoScroll = !autoScroll;
            item.setChecked(autoScroll);
            if (autoScroll)
            {
               // Push the scroll bar to the bottom.
               scrollView.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                  }
               });
            }
            return true;

         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public final boolean onPrepareOptionsMenu(final Menu menu)
   {
      super.onPrepareOptionsMenu(menu);
      // The diagnostics entry is hidden on this screen whenever the menu contains one.
      final MenuItem diagnosticsItem = menu.findItem(R.id.diagnosticsMenu);
      if (diagnosticsItem != null)
      {
         diagnosticsItem.setVisible(false);
      }

      final MenuItem autoScrollItem = menu.findItem(R.id.autoScrollMenu);
      if (autoScrollItem != null)
      {
         // Keeps the check mark in line with autoScroll each time the menu is shown.
         autoScrollItem.setChecked(autoScroll);
      }
      return true;
   }

   @Override
   public final void onDestroy()
   {
      Log.i("BSCP/LogViewActivity", "onDestroy");
      // Stops following the log, unless another log view has taken the listener since.
      synchronized (Logger.getInstance())
      {
         // Locks on the Logger and compares by identity, so a listener installed later by another
         // instance is left in place.
         if (Logger.getInstance().listener == listener)
         {
            Logger.getInstance().listener = null;
         }
      }
      super.onDestroy();
   }

   // ======= Fields =======
   public boolean autoScroll = true;

   /**
    * Created with the activity, before onCreate registers it. A null entry is ignored, and the
    * text update is posted to the UI thread because append may be called from any thread.
    */
   public final Logger.LoggerListener listener = new Logger.LoggerListener()
   {
      @Override
      public void append(final LogEntry entry)
      {
         if (entry != null)
         {
            runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  logText.append(String.format("%14.14s %5d %c %s: %s%n",
                        timeFormat.format(entry.getTimestamp()),
                        entry.getProcessId(), entry.getPriority(),
                        entry.getTag(), entry.getMessage()));
                  // Keep logTextView scrolled to bottom
                  if (autoScroll)
                  {
                     // The scroll is posted again so that it runs after the new line is laid out.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                     });
                  }
               }
            });
         }
      }
   };

   // ======= Widget declarations =======
   public TextView logText;
   public ScrollView scrollView;
   public SimpleDateFormat timeFormat;
}
