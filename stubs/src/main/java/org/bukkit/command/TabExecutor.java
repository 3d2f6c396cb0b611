// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
