// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

/** Answers %identifier_params% placeholders once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return standin.server.Placeholders.register(this);
    }

    public boolean unregister() {
        return standin.server.Placeholders.unregister(this);
    }
}
