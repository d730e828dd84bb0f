/*
 * One Comparator with orderings chosen by kind. Kind 0 and the default sort Files by newest
 * modification time first, and kind 1 sorts them oldest first. Kind 2 sorts map entries whose
 * values are groups of conversation items by each group's newest updatedTs, newest group first.
 * Kind 3 sorts map entries with Double values in descending order.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import TextUtils2.Comparisons;

public final class FileSortComparator implements Comparator {
    public final int kind;

    public FileSortComparator(int kind) {
        
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        File fileB;
        File fileA;
        switch (this.kind) {
            case 0:
                fileB = (File) o2;
                fileA = (File) o1;
                // Arguments are swapped so a larger lastModified sorts first.
                return Comparisons.compareValues(fileB.lastModified(), fileA.lastModified());

            case 1:
                fileA = (File) o1;
                fileB = (File) o2;
                return Comparisons.compareValues(fileA.lastModified(), fileB.lastModified());

            case 2: {
                Map.Entry entryA2 = (Map.Entry) o1;
                Map.Entry entryB2 = (Map.Entry) o2;
                Double valueNewest = null;
                // Kind 2 computes the maximum of o2's group into valueA and of o1's into valueB,
                // giving descending order. Group maxima 5 for o1 and 9 for o2 compare as (9, 5),
                // which is positive, so o2 sorts first. An empty group counts as 0.0.
                Iterator it2 = ((Iterable) entryB2.getValue()).iterator();
                if(it2.hasNext()) {
                    double max = ((DaniConversationItem) it2.next()).updatedTs;
                    while(it2.hasNext()) {
                        max = Math.max(max, ((DaniConversationItem) it2.next()).updatedTs);
                    }
                    valueNewest = max;
                }
                double valueA = valueNewest == null ? 0.0 : valueNewest.doubleValue();

                Double valueOldest = null;
                Iterator iterator = ((Iterable) entryA2.getValue()).iterator();
                if(iterator.hasNext()) {
                    double max = ((DaniConversationItem) iterator.next()).updatedTs;
                    while(iterator.hasNext()) {
                        max = Math.max(max, ((DaniConversationItem) iterator.next()).updatedTs);
                    }
                    valueOldest = max;
                }
                double valueB = valueOldest == null ? 0.0 : valueOldest.doubleValue();
                return Comparisons.compareValues(valueA, valueB);
            }
            case 3: {
                Map.Entry entryA3 = (Map.Entry) o2;
                Map.Entry entryB3 = (Map.Entry) o1;
                // o2's value is compared against o1's, so larger values come first.
                return Comparisons.compareValues((Double) entryA3.getValue(), (Double) entryB3.getValue());
            }
            default:
                fileA = (File) o1;
                fileB = (File) o2;
                // Same ordering as kind 0.
                return Comparisons.compareValues(fileB.lastModified(), fileA.lastModified());
    
        }
    }
}
