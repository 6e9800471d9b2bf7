package io.corefactory.core.energy;

import io.corefactory.core.oil.Fluid;

import java.util.Optional;

/**
 * Rated power per kind: what it produces when given everything it needs.
 * Fuel generators additionally burn fuel: by item, or converting the delivered
 * fluid's volume into energy.
 */
public enum GeneratorKind {
    WIND(EnergyTable.WIND_RATED_W, 0),
    /**
     * 1.6 m² × 0.20 × 1,000 W/m² = 320 W at peak.
     */
    SOLAR(EnergyTable.SOLAR_PANEL_AREA_M2 * EnergyTable.SOLAR_EFFICIENCY * EnergyTable.IRRADIANCE_PEAK_W_M2, 0),
    /** Charcoal, with 3 MJ per item and a quarter of it turned into electricity. */
    CHARCOAL(EnergyTable.CHARCOAL_RATED_W, EnergyTable.CHARCOAL_FUEL_J * EnergyTable.CHARCOAL_EFFICIENCY),
    /**
     * For fluid kinds the per-item energy is per litre of fluid.
     */
    PETROLEUM(EnergyTable.PETROLEUM_RATED_W, EnergyTable.PETROLEUM_FUEL_J * EnergyTable.PETROLEUM_EFFICIENCY),
    DIESEL(EnergyTable.DIESEL_RATED_W, EnergyTable.DIESEL_FUEL_J * EnergyTable.DIESEL_EFFICIENCY),
    /** Nuclear: a rod's energy, given in watt-hours, converted to joules. */
    NUCLEAR(EnergyTable.NUCLEAR_RATED_W, Units.joulesFromWattHours(EnergyTable.NUCLEAR_ROD_WH));

    private final double ratedW;
    private final double electricJoulesPerItem;

    GeneratorKind(double ratedW, double electricJoulesPerItem) {
        this.ratedW = ratedW;
        this.electricJoulesPerItem = electricJoulesPerItem;
    }

    /** Nominal power per kind: a field, not a switch. */
    public double ratedW() {
        return ratedW;
    }

    public double electricJoulesPerItem() {
        return electricJoulesPerItem;
    }

    public Optional<Fluid> fluid() {
        return switch (this) {
            case PETROLEUM -> Optional.of(Fluid.PETROLEUM);
            case DIESEL -> Optional.of(Fluid.DIESEL);
            case WIND, SOLAR, CHARCOAL, NUCLEAR -> Optional.empty();
        };
    }

    /** Litres per second demand: full rated power converting fuel into electricity. */
    public double litresPerSecond() {
        // Example: 25,000 W from 750,000 J per litre would need 1/30 L/s. Renewables and
        // item-burning kinds give 0.
        return fluid().isPresent() ? ratedW / electricJoulesPerItem : 0;
    }

    /** Burn time of one unit of fuel. Zero for the kinds that burn no fuel. */
    public double burnSeconds() {
        // Charcoal: 750,000 J / 25,000 W = 30 s per item. The fluid kinds also get a nonzero value
        // here.
        return burnsFuel() ? electricJoulesPerItem / ratedW : 0;
    }

    /** Whether the kind burns fuel at all: renewables do not. */
    public boolean burnsFuel() {
        // This is true for the fluid kinds as well as the item-burning ones.
        return electricJoulesPerItem > 0;
    }
}
