/*
 * Holds a game's display details taken from a game_info object. Each field stays null when its key
 * is missing.
 */
package com.lantevik.plugin.demo;

public class GameInfo {
    private String gameName;
    private String pkgName;
    private String desc;
    private String iconUrl;

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
