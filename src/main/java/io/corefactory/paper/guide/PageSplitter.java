package io.corefactory.paper.guide;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns paragraphs of prose into written book pages.
 *
 * <p>Each paragraph is word wrapped to a fixed line width and the lines are filled onto
 * pages of a fixed depth. Leading {@code &} colour codes are carried onto every wrapped
 * line, and colour codes do not count towards a line's width.
 */
public final class PageSplitter {
    /** Lines put on one page. */
    public static final int LINES_PER_PAGE = 14;

    /** The widest line, in visible characters. */
    public static final int LINE_WIDTH = 19;

    /**
     * With DOTALL and an optional group 1, this matches any string, including multi-line ones.
     * Group 1 holds only the codes at the very start, possibly none.
     */
    private static final Pattern LEADING_CODES = Pattern.compile(
        "^((?:&[0-9a-fk-orA-FK-OR])*)(.*)$", Pattern.DOTALL);
    private static final Pattern CODE = Pattern.compile("&[0-9a-fk-orA-FK-OR]");

    private PageSplitter() {
    }

    /** Lays the paragraphs out onto pages, starting a new page once one is full. */
    public static List<String> paginate(List<String> paragraphs) {
        List<String> pages = new ArrayList<>();
        List<String> page = new ArrayList<>();
        for (String paragraph : paragraphs) {
            for (String line : wrap(paragraph)) {
                // A page is closed only when another line arrives, so text that fills exactly 14
                // lines leaves no empty trailing page. Lines flow across paragraph boundaries, and
                // blank paragraphs use up a line each.
                if (page.size() == LINES_PER_PAGE) {
                    pages.add(String.join("\n", page));
                    page = new ArrayList<>();
                }
                page.add(line);
            }
        }
        if (!page.isEmpty()) {
            pages.add(String.join("\n", page));
        }
        return pages;
    }

    /** Word wraps one paragraph to the page width. An empty paragraph keeps its line. */
    public static List<String> wrap(String paragraph) {
        Matcher codes = LEADING_CODES.matcher(paragraph);
        String prefix = codes.matches() ? codes.group(1) : "";
        String body = codes.matches() ? codes.group(2) : paragraph;

        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : body.trim().split(" +")) {
            if (word.isEmpty()) {
                continue;
            }
            for (String piece : cut(word)) {
                if (current.isEmpty()) {
                    current.append(piece);
                } else if (visibleLength(current + " " + piece) <= LINE_WIDTH) {
                    current.append(' ').append(piece);
                } else {
                    // Every wrapped line repeats the leading codes. A line can land at the top of
                    // a new page and would otherwise lose its colour.
                    lines.add(prefix + current);
                    current.setLength(0);
                    current.append(piece);
                }
            }
        }
        // A blank or code-only paragraph still gives one line, such as "" or "&7". That is what
        // keeps blank spacer paragraphs in the layout.
        if (!current.isEmpty() || lines.isEmpty()) {
            lines.add(prefix + current);
        }
        return lines;
    }

    /** A word longer than a whole line is broken rather than run off the edge. */
    private static List<String> cut(String word) {
        if (word.length() <= LINE_WIDTH) {
            return List.of(word);
        }
        List<String> pieces = new ArrayList<>();
        // Pieces are cut by raw length, codes included. A 45-character word becomes pieces of 19,
        // 19 and 7.
        for (int start = 0; start < word.length(); start += LINE_WIDTH) {
            pieces.add(word.substring(start, Math.min(word.length(), start + LINE_WIDTH)));
        }
        return pieces;
    }

    /** The length of a line as it reads, with colour codes counting for nothing. */
    public static int visibleLength(String text) {
        return CODE.matcher(text).replaceAll("").length();
    }
}
