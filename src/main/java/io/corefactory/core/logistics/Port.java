package io.corefactory.core.logistics;

/**
 * What a logistics endpoint looks like from the outside: it can be fed, products can be taken
 * out of it, and it can be asked whether an item fits.
 */
public interface Port {

    /** Whether the item would be accepted. */
    boolean accepts(Item item);

    /** Put the item into the endpoint. */
    void accept(Item item);

    /** Item ready to be taken out, without removing it. */
    Item peekOutput();

    /** Remove one ready item. */
    Item takeOutput();

    /** How many items are currently stored in the endpoint. */
    int storedCount();
}
