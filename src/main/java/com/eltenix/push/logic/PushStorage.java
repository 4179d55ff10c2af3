/*
 * The push part's saved state: opened notifications waiting to be processed (each message with
 * the id of its tapped button, null for the body, the newest taken first), the ids of pushes
 * already opened, and the custom notification icons (0 for the default).
 */
package com.eltenix.push.logic;

import com.eltenix.push.data.PushMessage;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;

public class PushStorage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedList<PushMessage> messages = new LinkedList<>();
    private final LinkedList<String> actionIds = new LinkedList<>();
    private final HashSet<Integer> pushIds = new HashSet<>();
    private int smallIcon;
    private int largeIcon;

    public void pushMessage(PushMessage message) {
        messages.add(message);
    }

    public void pushActionId(String actionId) {
        actionIds.add(actionId);
    }

    public boolean hasStoredNotifications() {
        return !messages.isEmpty();
    }

    public PushMessage popMessage() {
        return messages.pollLast();
    }

    public String popActionId() {
        return actionIds.pollLast();
    }

    public boolean isPushIdExist(int pushId) {
        return pushIds.contains(pushId);
    }

    public void addPushId(int pushId) {
        pushIds.add(pushId);
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }
}
