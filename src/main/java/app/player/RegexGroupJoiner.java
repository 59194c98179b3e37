/*
 * Appends the two captured groups of a successful match to the given builder, with a delimiter
 * between them, and returns the builder's whole text, including any earlier content.
 */
package app.player;

import java.util.regex.Matcher;

public final class RegexGroupJoiner {

    public static String joinGroups(final Matcher matcher, final int g1, final StringBuilder sb,
                                    final String delimiter, final int g2) {
        final String group1 = matcher.group(g1);
        sb.append(group1);
        sb.append(delimiter);
        final String group2 = matcher.group(g2);
        sb.append(group2);
        return sb.toString();
    }
}
