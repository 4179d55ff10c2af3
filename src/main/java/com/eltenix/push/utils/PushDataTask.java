/*
 * Turns a received push's data into a PushMessage off the main thread and, unless the message is
 * hidden, shows its notification: title, text, the action buttons and the custom icons. Tapping
 * the body or a button opens the app with the message and the button id in the intent's extras,
 * which ElteNixPushManager.init reads. The listener then hears of the data.
 */
package com.eltenix.push.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.eltenix.R;
import com.eltenix.push.PushHandler;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.ActionButton;

import java.util.List;
import java.util.Map;

/**
 * AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread, so the
 * listener hears of a message only after its notification is posted.
 */
public class PushDataTask extends AsyncTask<Object, Void, PushMessage> {
    /**
     * The id of the channel created on Android 8 and later; the builder posts every notification
     * on it.
     */
    public static final String CHANNEL_ID = "eltenix_push";

    /**
     * params: the Context, then the message's data map.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected PushMessage doInBackground(Object... params) {
        // The caller must pass the Context first and the data map second; other types fail with a
        // ClassCastException.
        Context context = (Context) params[0];
        PushMessage message = new PushMessage((Map<String, String>) params[1]);
        // A hidden message gets no notification but is still returned, so the listener hears of it
        // too.
        if (!message.isHidden())
            show(context, message);
        return message;
    }

    @Override
    protected void onPostExecute(PushMessage message) {
        PushHandler.getInstance().notifyReceived(message);
    }

    @SuppressWarnings("deprecation")
    private void show(Context context, PushMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need a channel before a notification can be built; it is created
            // before each build with the same id.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.eltenix_push_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        PushStorage storage = PushHandler.getInstance().getStorage();
        // A stored nonzero icon wins, then the app's own icon. If both are 0, the system info icon
        // is used.
        int smallIcon = storage != null && storage.getSmallIcon() != 0 ? storage.getSmallIcon() : context.getApplicationInfo().icon;
        builder.setSmallIcon(smallIcon != 0 ? smallIcon : android.R.drawable.ic_dialog_info)
                .setContentTitle(message.getTitle())
                .setContentText(message.getText())
                .setAutoCancel(true)
                .setContentIntent(openIntent(context, message, null, 0));
        // The large icon is set only when a nonzero resource id was stored; otherwise the
        // notification has none.
        if (storage != null && storage.getLargeIcon() != 0)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), storage.getLargeIcon()));

        List<ActionButton> buttons = message.getActions();
        // Buttons take indexes from 1, so no button shares the body's request code.
        for (int i = 0; i < buttons.size(); i++)
            builder.addAction(0, buttons.get(i).getText(), openIntent(context, message, buttons.get(i).getId(), i + 1));

        // The message's system id is the notification id, so a later push with the same id
        // replaces this notification.
        manager.notify(message.getSystemId(), builder.build());
    }

    private PendingIntent openIntent(Context context, PushMessage message, String buttonId, int index) {
        // This is the app's launcher intent; when the app has none, an ACTION_MAIN intent limited
        // to its package is used.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        // NEW_TASK is needed because the context may not be an activity; SINGLE_TOP hands the
        // intent to an instance already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", message);
        intent.putExtra("com.eltenix.android.BUTTON_ID", buttonId);
        // FLAG_UPDATE_CURRENT makes a matching PendingIntent take these extras. FLAG_IMMUTABLE is
        // added from Android 6 on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Each tap target needs its own request code, or its PendingIntent would match another's
        // and share its extras. For system id 3, the body gets 48 and the second button gets 50.
        // The codes of one message stay apart while the index is below 16.
        return PendingIntent.getActivity(context, message.getSystemId() * 16 + index, intent, flags);
    }
}
