/*
 * Declares the single operation for applying a skin, given as a string, to a player. The plugin
 * instance is passed along so an implementation can reach its services.
 */
package me.quartz.hestia.commands.core.disguise.nms;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import me.quartz.hestia.Hestia;

import org.bukkit.entity.Player;

@DoNotRename
@ControlFlowObfuscation("disable")
@ExtensiveFlowObfuscation("disable")
public interface SkinNMS {

  @DoNotRename
  @ControlFlowObfuscation("disable")
  @ExtensiveFlowObfuscation("disable")
  void setSkin(Player player, String skin, Hestia hestia);
}
