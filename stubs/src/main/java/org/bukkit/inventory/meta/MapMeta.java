package org.bukkit.inventory.meta;

import java.util.Objects;
import org.bukkit.map.MapView;

/** Stand-in for Paper's {@code MapMeta}: the map view a filled map shows. */
public class MapMeta extends ItemMeta {
    private MapView view;

    public MapView getMapView() {
        return view;
    }

    public void setMapView(MapView view) {
        this.view = view;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof MapMeta m && Objects.equals(view, m.view);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), view);
    }
}
