/*
 * Handles the create subcommand of /tag. After a permission check and an argument-count check, it
 * looks the name up in whichever store the data-storage setting picks, and adds a new Tag only
 * when that lookup finds none. The setting is read twice, once for the lookup and once for the
 * write. Any value other than MySQL (case ignored) sends both to the MongoDB tag store. Every
 * branch answers the sender with a message from the message file and returns true.
 */
package me.quartz.hestia.commands.tags.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.tags.ITagCMD;
import me.quartz.hestia.data.system.tag.Tag;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class CreateCMD implements ITagCMD {

    private Hestia hestia;

    public CreateCMD(Hestia hestia){
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.tag.create")){
            // args[0] is the subcommand word itself, so the tag name is args[1]; any further
            // arguments are ignored.
            if(args.length > 1){
                Tag tag;
                if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
                    tag = hestia.getTagMySQL().getTag(args[1]);
                else
                    tag = hestia.getTagMongoDB().getTag(args[1]);
                if(tag == null) {
                    sender.sendMessage(hestia.getMessageUtil().fileM("tag", "created").replace("{tag}", args[1]));
                    tag = new Tag(args[1]);
                    if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
                        hestia.getTagMySQL().createTag(tag);
                    else
                        hestia.getTagMongoDB().createTag(tag);
                } else{
                    sender.sendMessage(hestia.getMessageUtil().fileM("tag", "already-exist").replace("{tag}", args[1]));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/tag create [Tag]").replace("{usage-c}", "/tag create" + ChatColor.WHITE + " [Tag]"));
            }
        }else{
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }

}
