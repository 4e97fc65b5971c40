/*
 * Lists the five punishment kinds; their names fill the type column.
 */
package me.quartz.hestia.data.system.punishment;

import com.allatori.annotations.DoNotRename;

@DoNotRename
public enum Type {

    @DoNotRename BLACKLIST,
    @DoNotRename BAN,
    @DoNotRename MUTE,
    @DoNotRename WARN,
    @DoNotRename KICK;

}
