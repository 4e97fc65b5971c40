/*
 * Looks up player-facing text in the messages config under "category.message" keys. fileM returns
 * a single string with '&' colour codes translated and fills in defaults for two vanish keys.
 * fileMList returns the stored lines unchanged.
 */
package me.quartz.hestia.utils;

import com.allatori.annotations.DoNotRename;

import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;

import org.bukkit.ChatColor;

public class MessageUtil {
	
	private Hestia hestia;
	public MessageUtil(Hestia hestia) {
		this.hestia = hestia;
	}

	@DoNotRename
	public String fileM(String category, String message) {
		String text;
		if (hestia.getMessagesFile().getMessageConfig().contains(category + "." + message)) {
			text = hestia.getMessagesFile().getMessageConfig().getString(category + "." + message);
		} else if (message.equalsIgnoreCase("show-staff")) {
			// The default is set only in the in-memory config, so later calls find it through the
			// contains branch; nothing here writes the file.
			hestia.getMessagesFile().getMessageConfig().set(category + "." + message, "&aYou can see staff that are vanished.");
			text = hestia.getMessagesFile().getMessageConfig().getString(category + "." + message);
		} else if (message.equalsIgnoreCase("hide-staff")) {
			hestia.getMessagesFile().getMessageConfig().set(category + "." + message, "&cYou can not see staff that are vanished.");
			text = hestia.getMessagesFile().getMessageConfig().getString(category + "." + message);
		} else {
			// The fallback is colour-translated too, and its "\n" shows it as two lines.
			text = "&cWe cannot provide this message.\n&7This error can be fixed in messages.yml.";
		}
		return ChatColor.translateAlternateColorCodes('&', text);
	}

	@DoNotRename
	public List<String> fileMList(String category, String message) {
		List<String> lines = new ArrayList<>();
		if (hestia.getMessagesFile().getMessageConfig().contains(category + "." + message)) {
			// Unlike fileM, the lines are returned with '&' codes untranslated, so callers must
			// translate them.
			lines = hestia.getMessagesFile().getMessageConfig().getStringList(category + "." + message);
		} else {
			// A missing key gives a fresh two-line placeholder list.
			lines.add("&cWe cannot provide this message.");
			lines.add("&7This error can be fixed in messages.yml.");
		}
		return lines;
	}

}
