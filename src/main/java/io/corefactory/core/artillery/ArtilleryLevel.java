/*
 * Seven levels whose numbers follow declaration order, from 1 to 7, with a lookup back from number
 * to level that refuses any other number.
 */
package io.corefactory.core.artillery;

public enum ArtilleryLevel {

    I, II, III, IV, V, VI, VII;

    public int number() {
        return ordinal() + 1;
    }

    /** The level for its number, refused outside 1—7. */
    public static ArtilleryLevel ofNumber(int number) {
        ArtilleryLevel[] all = values();
        if (number < 1 || number > all.length) {
            throw new IllegalArgumentException(
                    "artillery level must be from 1 to " + all.length + ": " + number);
        }
        // Numbers start at 1 but the array at 0, so 3 picks index 2, which is III.
        return all[number - 1];
    }
}
