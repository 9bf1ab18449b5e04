/*
 * Lazily created single instance; getInstance is synchronized on the class so only one store is
 * built, and reset clears the list under the instance lock.
 */
package de.norlalin.htd.android.lib.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages received while the app runs; emptied when the app starts.
 */
public class MessageStore {

    private static MessageStore instance;

    private final List<String> messages = new ArrayList<>();

    public static synchronized MessageStore getInstance() {
        if (instance == null) {
            instance = new MessageStore();
        }
        return instance;
    }

    public synchronized void reset() {
        messages.clear();
    }
}
