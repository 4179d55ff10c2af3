/*
 * A button of a push notification: its id, its label and the action it runs with its parameter.
 */
package com.eltenix.push.logic.notification;

import org.json.JSONObject;

import java.io.Serializable;

public class ActionButton implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String text;
    private final ActionType actionType;
    private final String actionString;

    /**
     * From {"id": "...", "text": "...", "action": "URL" or "SHARE", "param": "..."}.
     */
    public ActionButton(JSONObject json) {
        id = json.optString("id");
        text = json.optString("text");
        actionType = ActionType.fromString(json.optString("action", null));
        actionString = json.optString("param", null);
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getActionString() {
        return actionString;
    }
}
