package io.corefactory.core.drill;

import io.corefactory.core.config.ConfigValues;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.process.Machine;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.Material;

/**
 * The loaded drills: the entries of the {@code drills} section in {@code processes.yml}, matched by
 * id against the components of {@code materials.yml}.
 */
public final class DrillCatalog {

    private final Map<String, DrillDefinition> drills;

    private DrillCatalog(Map<String, DrillDefinition> drills) {
        // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so drills()
        // does not keep the file order.
        this.drills = Map.copyOf(drills);
    }

    /**
     * Loads the drills of a raw {@code processes.yml} map against the component table: every entry
     * with a known kind, a level from 1 to 5 and a component with a material in {@code materials.yml}
     * becomes a {@link DrillDefinition}; anything malformed is warned about and left out.
     */
    public static DrillCatalog parse(Map<String, Object> root, Map<String, ComponentDefinition> components,
            Logger log) {
        Map<String, DrillDefinition> drills = new LinkedHashMap<>();
        Map<String, Object> section = ConfigValues.optionalSection(root, "drills");
        // A missing drills section gives an empty catalog, not an error.
        if (section == null) {
            return new DrillCatalog(drills);
        }
        // Each entry is read on its own, so a bad entry is skipped without stopping the others.
        for (String id : section.keySet()) {
            // A null here is reported by read as an entry that is not a section.
            DrillDefinition drill = read(id, ConfigValues.optionalSection(section, id), components, log);
            if (drill != null) {
                drills.put(id, drill);
            }
        }
        return new DrillCatalog(drills);
    }

    /** Every loaded drill. */
    public Collection<DrillDefinition> drills() {
        return drills.values();
    }

    /** The drill with the given id, or empty when none is loaded under it. */
    public Optional<DrillDefinition> drill(String id) {
        return Optional.ofNullable(drills.get(id));
    }

    /** The drill as a {@link Machine}, or empty when not loaded. */
    public Optional<Machine> machine(String id) {
        return drill(id).map(DrillDefinition::machine);
    }

    private static DrillDefinition read(String id, Map<String, Object> entry,
            Map<String, ComponentDefinition> components, Logger log) {
        if (entry == null) {
            warn(log, "drill '" + id + "' is not a section and is skipped.");
            return null;
        }
        // A missing kind reads as "", which matches no kind, so the entry is skipped.
        Optional<DrillKind> kind = DrillKind.parse(ConfigValues.string(entry, "kind", ""));
        if (kind.isEmpty()) {
            warn(log, "drill '" + id + "' has no known kind (petroleum or ore) and is skipped.");
            return null;
        }
        // A missing level reads as 0 and fails this check. Checking here keeps DrillTable.level
        // from throwing below.
        int level = ConfigValues.integer(entry, "level", 0);
        if (level < 1 || level > DrillTable.MAX_LEVEL) {
            warn(log, "drill '" + id + "' needs a level from "
                    + 1 + " to " + DrillTable.MAX_LEVEL + " and is skipped.");
            return null;
        }
        // The component is looked up under the drill's own id.
        ComponentDefinition component = components.get(id);
        if (component == null) {
            warn(log, "drill '" + id + "' has no component in materials.yml and is skipped.");
            return null;
        }
        Material host = component.material();
        if (host == null) {
            warn(log, "drill '" + id + "' has no material in materials.yml and is skipped.");
            return null;
        }
        // The host is kept as the material's enum name, not the Material itself.
        return new DrillDefinition(id, component.displayName(), host.name(), kind.get(), DrillTable.level(level));
    }

    /**
     * A null logger silences the warnings; the skipped entries are still left out.
     */
    private static void warn(Logger log, String message) {
        if (log != null) {
            log.warning("processes.yml: " + message);
        }
    }
}
