// Stand-in of the game server's command sender, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {
    boolean hasPermission(String permission, boolean defaultValue);

    void sendMessage(Message message);
}
