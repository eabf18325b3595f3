// Stand-in of the game server's player connection, with the client side that shows messages and HUD text; not the real server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerRef {
    private static final Pattern ELEMENT_ID = Pattern.compile("#(\\w+)");
    private final UUID uuid;
    private final String username;
    private final Ref<EntityStore> reference;
    private final PrintStream out;
    /** The client's HUD elements: id to current text. */
    private final Map<String, String> ui = new LinkedHashMap<>();

    public PlayerRef(UUID uuid, String username, Ref<EntityStore> reference, PrintStream out) {
        this.uuid = uuid;
        this.username = username;
        this.reference = reference;
        this.out = out;
    }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public Ref<EntityStore> getReference() { return reference; }

    /**
     * Prints the username and raw text to the given stream, where the real server sends the
     * message to the player's client.
     */
    public void sendMessage(Message message) {
        out.println("[" + username + "] " + message.getRawText());
    }

    /** The client loads appended documents from Common/UI/Custom/ and sets "#Id.Text" only on ids they declare. */
    public synchronized void applyUi(boolean clear, List<String[]> commands) {
        if (clear) ui.clear();
        for (String[] command : commands) {
            if (command[0].equals("append")) {
                try (InputStream in = PlayerRef.class.getClassLoader().getResourceAsStream("Common/UI/Custom/" + command[1])) {
                    if (in == null) throw new IllegalStateException("UI document not found: " + command[1]);
                    Matcher m = ELEMENT_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) ui.putIfAbsent(m.group(1), "");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                String id = command[1].substring(1, command[1].indexOf('.'));
                if (!ui.containsKey(id)) throw new IllegalArgumentException("No UI element #" + id);
                ui.put(id, command[2]);
            }
        }
    }

    public synchronized Map<String, String> getUi() {
        return new LinkedHashMap<>(ui);
    }
}
