/*
 * Carries out the action attached to an opened push notification: either opening a URL in a
 * browser or launching the system share chooser with plain text. A tapped button's action takes
 * precedence over the message's own action. Null or other action types do nothing.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;

public class PushActionHandler {
    private final Context context;

    PushActionHandler(Context context) {
        this.context = context;
    }

    /**
     * A null button means the notification body was tapped, so the message-level action and
     * parameter are used.
     */
    void handle(PushMessage message, ActionButton button) {
        if (button != null) {
            dispatch(context, button.getActionType(), button.getActionString());
        } else {
            dispatch(context, message.getActionType(), message.getActionString());
        }
    }

    private void dispatch(Context context, ActionType action, String param) {
        if (action == null) {
            return;
        }

        // Failures such as ActivityNotFoundException, when no app can handle the intent, are
        // caught and printed so they do not reach the caller.
        try {
            switch (action) {
                case URL:
                    openUrl(context, param);
                    break;
                case SHARE:
                    share(context, param);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openUrl(Context context, String url) {
        if (url != null) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the context may not be an Activity; Android requires this
            // flag to start an activity from such a context.
            browse.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browse);
        }
    }

    private void share(Context context, String msgToShare) {
        // A null message shows nothing; an empty string is still shared.
        if (msgToShare != null) {
            Intent shareIntent = new Intent();
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, msgToShare);
            shareIntent.setType("text/plain");
            context.startActivity(shareIntent);
        }
    }
}
