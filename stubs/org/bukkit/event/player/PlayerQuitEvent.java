/*
 * Stand-in for the Paper/Bukkit API class org.bukkit.event.player.PlayerQuitEvent, not the real one.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerQuitEvent {

    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
