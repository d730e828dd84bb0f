/*
 * Orders conversation items by the rank stored for their conversationId in the given map, passing
 * both ranks to compareValues.
 */
package app.ui;

import java.util.Comparator;
import java.util.HashMap;

import common.ThemeColors;

public final class RankComparator implements Comparator {
    public final HashMap<String, Integer> rankByKey;

    public RankComparator(HashMap<String, Integer> rankByKey) {
        this.rankByKey = rankByKey;
    }

    @Override
    public final int compare(Object a, Object b) {
        DaniConversationItem threadA = (DaniConversationItem) a;
        DaniConversationItem threadB = (DaniConversationItem) b;

        Integer rankA = rankByKey.get(threadA.conversationId);
        // Ids missing from the map get Integer.MAX_VALUE, the largest int, so all unranked items
        // share one rank.
        if (rankA == null) rankA = Integer.MAX_VALUE;

        Integer rankB = rankByKey.get(threadB.conversationId);
        if (rankB == null) rankB = Integer.MAX_VALUE;

        return ThemeColors.compareValues(rankA, rankB);
    }
}
