/*
 * Handles the prefix subcommand of /tag, which needs a tag name and at least one prefix word. It
 * finds the tag in the store chosen by data-storage and sets its prefix to the remaining arguments
 * joined by spaces, with & colour codes translated. The reply echoes the prefix read back from the
 * tag after setPrefix, so it shows the translated form.
 */
package me.quartz.hestia.commands.tags.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.tags.ITagCMD;
import me.quartz.hestia.data.system.tag.Tag;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class PrefixCMD implements ITagCMD {

    private Hestia hestia;

    public PrefixCMD(Hestia hestia){
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.tag.prefix")){
            if(args.length > 2){
                Tag tag;
                if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
                    tag = hestia.getTagMySQL().getTag(args[1]);
                else
                    tag = hestia.getTagMongoDB().getTag(args[1]);
                if(tag != null) {
                    StringBuilder sb = new StringBuilder();
                    // Words start at index 2 because args[0] is the subcommand and args[1] the tag
                    // name; each word is followed by one space.
                    for(int i = 2; i < args.length; i++){
                        sb.append(args[i]).append(" ");
                    }
                    // Drops the trailing space; args.length > 2 guarantees the builder is
                    // non-empty, so the end index is never negative. Example: prefix, vip,
                    // &6[VIP], Gold gives "&6[VIP] Gold".
                    String prefix = sb.toString().substring(0, sb.toString().length() - 1);
                    tag.setPrefix(ChatColor.translateAlternateColorCodes('&', prefix), hestia);
                    sender.sendMessage(hestia.getMessageUtil().fileM("tag", "prefix").replace("{tag}", tag.getName()).replace("{prefix}", tag.getPrefix()));
                } else{
                    sender.sendMessage(hestia.getMessageUtil().fileM("tag", "doesnt-exist").replace("{tag}", args[1]));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/tag prefix [Tag] [Prefix]").replace("{usage-c}", "/tag prefix" + ChatColor.WHITE + " [Tag] [Prefix]"));
            }
        }else{
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }

}
