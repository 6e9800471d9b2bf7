package io.corefactory.core.energy;

/** What a generator sees of the world in one tick. */
public record GeneratorEnvironment(
    long worldTick,
    long seed,
    double irradianceWPerM2,
    OpenAir openAir,
    boolean underwater) {

    /** Builds from raw data, deriving the irradiance from the world tick. */
    public static GeneratorEnvironment at(long worldTick, long seed, OpenAir openAir, boolean underwater) {
        return new GeneratorEnvironment(worldTick, seed,
            Sky.irradianceWPerM2(Sky.dayTicks(worldTick)), openAir, underwater);
    }
}
