package io.corefactory.core.logistics;

import io.corefactory.core.process.ItemRef;

import java.util.Objects;

/** Bridge between the logistics {@link Item} and the process model's {@link ItemRef}. */
public final class PortItems {

    private PortItems() {
    }

    /** The process-side name of the item; components map to items, everything else to materials. */
    public static ItemRef refOf(Item item) {
        Objects.requireNonNull(item, "item");
        // Only the exact kind "COMPONENT" becomes an item; any other kind, including null, maps to
        // a material.
        return "COMPONENT".equals(item.kind())
                ? ItemRef.item(item.id())
                : ItemRef.material(item.id());
    }

    /** The logistics item of a process-side name. */
    public static Item itemOf(ItemRef ref) {
        Objects.requireNonNull(ref, "ref");
        // Every kind other than ITEM maps to a material.
        return ref.kind() == ItemRef.Kind.ITEM
                ? Item.component(ref.name())
                : Item.material(ref.name());
    }
}
