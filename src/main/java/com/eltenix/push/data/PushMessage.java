/*
 * A received push, made from its data map. The keys it reads: "_k" (kind), "_id" (the push id),
 * "title", "text", "hidden" ("true" shows no notification), "source" ("api" may be opened again),
 * "action" and "actionParam" (what a tap on the body does), and "buttons" (a JSON array of
 * ActionButton objects).
 */
package com.eltenix.push.data;

import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;

import org.json.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> data;
    private boolean performed;

    public PushMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public String getTitle() {
        return data.get("title");
    }

    public String getText() {
        return data.get("text");
    }

    /**
     * The push id, 0 when the message has none or it is not a number.
     */
    public int getSystemId() {
        try {
            return Integer.parseInt(data.get("_id"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isHidden() {
        return Boolean.parseBoolean(data.get("hidden"));
    }

    public boolean isApiSource() {
        return "api".equals(data.get("source"));
    }

    public ActionType getActionType() {
        return ActionType.fromString(data.get("action"));
    }

    public String getActionString() {
        return data.get("actionParam");
    }

    public ArrayList<ActionButton> getActions() {
        ArrayList<ActionButton> buttons = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data.containsKey("buttons") ? data.get("buttons") : "[]");
            for (int i = 0; i < array.length(); i++)
                buttons.add(new ActionButton(array.getJSONObject(i)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buttons;
    }

    /**
     * Marks that the listener was told that this message was opened.
     */
    public void perform() {
        performed = true;
    }

    public boolean isPerformed() {
        return performed;
    }
}
