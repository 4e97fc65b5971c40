/*
 * Builds and opens a chest menu of tags for the sender, read from the backend chosen by the
 * data-storage setting. inventorySize picks a chest big enough for the tag count, every slot is
 * first filled with a pane, and the second row gets two torches around a "None" head. Up to 28
 * tags then go into the inner seven columns of the rows below, each showing whether the player
 * holds its permission and a chat preview built from the configured format and the player's rank.
 * A player without a stored profile gets no menu and no reply.
 */
package me.quartz.hestia.commands.tags;

import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.data.system.tag.Tag;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class TagsCMD implements CommandExecutor {

    private Hestia hestia;
    public TagsCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("tags")) {
            if(sender.hasPermission("hestia.tags")) {
                if(sender instanceof Player){
                    Player player = (Player) sender;
                    Profile profile = Profile.getProfile(player.getUniqueId(),hestia);

                    if(profile != null) {
                        List<Tag> tags;

                        if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
                            tags = hestia.getTagMySQL().getTags();
                        else
                            tags = hestia.getTagMongoDB().getTags();
                        // The menu has no holder, and inventorySize only returns 36, 45 or 54
                        // here.
                        Inventory inventory = Bukkit.createInventory(null,inventorySize(tags.size()), ChatColor.GREEN + "Tags");

                        // Filling every slot first leaves a pane in each slot that no tag or
                        // marker takes.
                        for(int i = 0; i < inventory.getSize(); i++)
                            inventory.setItem(i,hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 15," "));

                        // Slots 10, 13 and 16 sit in the second row at columns 1, 4 and 7, which
                        // exist in every size inventorySize can return.
                        inventory.setItem(10,hestia.getUtil().itemStack(Material.TORCH,1,1," "));
                        inventory.setItem(13,hestia.getUtil().itemStack(Material.SKULL_ITEM,1,3,ChatColor.RED+"None"));
                        inventory.setItem(16,hestia.getUtil().itemStack(Material.TORCH,1,1," "));

                        // Read once and reused in every tag's preview.
                        Rank rank = profile.getRank(false);
                        //Slots skipped while placing tags
                        String numbers = "26,35,44,53,62,18,27,36,45,54,63";
                        int tagSlot = 19;
                        // i runs 0 to 27, so only the first 28 tags are placed; when the list is
                        // shorter, the remaining turns skip without moving tagSlot.
                        for(int i = 0; i <= 27; i++) {
                            if(tags.size() <= i)
                                continue;

                            // Two checks are needed because each gap is two slots, the right
                            // border and the next row's left border. Example: after 25 comes 26,
                            // which is listed and becomes 27, which is listed too and becomes 28;
                            // rows thus fill 19-25, 28-34, 37-43 and 46-52. The test is a
                            // substring match on the text, and none of the slots reached matches
                            // by accident.
                            if(numbers.contains(tagSlot + ""))
                                tagSlot++;
                            if(numbers.contains(tagSlot + ""))
                                tagSlot++;

                            Tag tag = tags.get(i);

                            // Holding hestia.tags.<tag name> picks the green, purchased variant;
                            // otherwise the red one is built with the same lore layout.
                            if(player.hasPermission("hestia.tags."+tag.getName())){
                                // The preview fills chat.chat-format: {player} becomes rank colour
                                // plus name, {prefix} and {suffix} the rank's, {tag} this tag's
                                // prefix and {message} a sample text. Colour codes are translated
                                // after the replacements, so '&' codes inside those values take
                                // effect too.
                                inventory.setItem(tagSlot, hestia.getUtil().itemStack(Material.WOOL, 1, 13, ChatColor.GREEN+tag.getName(),
                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "-------------------------",
                                        ChatColor.GRAY+"Prefix:",
                                        ChatColor.GRAY+"- "+ChatColor.translateAlternateColorCodes('&',tag.getPrefix()),
                                        "",
                                        ChatColor.GRAY+"Example: ",
                                        ChatColor.GRAY+"- "+ChatColor.translateAlternateColorCodes('&',hestia.getConfig().getString(
                                                "chat.chat-format").replace("{player}",rank.getColor()+player.getName()).replace(
                                                "{prefix}",rank.getPrefix()
                                                ).replace(
                                                "{suffix}", rank.getSuffix()
                                                ).replace(
                                                "{tag}",tag.getPrefix()
                                                ).replace(
                                                "{message}","Test   ")),
                                        "",
                                        ChatColor.GREEN+ "You did purchase this tag.",
                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "-------------------------"));
                            }else{
                                inventory.setItem(tagSlot, hestia.getUtil().itemStack(Material.WOOL, 1, 14, ChatColor.RED+tag.getName(),
                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "-------------------------",
                                        ChatColor.GRAY+"Prefix:",
                                        ChatColor.GRAY+"- "+ChatColor.translateAlternateColorCodes('&',tag.getPrefix()),
                                        "",
                                        ChatColor.GRAY+"Example: ",
                                        ChatColor.GRAY+"- "+ChatColor.translateAlternateColorCodes('&',hestia.getConfig().getString(
                                                "chat.chat-format").replace("{player}",rank.getColor()+player.getName()).replace(
                                                "{prefix}",rank.getPrefix()
                                                ).replace(
                                                "{suffix}", rank.getSuffix()
                                                ).replace(
                                                "{tag}",tag.getPrefix()
                                                ).replace(
                                                "{message}","Test   ")),
                                        "",
                                        ChatColor.RED+ "You did not purchase this tag.",
                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "-------------------------"));
                            }
                            // Advances only after a tag is placed, since skipped turns continue
                            // before this line.
                            tagSlot++;
                        }
                        player.openInventory(inventory);
                    }
                }else{
                    sender.sendMessage(hestia.getMessageUtil().fileM("general",
                            "only-players"));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general",
                        "no-perms"));
            }
        }
        return true;
    }

    /**
     * Tag count plus 27 plus 2, 4 or 6, rounded up to the next size. For example, 0 tags gives 29,
     * which becomes 36. 18 tags gives 49, which becomes 54. 27 tags gives 60, which becomes 54.
     * More than 27 tags gives 54, the largest chest, whose rows hold the 28 tags shown.
     */
    public int inventorySize(int number) {
        // Example: 9 tags give 38 and a 45-slot chest, whose slot 29 holds the ninth tag; 10 tags
        // give 41, also 45 slots, with the last tag at slot 30.
        if (number <= 9) {
            return inventorySizeMultiplier((number + 27) + 2);
        }
        if (number <= 18) {
            return inventorySizeMultiplier((number + 27) + 4);
        }
        if (number <= 27) {
            return inventorySizeMultiplier((number + 27) + 6);
        }
        return 54;
    }

    /**
     * Rounds up to 27, 36, 45 or 54. Anything above 54 becomes 54.
     */
    public int inventorySizeMultiplier(int number) {
        if (number <= 27) {
            return 27;
        }
        if (number <= 36) {
            return 36;
        }
        if (number <= 45) {
            return 45;
        }
        if (number <= 54) {
            return 54;
        }
        return 54;
    }
}
