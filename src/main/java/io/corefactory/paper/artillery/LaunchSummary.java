package io.corefactory.paper.artillery;

import io.corefactory.core.text.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * Summarised launch feedback. Pure: it turns the per-piece {@link ArtilleryService.ShotResult}s of one launch into a single
 * headline plus one line for each refused piece with its reason.
 */
public final class LaunchSummary {

    /** One piece's pairing of a label with what happened to its shot. */
    public record Attempt(String piece, ArtilleryService.ShotResult result) { }

    /** The tallies of a launch plus the lines to show: always a headline, then each refused piece with its reason. */
    public record Summary(int fired, int refused, List<String> lines) { }

    private LaunchSummary() { }

    /** Summarise one launch. */
    public static Summary of(List<Attempt> attempts) {
        // Tallying first lets the headline come before the per-piece refusal lines.
        int fired = 0;
        List<String> lines = new ArrayList<>();
        for (Attempt attempt : attempts) {
            if (attempt.result().fired()) {
                fired++;
            }
        }
        // With no attempts this reads "0 fired, 0 refused", both muted.
        int refused = attempts.size() - fired;
        lines.add("<accent>Launch:</accent> " + count(fired, "fired", "good") + ", " + count(refused, "refused", "bad"));
        for (Attempt attempt : attempts) {
            if (!attempt.result().fired()) {
                // The piece label is escaped because it holds the centre-renamed display name.
                lines.add("<muted>" + Text.escape(attempt.piece()) + ":</muted> " + attempt.result().reason());
            }
        }
        return new Summary(fired, refused, lines);
    }

    /** A count coloured by whether there are any, so zero reads as quiet rather than alarming. */
    private static String count(int value, String label, String goodWhen) {
        // For example, 3 fired gives "<good>3 fired</good>", and 0 refused gives "<muted>0
        // refused</muted>".
        String colour = value > 0 ? goodWhen : "muted";
        return "<" + colour + ">" + value + " " + label + "</" + colour + ">";
    }
}
