package me.quartz.hestia.commands.core.disguise.nms;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Skins on 1.8 R3 servers. The textures of the Mojang account named by the skin are fetched from
 * Mojang's profile service on a new thread, put into the player's GameProfile on the main thread,
 * and every online player is then sent the player again. If the service cannot be reached or has
 * no such account, the player keeps the current skin.
 */
@DoNotRename
@ControlFlowObfuscation("disable")
@ExtensiveFlowObfuscation("disable")
public class SkinNMS_v1_8_R3 implements SkinNMS {

	@DoNotRename
	@ControlFlowObfuscation("disable")
	@ExtensiveFlowObfuscation("disable")
	public void setSkin(final Player player, final String skin, final Hestia hestia) {
		new Thread(() -> {
			try {
				// Name → account id, then id → profile with the signed textures property.
				JsonObject account = get("https://api.mojang.com/users/profiles/minecraft/" + skin);
				JsonObject profile = account == null ? null : get("https://sessionserver.mojang.com/session/minecraft/profile/" + account.get("id").getAsString() + "?unsigned=false");
				if (profile == null) {
					return;
				}
				for (JsonElement element : profile.getAsJsonArray("properties")) {
					JsonObject textures = element.getAsJsonObject();
					if (textures.get("name").getAsString().equals("textures")) {
						Bukkit.getScheduler().runTask(hestia, () -> {
							GameProfile gameProfile = ((CraftPlayer) player).getHandle().getProfile();
							gameProfile.getProperties().removeAll("textures");
							gameProfile.getProperties().put("textures", new Property("textures", textures.get("value").getAsString(), textures.get("signature").getAsString()));
							// Hiding and showing again makes each client receive the profile with
							// the new textures.
							for (Player p : Bukkit.getOnlinePlayers()) {
								p.hidePlayer(player);
								p.showPlayer(player);
							}
						});
					}
				}
			} catch (IOException e) {
				hestia.getLogger().warning("Could not load the skin of " + skin + ": " + e);
			}
		}).start();
	}

	/** The JSON object the address answers with, or null when it answers without one (no such account). */
	private JsonObject get(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			return new JsonParser().parse(reader).getAsJsonObject();
		}
	}

}
