/*
 * Stand-in for the Paper/Bukkit API class org.bukkit.event.player.PlayerJoinEvent, not the real one.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerJoinEvent {

    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
