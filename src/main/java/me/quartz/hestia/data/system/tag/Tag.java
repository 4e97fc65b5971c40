/*
 * Holds a tag's name and chat prefix in memory. Only setPrefix writes its change back to storage,
 * while setName changes this object alone.
 */
package me.quartz.hestia.data.system.tag;

import com.allatori.annotations.DoNotRename;

import me.quartz.hestia.Hestia;

public class Tag {

    private String name;
    private String prefix;

    public Tag(String name){
        this.name = name;
        // A tag made from a name alone starts with the "&7" prefix.
        this.prefix = "&7";
    }

    public Tag(String name, String prefix){
        this.name = name;
        this.prefix = prefix;
    }

    public @DoNotRename String getName() {
        return name;
    }

    public @DoNotRename void setName(String name) {
        this.name = name;
    }

    public @DoNotRename String getPrefix() {
        return prefix;
    }

    public @DoNotRename void setPrefix(String prefix, Hestia hestia) {
        this.prefix = prefix;

        // Any setting other than "MySQL", in any letter case, sends the update to MongoDB.
        if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")){
            hestia.getTagMySQL().updatePrefix(this);
        } else {
            hestia.getTagMongoDB().updatePrefix(this);
        }
    }

}
