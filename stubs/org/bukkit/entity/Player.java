/*
 * Stand-in for the Paper/Bukkit API type org.bukkit.entity.Player, not the real one: a player
 * with an offline-mode UUID, whose messages the stand-in Server prints.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public final class Player implements OfflinePlayer, CommandSender {

    private final Server server;
    private final String name;
    private final UUID uuid;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // Offline mode derives the UUID from the name alone.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public boolean hasPermission(String permission) {
        return isOp() || server.hasDefaultPermission(permission);
    }

    @Override
    public void sendMessage(@NotNull Component message) {
        server.print(name, message);
    }
}
