/*
 * What a level reports besides its metrics: when it was reached (0 until a level-up marks it new),
 * in which session, the balance given with the level-up, and the currency earned, spent and
 * bought while the level below it was played.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class LevelData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int level;
    private boolean isNew;
    private long timestamp;
    private long sessionId;
    private HashMap<String, Integer> balance = new HashMap<>();
    private HashMap<String, Integer> earned = new HashMap<>();
    private HashMap<String, Integer> spent = new HashMap<>();
    private HashMap<String, Integer> bought = new HashMap<>();

    LevelData(int level, boolean isNew, HashMap<String, Integer> balance) {
        this.level = level;
        setNew(isNew);
        setBalance(balance);
    }

    LevelData(LevelData other) {
        this(other.level, other.isNew, other.balance);
        timestamp = other.timestamp;
        sessionId = other.sessionId;
        earned.putAll(other.earned);
        spent.putAll(other.spent);
        bought.putAll(other.bought);
    }

    public int getLevel() {
        return level;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Marking a level new stamps it with the time and the current session.
     */
    public void setNew(boolean isNew) {
        this.isNew = isNew;
        if (isNew) {
            timestamp = DeviceUtils.getCurrentUnixTime();
            UsersStorages usersStorages = SDKClient.getInstance().getUsersStorages();
            sessionId = usersStorages == null ? 0 : usersStorages.getSessionId();
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSessionId() {
        return sessionId;
    }

    public HashMap<String, Integer> getBalance() {
        return balance;
    }

    public void setBalance(HashMap<String, Integer> balance) {
        this.balance = balance == null ? new HashMap<String, Integer>() : new HashMap<>(balance);
    }

    public HashMap<String, Integer> getEarned() {
        return earned;
    }

    public HashMap<String, Integer> getSpent() {
        return spent;
    }

    public HashMap<String, Integer> getBought() {
        return bought;
    }

    static void add(HashMap<String, Integer> totals, String key, int amount) {
        Integer old = totals.get(key);
        totals.put(key, old == null ? amount : old + amount);
    }
}
