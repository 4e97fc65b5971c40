/*
 * Handles the staff /lookup command, which finds a stored profile by the name given as the first
 * argument and prints it using the "staff"/"lookup" message template, one template line at a time.
 * Lines holding {permissions} are sent as a chat component listing the profile's permissions,
 * while every other line has its placeholders filled from the profile and its colour codes
 * translated. When "server.clickable-messages" is on, each permission gets a red ✘ prefix that
 * runs a confirm command to delete it. Missing arguments, permission or profile each get their own
 * configured reply.
 */
package me.quartz.hestia.commands.staff;

import java.text.SimpleDateFormat;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LookupCMD implements CommandExecutor {
    private Hestia hestia;
    public LookupCMD(Hestia hestia) {
        this.hestia=hestia;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the "lookup" command is handled; any other command routed here sends nothing and
        // still returns true.
        if(command.getName().equalsIgnoreCase("lookup")) {
            if(sender.hasPermission("hestia.lookup")) {
                if(args.length>0) {
                    // The profile is looked up by the raw name typed, so a null result means no
                    // stored profile matched and the player-not-found reply is sent.
                    Profile profile = Profile.getProfile(args[0],hestia);
                    if (profile != null) {
                        for (String s : hestia.getMessageUtil().fileMList("staff", "lookup")) {
                            // The permission component is rebuilt from scratch for each template
                            // line, so it reflects the profile's permissions as they are at that
                            // moment.
                            TextComponent permissions = new TextComponent("");
                            // permtimes counts down so the last permission is written without a
                            // trailing comma: for permissions [a, b] the first pass leaves 1 and
                            // writes "a, ", the second leaves 0 and writes "b".
                            int permtimes = profile.getPermissions().size();
                            for (String permission : profile.getPermissions()) {
                                permtimes--;
                                if(hestia.getConfig().getBoolean("server.clickable-messages")) {
                                    TextComponent delete = new TextComponent(ChatColor.DARK_GRAY+"("+ChatColor.DARK_RED+"✘"+ChatColor.DARK_GRAY+") ");
                                    TextComponent extra;
                                    if(permtimes==0) {
                                        extra = new TextComponent(permission);
                                    } else {
                                        extra = new TextComponent(permission+", ");
                                    }
                                    delete.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,new ComponentBuilder(ChatColor.translateAlternateColorCodes('&',"&cRemove permission '"+permission+"'")).create()));
                                    // Clicking runs "/confirm delpermp <name> <permission>" as the
                                    // viewer, so the deletion goes through the confirm command
                                    // rather than happening directly.
                                    delete.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/confirm delpermp "+profile.getName()+" "+permission));
                                    permissions.addExtra(delete);
                                    permissions.addExtra(extra);
                                } else {
                                    TextComponent extra;
                                    if(permtimes==0) {
                                        extra = new TextComponent(permission);
                                    } else {
                                        extra = new TextComponent(permission+", ");
                                    }
                                    permissions.addExtra(extra);
                                }
                            }
                            // A line containing {permissions} is replaced by the component as a
                            // whole, so any other text on that template line is not shown.
                            if (s.contains("{permissions}")) {
                                // Only players can receive interactive components; the console
                                // gets the same text flattened to legacy colour codes, without
                                // hover or click actions.
                                if (sender instanceof Player) {
                                    ((Player) sender).spigot().sendMessage(permissions);
                                } else {
                                    sender.sendMessage(permissions.toLegacyText());
                                }
                            } else {
                                // First join is shown as 24-hour time followed by month/day/year,
                                // and {amount} is the number of permissions listed.
                                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', s
                                        .replace("{name}", profile.getName())
                                        .replace("{uuid}", profile.getUuid().toString())
                                        .replace("{first-join}", new SimpleDateFormat("HH:mm:ss MM/dd/yyyy").format(profile.getFirstJoin()))
                                        .replace("{server}", profile.getServer())
                                        .replace("{reports}", profile.getReportAmount() + "")
                                        .replace("{namemc}", profile.isNamemc() ? "Liked" : "Not Liked")
                                        .replace("{amount}", profile.getPermissions().size() + "")
                                ));
                            }
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general","usage").replace("{usage}","/lookup [Player]").replace("{usage-c}","/lookup "+ChatColor.WHITE+"[Player]"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Returning true on every path stops Bukkit from also printing the plugin.yml usage text,
        // since each error path sends its own message.
        return true;
    }
}
