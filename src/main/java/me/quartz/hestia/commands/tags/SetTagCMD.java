/*
 * Handles /settag by looking up a profile by player name and a tag by name in the backend chosen
 * by the data-storage setting, then storing the tag's name on the profile. The word none clears
 * the tag, but only when no tag of that name exists, because the tag lookup is tried first.
 */
package me.quartz.hestia.commands.tags;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.tag.Tag;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class SetTagCMD implements CommandExecutor {

    private Hestia hestia;
    public SetTagCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("settag")) {
            if(sender.hasPermission("hestia.settag")) {
                if(args.length > 1) {
                    // Looked up by name rather than from an online player; null leads to the
                    // never-joined reply.
                    Profile profile = Profile.getProfile(args[0],hestia);
                    Tag tag;
                    // Any data-storage value other than MySQL, matched without case, reads tags
                    // from MongoDB.
                    if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
                        tag = hestia.getTagMySQL().getTag(args[1]);
                    else
                        tag = hestia.getTagMongoDB().getTag(args[1]);

                    if (profile != null) {
                        // The stored value is the name the lookup returns, not the argument as
                        // typed.
                        if(tag != null) {
                            sender.sendMessage(hestia.getMessageUtil().fileM("tag",
                                    "set")
                                    .replace("{player}",profile.getName())
                                    .replace("{tag}",tag.getName()));
                            profile.setTag(tag.getName());
                        }else{
                            // Example: "/settag <player> none" sets the tag to null when no tag
                            // named none exists; any other unknown name gets the doesnt-exist
                            // reply.
                            if(args[1].equalsIgnoreCase("none")) {
                                sender.sendMessage(hestia.getMessageUtil().fileM("tag",
                                        "set")
                                        .replace("{player}",profile.getName())
                                        .replace("{tag}","none"));
                                profile.setTag(null);
                            }else{
                                sender.sendMessage(hestia.getMessageUtil().fileM("tag",
                                        "doesnt-exist")
                                        .replace("{tag}",args[1]
                                        ));
                            }
                        }
                    }else{
                        sender.sendMessage(hestia.getMessageUtil().fileM("general",
                                "never-joined")
                        .replace("{player}",args[0]));
                    }
                }else {
                    // Fewer than two arguments gives the usage reply; arguments past the second
                    // are ignored.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general",
                            "usage")
                            .replace("{usage}","/settag [Player] [Tag]")
                            .replace("{usage-c}","/settag"+ ChatColor.WHITE+" [Player] [Tag]"));
                }
            }else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general",
                        "no-perms"));
            }
        }
        return true;
    }
}
