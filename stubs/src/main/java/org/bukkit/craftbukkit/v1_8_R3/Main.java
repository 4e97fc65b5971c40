// Stand-in for CraftBukkit 1.8.8's start (org.bukkit.craftbukkit.Main): a console server that loads plugins/*.jar and reads commands from stdin.
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;

/**
 * A plain line is a console command. A line starting with "@" is a host action:
 * <pre>
 *   &#64;join &lt;name&gt; [ip]          &#64;quit &lt;name&gt;
 *   &#64;chat &lt;name&gt; &lt;message...&gt;  &#64;cmd &lt;name&gt; &lt;command line&gt;
 *   &#64;click &lt;name&gt; &lt;raw slot&gt;   &#64;clickchat &lt;name&gt; &lt;text&gt;
 *   &#64;op &lt;name&gt;   &#64;deop &lt;name&gt;   &#64;move &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt;
 *   &#64;wait &lt;milliseconds&gt;         &#64;help
 * </pre>
 * What players and the console receive is printed as "[Name] message" (colour codes stripped).
 * System property hestia.tickMillis sets the tick length (default 50).
 */
public final class Main {

    private Main() {
    }

    /**
     * The arguments are ignored here, whereas CraftBukkit's Main parses them as server options
     * before it starts the server.
     */
    public static void main(String[] args) throws IOException {
        File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
        CraftServer server = new CraftServer(root);
        server.setTickMillis(Long.getLong("hestia.tickMillis", 50L));
        server.setShutdownHook(() -> {
            System.out.flush();
            System.exit(0);
        });
        server.start();
        File plugins = new File(root, "plugins");
        plugins.mkdirs();
        server.loadPlugins(plugins);
        server.enablePlugins();
        server.getLogger().info("Done! Type a command, or @help for the host actions.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.startsWith("@")) {
                    action(server, line);
                } else {
                    server.command(server.getConsoleSender(), line);
                }
            } catch (RuntimeException ex) {
                System.out.println("[Host] " + ex);
            }
        }
        server.shutdown();
    }

    private static CraftPlayer player(CraftServer server, String name) {
        CraftPlayer player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No online player named " + name);
        }
        return player;
    }

    private static void action(CraftServer server, String line) {
        String[] words = line.substring(1).split(" ");
        String action = words[0].toLowerCase();
        String rest2 = words.length > 2 ? line.substring(1).split(" ", 3)[2] : "";
        switch (action) {
            case "join": {
                need(words, 2, "@join <name> [ip]");
                CraftPlayer player = server.join(words[1], words.length > 2 ? words[2] : null);
                if (!player.isOnline()) {
                    System.out.println("[Host] " + words[1] + " could not join: " + player.getKickMessage());
                }
                break;
            }
            case "quit":
                need(words, 2, "@quit <name>");
                server.quit(player(server, words[1]));
                break;
            case "chat":
                need(words, 3, "@chat <name> <message>");
                server.chat(player(server, words[1]), rest2);
                break;
            case "cmd":
                need(words, 3, "@cmd <name> <command line>");
                server.command(player(server, words[1]), rest2);
                break;
            case "click":
                need(words, 3, "@click <name> <raw slot>");
                server.click(player(server, words[1]), Integer.parseInt(words[2]));
                break;
            case "clickchat":
                need(words, 3, "@clickchat <name> <text>");
                if (!player(server, words[1]).clickChat(rest2)) {
                    System.out.println("[Host] " + words[1] + " has no clickable message containing '" + rest2 + "'");
                }
                break;
            case "op":
            case "deop":
                need(words, 2, "@" + action + " <name>");
                server.op(server.getOfflinePlayer(words[1]), action.equals("op"));
                System.out.println("[Host] " + words[1] + (action.equals("op") ? " is now an operator" : " is no longer an operator"));
                break;
            case "move": {
                need(words, 5, "@move <name> <x> <y> <z>");
                CraftPlayer player = player(server, words[1]);
                Location to = new Location(player.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]));
                if (!server.move(player, to)) {
                    System.out.println("[Host] " + words[1] + " stays at " + player.getLocation());
                }
                break;
            }
            case "wait":
                need(words, 2, "@wait <milliseconds>");
                try {
                    Thread.sleep(Long.parseLong(words[1]));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                break;
            case "help":
                System.out.println("[Host] @join <name> [ip], @quit <name>, @chat <name> <message>, @cmd <name> <command line>,"
                        + " @click <name> <raw slot>, @clickchat <name> <text>, @op <name>, @deop <name>,"
                        + " @move <name> <x> <y> <z>, @wait <ms>; other lines are console commands (stop ends)");
                break;
            default:
                System.out.println("[Host] Unknown action @" + action + " (try @help)");
        }
    }

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
    }
}
