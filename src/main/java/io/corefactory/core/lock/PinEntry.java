package io.corefactory.core.lock;

/**
 * The keypad's digit buffer and, when enabled, confirmation phase.
 */
public final class PinEntry {

    /** {@code confirm}: a pin is typed twice and the two entries must agree. */
    private final boolean confirm;
    private final StringBuilder digits = new StringBuilder(4);
    private String first;

    public PinEntry(boolean confirm) {
        this.confirm = confirm;
    }

    /** Append a digit; {@code false} for a non-digit or once four digits are entered. */
    public boolean press(int digit) {
        // The buffer holds at most four digits; further presses are refused until backspace or
        // clear.
        if (digit < 0 || digit > 9 || digits.length() == 4) {
            return false;
        }
        digits.append((char) ('0' + digit));
        return true;
    }

    public void backspace() {
        if (!digits.isEmpty()) {
            digits.setLength(digits.length() - 1);
        }
    }

    /** Drop the buffer. */
    public void clear() {
        // This leaves any stored first entry in place, so confirming() stays true.
        digits.setLength(0);
    }

    public int length() {
        return digits.length();
    }

    /** Whether four digits are entered. */
    public boolean complete() {
        return digits.length() == 4;
    }

    /** Whether a first confirmation entry is stored and the second is awaited. */
    public boolean confirming() {
        return first != null;
    }

    /**
     * Submit the buffer. A plain keypad yields its pin at once. A confirming one either asks
     * again (first entry stored, buffer cleared), accepts (second entry identical) or refuses
     * the pair, after which entry starts over.
     */
    public Submission submit() {
        // An incomplete submit changes nothing: the buffer and any stored first entry are kept.
        if (!complete()) {
            return new Submission(Outcome.INCOMPLETE, null);
        }
        String typed = digits.toString();
        if (!confirm) {
            digits.setLength(0);
            return new Submission(Outcome.READY, typed);
        }
        // In confirm mode every complete submit empties the buffer, whether it stores the first
        // entry or checks the second.
        digits.setLength(0);
        if (first == null) {
            first = typed;
            return new Submission(Outcome.FIRST_STORED, null);
        }
        boolean match = first.equals(typed);
        // The first entry is dropped on both a match and a mismatch, so after a mismatch entry
        // restarts from the first pin.
        first = null;
        return match ? new Submission(Outcome.READY, typed) : new Submission(Outcome.MISMATCH, null);
    }

    public enum Outcome {
        INCOMPLETE, FIRST_STORED, MISMATCH, READY
    }

    public record Submission(Outcome outcome, String pin) {
    }
}
