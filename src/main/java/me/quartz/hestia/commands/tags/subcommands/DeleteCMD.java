/*
 * Handles the delete subcommand of /tag. With the permission and a name present, it fetches the
 * tag from the store chosen by data-storage (MySQL when it says so, ignoring case, otherwise
 * MongoDB). It then removes the tag by name if found, or reports that it does not exist. Every
 * path sends one message to the sender and returns true.
 */
package me.quartz.hestia.commands.tags.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.tags.ITagCMD;
import me.quartz.hestia.data.system.tag.Tag;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class DeleteCMD implements ITagCMD {

    private Hestia hestia;

    public DeleteCMD(Hestia hestia){
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.tag.delete")){
            if(args.length > 1){
                Tag tag;
                if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
                    tag = hestia.getTagMySQL().getTag(args[1]);
                else
                    tag = hestia.getTagMongoDB().getTag(args[1]);
                if(tag != null) {
                    // The found tag's own name is used for both the message and the delete, rather
                    // than the typed argument, so the name as stored is the one removed.
                    sender.sendMessage(hestia.getMessageUtil().fileM("tag", "deleted").replace("{tag}", tag.getName()));
                    if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
                        hestia.getTagMySQL().deleteTag(tag.getName());
                    else
                        hestia.getTagMongoDB().deleteTag(tag.getName());
                } else{
                    sender.sendMessage(hestia.getMessageUtil().fileM("tag", "doesnt-exist").replace("{tag}", args[1]));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/tag delete [Tag]").replace("{usage-c}", "/tag delete" + ChatColor.WHITE + " [Tag]"));
            }
        }else{
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }

}
