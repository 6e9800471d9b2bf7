package io.corefactory.paper.turret;

/** Live state shown in the Menu and the hologram. */
public enum TurretStatus {
    /**
     * text() holds the label shown for each state.
     */
    NO_ROUNDS("No rounds"),
    NO_POWER("No power"),
    OFF("Off"),
    IDLE("Idle"),
    ENGAGING("Engaging");

    private final String text;

    TurretStatus(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }
}
