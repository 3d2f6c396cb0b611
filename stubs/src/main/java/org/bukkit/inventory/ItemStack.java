// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private Book book;

    public ItemStack(Material type) {
        this.type = type;
        this.book = type == Material.WRITTEN_BOOK ? new Book() : null;
    }

    public Material getType() {
        return type;
    }

    /** A copy of the book's meta for a written book, null for anything else. */
    public ItemMeta getItemMeta() {
        // Only a written book has meta here; Bukkit gives an ItemMeta for every item but air.
        return book == null ? null : book.copy();
    }

    public boolean setItemMeta(ItemMeta meta) {
        // Meta on any other item is refused with false here, while Bukkit applies a fitting meta
        // to it.
        if (book == null || !(meta instanceof Book)) {
            return false;
        }
        book = ((Book) meta).copy();
        return true;
    }

    private static final class Book implements BookMeta {
        private String title;
        private String author;
        private List<String> pages = new ArrayList<>();

        Book copy() {
            Book copy = new Book();
            copy.title = title;
            copy.author = author;
            copy.pages = new ArrayList<>(pages);
            return copy;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public List<String> getPages() {
            return new ArrayList<>(pages);
        }

        public void setPages(List<String> pages) {
            this.pages = new ArrayList<>(pages);
        }
    }
}
