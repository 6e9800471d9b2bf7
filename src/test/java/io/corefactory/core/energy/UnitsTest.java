/*
 * Checks the unit helpers: watts and seconds to watt-hours and back, voltage falling under load
 * along a resistive wire, and the text forms of power, energy, percent, voltage and current. It
 * also checks the sun and wind models in Sky.
 */
package io.corefactory.core.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UnitsTest {

    @Test
    void conversions() {
        // wattHours takes watts and seconds: 3600 W for 1 s is 1 Wh, and 1000 W for 180 s is 50
        // Wh.
        assertEquals(1.0, Units.wattHours(3600, 1), 1e-12);
        assertEquals(50.0, Units.wattHours(1000, 180), 1e-9);
        assertEquals(1000.0, Units.watts(Units.wattHours(1000, 0.05), 0.05), 1e-9);
        assertEquals(3_600.0, Units.joulesFromWattHours(1), 1e-12);
        // A nuclear fuel item yields its table watt-hours times 3600 in joules, within 1 J.
        assertEquals(EnergyTable.NUCLEAR_ROD_WH * 3600, GeneratorKind.NUCLEAR.electricJoulesPerItem(), 1);
        assertEquals(2.5, Units.kilowatts(2500), 1e-12);
    }

    @Test
    void voltageSagsUnderLoadButStaysPositive() {
        // A wire of zero length has zero resistance.
        assertEquals(0.0, Units.resistanceOhm(0));
        double r = Units.resistanceOhm(EnergyTable.WIRE_MAX_LENGTH);
        assertEquals(Units.NOMINAL_V, Units.voltageV(0, r), 1e-9);
        // With no load, or no resistance, the voltage stays at nominal.
        assertEquals(Units.NOMINAL_V, Units.voltageV(1e6, 0), 1e-9);
        double loaded = Units.voltageV(2_000_000, r);
        assertTrue(loaded < Units.NOMINAL_V && loaded > 0);
        // Even a load of 1e12 W leaves exactly half the nominal voltage, so it stays positive.
        assertEquals(Units.NOMINAL_V / 2, Units.voltageV(1e12, r), 1e-9);
        assertEquals(2_000_000 / loaded, Units.currentA(2_000_000, loaded), 1e-9);
        // currentA is power over voltage, and zero voltage gives 0 A rather than an infinite
        // result.
        assertEquals(0.0, Units.currentA(100, 0));
    }

    @Test
    void text() {
        // Under 1 kW whole watts are shown, kilowatts take one decimal and megawatts two; energy
        // follows the same steps in Wh, with 0 shown as "0 Wh".
        assertEquals("320 W", Units.powerText(320));
        assertEquals("25.0 kW", Units.powerText(25_000));
        assertEquals("2.00 MW", Units.powerText(2_000_000));
        assertEquals("5.0 kWh", Units.energyText(5_000));
        assertEquals("1.28 MWh", Units.energyText(1_280_000));
        assertEquals("0 Wh", Units.energyText(0));
        assertEquals("50%", Units.percentText(0.5));
        assertEquals("100%", Units.percentText(1));
        assertEquals("400 V", Units.voltageText(400));
        assertEquals("12.3 A", Units.currentText(12.34));
    }

    @Test
    void sunAndWind() {
        // Tick 6,000 of the fourth day gives the rated solar output, so dayTicks folds the full
        // tick count into one day of 24,000.
        assertEquals(GeneratorKind.SOLAR.ratedW(), Sky.solarOutputW(Sky.irradianceWPerM2(Sky.dayTicks(6_000 + 24_000 * 3))), 1e-9);
        // Tick 18,000 gets no sun while 23,500 and 12,000 still get some, and 1,000 and 11,000 are
        // equal, mirrored about 6,000.
        assertEquals(0.0, Sky.irradianceWPerM2(18_000));
        assertTrue(Sky.irradianceWPerM2(23_500) > 0 && Sky.irradianceWPerM2(12_000) > 0);
        assertEquals(Sky.irradianceWPerM2(1_000), Sky.irradianceWPerM2(11_000), 1e-9);
        // Wind gives nothing for an OpenAir of 5, 120 or of 20, 80.
        assertEquals(0.0, Sky.windOutputW(new OpenAir(5, 120), 1000, 42));
        assertEquals(0.0, Sky.windOutputW(new OpenAir(20, 80), 1000, 42));
        // With 20, 120, every tick sampled at steps of 37 over 48,000 ticks stays between 0 and
        // the rated output, and repeats the same value for the same arguments.
        for (long tick = 0; tick < 48_000; tick += 37) {
            double w = Sky.windOutputW(new OpenAir(20, 120), tick, 42);
            assertTrue(w >= 0 && w <= EnergyTable.WIND_RATED_W);
            assertEquals(w, Sky.windOutputW(new OpenAir(20, 120), tick, 42));
        }
    }
}
