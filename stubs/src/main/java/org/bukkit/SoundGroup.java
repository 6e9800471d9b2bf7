package org.bukkit;

/** Stand-in for Bukkit's {@code SoundGroup}: the sounds of a block. */
public class SoundGroup {
    private final float volume;
    private final float pitch;
    private final Sound placeSound;

    public SoundGroup(float volume, float pitch, Sound placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public Sound getPlaceSound() { return placeSound; }
}
