// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Lectern extends BlockState {
    Inventory getInventory();

    int getPage();

    void setPage(int page);
}
