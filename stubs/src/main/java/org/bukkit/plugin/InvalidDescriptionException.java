// Stand-in for the Bukkit 1.8.8 API (org.bukkit.plugin.InvalidDescriptionException): a plugin.yml is missing or wrong.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause) {
        super(cause);
    }

    public InvalidDescriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
