/*
 * Handles the staff /notes command with four subcommands, add, remove, clear and list, each taking
 * a player name as the second argument and acting on that player's stored profile notes.
 * Subcommands are chosen case-insensitively from the first argument; a missing or unknown
 * subcommand prints the "notes"/"help" template. Each branch checks its argument count first, then
 * whether a profile exists, sending the usage or "never-joined" reply otherwise. Remove, clear and
 * list also refuse with "no-notes" when the profile has no notes.
 */
package me.quartz.hestia.commands.staff;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class NotesCMD implements CommandExecutor {
    private Hestia hestia;
    public NotesCMD(Hestia hestia) {
        this.hestia=hestia;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("notes")) {
            if(sender.hasPermission("hestia.notes")) {
                if(args.length>0) {
                    // Subcommand matching ignores case, so "/notes ADD" behaves like "/notes add".
                    if(args[0].equalsIgnoreCase("add")) {
                        // More than two arguments are required so there is a player name and at
                        // least one word of note text.
                        if(args.length>2) {
                            Profile profile = Profile.getProfile(args[1],hestia);
                            if(profile!=null) {
                                StringBuilder sb = new StringBuilder();
                                // Every word from index 2 on is joined with a space after each, so
                                // "/notes add Steve spam in chat" stores "spam in chat " with a
                                // trailing space.
                                for(int i=2;i<args.length;i++) {
                                    sb.append(args[i]).append(" ");
                                }
                                profile.addNotes(sb.toString());
                                sender.sendMessage(hestia.getMessageUtil().fileM("notes","added").replace("{player}",profile.getName()));
                            } else {
                                // An unknown name gets the "never-joined" reply, unlike /lookup,
                                // which uses "player-not-found".
                                sender.sendMessage(hestia.getMessageUtil().fileM("general","never-joined").replace("{player}",args[1]));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general","usage").replace("{usage}","/notes add [Player] [Reason]").replace("{usage-c}","/notes add "+ChatColor.WHITE+"[Player] [Reason]"));
                        }
                    } else if(args[0].equalsIgnoreCase("remove")) {
                        if(args.length>1) {
                            Profile profile = Profile.getProfile(args[1],hestia);
                            if(profile!=null) {
                                // Remove and clear both check for at least one note first, so an
                                // empty notes list gets "no-notes" and the profile is left
                                // untouched.
                                if(profile.getNotes().size()>0) {
                                    // removeNotes takes no argument, so the command cannot pick
                                    // which note goes; which one is dropped is up to Profile.
                                    profile.removeNotes();
                                    sender.sendMessage(hestia.getMessageUtil().fileM("notes","removed").replace("{player}",profile.getName()));
                                } else {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("notes","no-notes"));
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general","never-joined").replace("{player}",args[1]));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general","usage").replace("{usage}","/notes remove [Player]").replace("{usage-c}","/notes remove "+ChatColor.WHITE+"[Player]"));
                        }
                    } else if(args[0].equalsIgnoreCase("clear")) {
                        if(args.length>1) {
                            Profile profile = Profile.getProfile(args[1],hestia);
                            if(profile!=null) {
                                if(profile.getNotes().size()>0) {
                                    profile.clearNotes();
                                    sender.sendMessage(hestia.getMessageUtil().fileM("notes","cleared").replace("{player}",profile.getName()));
                                } else {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("notes","no-notes"));
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general","never-joined").replace("{player}",args[1]));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general","usage").replace("{usage}","/notes clear [Player]").replace("{usage-c}","/notes clear "+ChatColor.WHITE+"[Player]"));
                        }
                    } else if(args[0].equalsIgnoreCase("list")) {
                        if(args.length>1) {
                            Profile profile = Profile.getProfile(args[1],hestia);
                            if(profile!=null) {
                                if(profile.getNotes().size()>0) {
                                    // The "check" template is printed line by line, and the line
                                    // holding {notes} expands into one line per note.
                                    for(String string : hestia.getMessageUtil().fileMList("notes","check")) {
                                        if(string.contains("{notes}")) {
                                            // Notes are numbered from 1 in list order, so two
                                            // notes print as "#1 - …" and "#2 - …".
                                            int i = 0;
                                            for(String message : profile.getNotes()) {
                                                i++;
                                                sender.sendMessage(ChatColor.GOLD+"#"+i+ChatColor.GRAY+" - "+ChatColor.YELLOW+message);
                                            }
                                        } else {
                                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',string.replace("{player}",profile.getName())));
                                        }
                                    }
                                } else {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("notes","no-notes"));
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general","never-joined").replace("{player}",args[1]));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general","usage").replace("{usage}","/notes list [Player]").replace("{usage-c}","/notes list "+ChatColor.WHITE+"[Player]"));
                        }
                    } else {
                        // An unrecognised first argument falls back to the help text, the same as
                        // giving no arguments at all.
                        for(String message : hestia.getMessageUtil().fileMList("notes","help")) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',message));
                        }
                    }
                } else {
                    for(String message : hestia.getMessageUtil().fileMList("notes","help")) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',message));
                    }
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general","no-perms"));
            }
        }
        // Always returns true so Bukkit never adds its own usage message on top of the ones sent
        // here.
        return true;
    }
}
