/*
 * Deletes punishments a named staff member issued, for /staffrollback [Player] [Time]. After the
 * permission, player-sender and two-argument checks, TimeUtil validates and parses the Time
 * argument. The result becomes a cutoff Date that many milliseconds before now, which is passed
 * with the punisher's UUID to the MySQL or MongoDB store. Each returned record is deleted by id
 * and counted, and the count and cutoff appear in the rollback-end message. Two helpers map a
 * count to a chest size.
 */
package me.quartz.hestia.commands.punishments;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.punishment.Punishment;
import me.quartz.hestia.data.system.punishment.Type;
import me.quartz.hestia.utils.TimeUtil;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StaffRollbackCMD implements CommandExecutor {

    private Hestia hestia;

    private static HashMap<Player, Type> playersType = new HashMap<>();

    public static HashMap<Player, Type> getPlayersType() { return playersType; }

    public StaffRollbackCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("staffrollback")) {
            if(sender.hasPermission("hestia.staffrollback")) {
                if(sender instanceof Player) {
                    Player player = (Player) sender;
                    // Both a player name and a time are required; with only one argument the usage
                    // message is sent.
                    if(args.length > 1) {
                        Profile profile = Profile.getProfile(args[0], hestia);
                        if(profile != null) {
                            UUID uuid = profile.getUuid();
                            String name = profile.getName();
                            if(uuid != null) {
                                // A Time argument that TimeUtil.check rejects ends the command
                                // here with no reply.
                                if(TimeUtil.check(args[1])) {
                                    TimeUtil time = TimeUtil.parseString(args[1]);
                                    long millis = time.toMilliseconds();
                                    // For example, a duration of 3,600,000 ms gives a cutoff one
                                    // hour before the current time; the same Date is shown in the
                                    // closing message.
                                    Date until = new Date(System.currentTimeMillis() - millis);
                                    // Sent before deletion starts, because the deletions below run
                                    // on this call's thread.
                                    sender.sendMessage(hestia.getMessageUtil().fileM("punishment", "rollback-start"));
                                    int amount = 0;
                                    if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                        List<Punishment> punishments = hestia.getPunishmentMySQL().getPunisherPunishments(uuid, until);
                                        for (Punishment punishment : punishments) {
                                            // Records are deleted one id at a time; amount is
                                            // incremented per deletion call, so it equals the
                                            // number of records fetched.
                                            hestia.getPunishmentMySQL().deletePunishment(punishment.getId());
                                            amount++;
                                        }
                                    } else {
                                        List<Punishment> punishments = hestia.getPunishmentMongoDB().getPunisherPunishments(uuid, until);
                                        for (Punishment punishment : punishments) {
                                            hestia.getPunishmentMongoDB().deletePunishment(punishment.getId());
                                            amount++;
                                        }
                                    }
                                    // The {date} placeholder uses the 12-hour hh pattern with no
                                    // AM/PM marker.
                                    sender.sendMessage(hestia.getMessageUtil().fileM("punishment", "rollback-end").replace("{player}", name).replace("{date}", new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(until)).replace("{amount}", amount + ""));
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/staffrollback [Player] [Time]").replace("{usage-c}", "/staffrollback" + ChatColor.WHITE + " [Player] [Time]"));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }


    /**
     * Adds 27 plus 2, 4 or 6 depending on whether the count fits in one, two or three rows of
     * nine, then rounds up. For example, 5 gives 34 and so 36, 10 gives 41 and so 45, and 27 gives
     * 60 and so 63; counts over 27 give 63 directly.
     */
    public int inventorySize(final int number) {
        if(number <= 9) return inventorySizeMultiplier(number + 27 + 2);
        if(number <= 18) return inventorySizeMultiplier(number + 27 + 4);
        if(number <= 27) return inventorySizeMultiplier(number + 27 + 6);
        return 63;
    }

    /**
     * Rounds up to the next of 27, 36, 45 or 54, so 28 gives 36; anything above 54 gives 63.
     */
    public int inventorySizeMultiplier(int number) {
        if(number <= 27) return 27;
        if(number <= 36) return 36;
        if(number <= 45) return 45;
        if(number <= 54) return 54;
        return 63;
    }
}
