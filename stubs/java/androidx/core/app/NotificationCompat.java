// Stand-in for AndroidX NotificationCompat (host: Robolectric); only the members this app calls.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

public class NotificationCompat {
    @SuppressWarnings("deprecation")
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

    /**
     * Collects a notification's parts in public fields and builds it with the framework
     * Notification.Builder.
     */
    public static class Builder {
        private static final int MAX_TEXT_LENGTH = 5 * 1024;

        /** Content intent. */
        public PendingIntent mContentIntent;
        /** Full-screen intent. */
        public PendingIntent mFullScreenIntent;
        /** The notification being filled: its icon and flags are taken over by build(). */
        public Notification mNotification = new Notification();
        /** Extras, or null. */
        public Bundle mExtras;
        /** Category, or null. */
        public String mCategory;
        /** Content text. */
        public CharSequence mContentText;

        private final Context context;
        private final String channelId;
        private CharSequence title;
        private int priority;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        /** Cuts a text down to the length a notification keeps. */
        public static CharSequence limitCharSequenceLength(CharSequence text) {
            if (text != null && text.length() > MAX_TEXT_LENGTH) {
                return text.subSequence(0, MAX_TEXT_LENGTH);
            }
            return text;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            this.title = limitCharSequenceLength(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mContentText = limitCharSequenceLength(text);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            // Only mNotification's icon and flags reach the result here, the flags OR-ed in after
            // building. AndroidX also carries its other fields, such as when, sound, vibrate and
            // lights.
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(mNotification.icon)
                    .setContentTitle(title)
                    .setContentText(mContentText)
                    .setContentIntent(mContentIntent)
                    .setFullScreenIntent(mFullScreenIntent, false)
                    .setCategory(mCategory)
                    .setPriority(priority);
            if (mExtras != null) {
                builder.addExtras(mExtras);
            }
            Notification notification = builder.build();
            notification.flags |= mNotification.flags;
            return notification;
        }
    }
}
