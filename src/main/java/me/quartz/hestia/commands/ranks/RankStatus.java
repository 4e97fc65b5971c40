/*
 * Declares eight fixed status constants, of which VALID is the last.
 */
package me.quartz.hestia.commands.ranks;

public enum RankStatus {

    WRONG_RESPONSE, PAGE_ERROR, URL_ERROR, KEY_OUTDATED, KEY_NOT_FOUND, NOT_VALID_IP, INVALID_PLUGIN, VALID

}
