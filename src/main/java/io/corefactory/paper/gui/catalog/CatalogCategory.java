package io.corefactory.paper.gui.catalog;

import java.util.List;
import java.util.Optional;

public record CatalogCategory(String title, String iconId, List<CatalogEntry> entries) {

    public CatalogCategory {
        // The copy keeps the category from changing after creation. List.copyOf also rejects null
        // entries.
        entries = List.copyOf(entries);
    }

    /** The entry whose item represents this category on the shelf. */
    public Optional<CatalogEntry> icon() {
        // Empty when no entry has iconId.
        return entries.stream().filter(entry -> entry.id().equals(iconId)).findFirst();
    }
}
