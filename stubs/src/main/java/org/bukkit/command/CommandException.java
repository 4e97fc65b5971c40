// Stand-in for the Bukkit 1.8.8 API (org.bukkit.command.CommandException): an error thrown while a command ran.
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
