// Stand-in of the game server's chat message, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core;

public class Message {
    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public String getRawText() {
        return text;
    }
}
