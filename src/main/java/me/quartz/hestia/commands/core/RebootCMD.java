package me.quartz.hestia.commands.core;

import java.util.Date;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.utils.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Schedules a server shutdown after a delay taken from the first argument or from the reboot-time
 * setting in seconds, broadcasts the time left at fixed marks, and can be stopped with /reboot
 * cancel. One executor instance serves every call, so its counter and flag tie each scheduled task
 * to the most recent call.
 */
public class RebootCMD implements CommandExecutor {

    private Hestia hestia;

    /**
     * Set by cancel and cleared by every new call; running tasks check it each second.
     */
    private boolean cancelled = false;
    /**
     * Bumped on every permitted call, cancel included; each task keeps the value it started with
     * and stops once a newer call changes it, so only the latest timer can shut the server down.
     */
    private int reboot = 0;

    public RebootCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("reboot")) {
            if (sender.hasPermission("hestia.reboot")) {
                reboot++;
                cancelled = false;

                int rebootId = reboot;
                // Reboot Time (In Seconds) * 1000 = Milli
                long defaultMillis = hestia.getConfig().getInt("server.reboot-time") * 1000;
                // Sum Time
                Date expire = new Date(System.currentTimeMillis() + defaultMillis);

                // With reboot-time 300 the default is 300000 ms; a first argument that TimeUtil
                // accepts replaces it, and any other argument except cancel leaves the default in
                // place.
                if (args.length > 0) {
                    if (TimeUtil.check(args[0])) {
                        TimeUtil time = TimeUtil.parseString(args[0]);
                        long millis = time.toMilliseconds();
                        expire = new Date(System.currentTimeMillis() + millis);
                    } else if (args[0].equalsIgnoreCase("cancel")) {
                        cancelled = true;
                        Bukkit.broadcastMessage(hestia.getMessageUtil().fileM("system", "reboot-cancel"));
                        return true;
                    }
                }

                Bukkit.broadcastMessage(hestia.getMessageUtil().fileM("system", "reboot")
                        .replace("{time}", TimeUtil.toString(expire.getTime() - new Date().getTime())));

                final Date finalExpire = expire;
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (reboot == rebootId) {
                            if (!cancelled) {
                                if (new Date().after(finalExpire)) {
                                    hestia.getServer().shutdown();
                                } else {
                                    // Whole seconds left, truncated: with 5.9 s left this is 5, so
                                    // the 5-second mark is broadcast.
                                    int seconds = Math.toIntExact((finalExpire.getTime() - new Date().getTime()) / 1000);
                                    if (seconds == 600 || seconds == 300 || seconds == 240 || seconds == 180 || seconds == 120 || seconds == 60 || seconds == 30 || seconds == 10 || seconds == 5 || seconds == 4 || seconds == 3 || seconds == 2 || seconds == 1) {
                                        Bukkit.broadcastMessage(hestia.getMessageUtil().fileM("system", "reboot")
                                                .replace("{time}", TimeUtil.toString(finalExpire.getTime() - new Date().getTime())));
                                    }
                                }
                            } else {
                                cancel();
                            }
                        } else {
                            cancel();
                        }
                    }
                }.runTaskTimer(hestia, 0, 20);
            }
        }
        return true;
    }

}
