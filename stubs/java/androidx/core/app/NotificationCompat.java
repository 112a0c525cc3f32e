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
        public PendingIntent HoDor;
        /** Full-screen intent. */
        public PendingIntent HODOR;
        /** The notification being filled: its icon and flags are taken over by build(). */
        public Notification HoD0r = new Notification();
        /** Extras, or null. */
        public Bundle hoD0R;
        /** Category, or null. */
        public String hoD0r;
        /** Content text. */
        public CharSequence HodoR;

        private final Context context;
        private final String channelId;
        private CharSequence title;
        private int priority;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        /** Cuts a text down to the length a notification keeps. */
        public static CharSequence hodoR(CharSequence text) {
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
            this.title = hodoR(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            HodoR = hodoR(text);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(HoD0r.icon)
                    .setContentTitle(title)
                    .setContentText(HodoR)
                    .setContentIntent(HoDor)
                    .setFullScreenIntent(HODOR, false)
                    .setCategory(hoD0r)
                    .setPriority(priority);
            if (hoD0R != null) {
                builder.addExtras(hoD0R);
            }
            Notification notification = builder.build();
            notification.flags |= HoD0r.flags;
            return notification;
        }

        /** Same as build(). */
        public Notification hodor() {
            return build();
        }
    }
}
