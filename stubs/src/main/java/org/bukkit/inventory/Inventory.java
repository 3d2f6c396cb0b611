// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.inventory;

public interface Inventory {
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);
}
