/*
 * Stand-in for the Paper/Bukkit API class org.bukkit.command.Command, not the real one.
 */
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
