// Stand-in for the Bukkit 1.8.8 API (org.bukkit.entity.LivingEntity): an entity with health and potion effects.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {

    double getHealth();

    /** Throws IllegalArgumentException outside 0..getMaxHealth(). */
    void setHealth(double health);

    double getMaxHealth();

    void setMaxHealth(double health);

    /** A new, modifiable list of the active effects; changing it changes nothing on the entity. */
    Collection<PotionEffect> getActivePotionEffects();

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);
}
