package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;

/** Stand-in for Paper's {@code BookMeta}: title, author, generation and pages of a written book. */
public class BookMeta extends ItemMeta {
    /** How far a book is from its original. */
    public enum Generation { ORIGINAL, COPY_OF_ORIGINAL, COPY_OF_COPY, TATTERED }

    private String title;
    private String author;
    private Generation generation;
    private List<Component> pages = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    /**
     * Always returns true here, unlike Bukkit, where a title longer than 32 characters is refused
     * and false is returned.
     */
    public boolean setTitle(String title) {
        this.title = title;
        return true;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setGeneration(Generation generation) {
        this.generation = generation;
    }

    public List<Component> pages() {
        return List.copyOf(pages);
    }

    public BookMeta pages(List<? extends Component> pages) {
        this.pages = new ArrayList<>(pages);
        return this;
    }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof BookMeta b && Objects.equals(title, b.title)
                && Objects.equals(author, b.author) && generation == b.generation && pages.equals(b.pages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), title, author, generation, pages);
    }
}
