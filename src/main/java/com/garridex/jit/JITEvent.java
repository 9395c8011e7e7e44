/*
 * A place in the launcher (a home page, a tapestry, the library) with its just-in-time hints.
 * Entering the place shows its messages one after another, in order, each once. It also retires
 * its completed messages: hints of other places that pointed the user here, which are no longer
 * needed once the user has found the way.
 */
package com.garridex.jit;

public class JITEvent {

    private final String mKey;
    final JITMessage[] messages;
    final JITMessage[] completedMessages;

    public JITEvent(String key, JITMessage[] messages, JITMessage[] completedMessages) {
        mKey = key;
        this.messages = messages;
        this.completedMessages = completedMessages;
    }

    public String getKey() {
        return mKey;
    }
}
