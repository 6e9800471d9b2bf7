package io.corefactory.paper.gui.catalog;

/** One thing a player can look up, identified by its kind and id. */
public record CatalogEntry(CatalogEntry.Kind kind, String id) {

    /**
     * build sets RESEARCH_PACK from the research_pack_ prefix, not from a separate source list.
     */
    public enum Kind { TNT, COMPONENT, MACHINE, ORE, RESEARCH_PACK }
}
