/*
 * Orders items by the rank a LinkedHashMap gives their key. Kind 0 ranks HomeSection objects by
 * block id. Any other kind ranks Map.Entry objects by key and gives unranked keys
 * Integer.MAX_VALUE.
 */
package app.home;

import com.garvenix.orgs.data.model.HomeSection;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SectionOrderComparator implements Comparator {
    public final int kind;
    public final LinkedHashMap order;

    public SectionOrderComparator(LinkedHashMap linkedHashMap, int i) {
        this.kind = i;
        this.order = linkedHashMap;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // A block id missing from order yields a null rank, which is passed to compareValues as
                // it is.
                Integer blockId = ((HomeSection) obj).getBlockId();
                LinkedHashMap linkedHashMap = this.order;
                return kotlin.comparisons.ComparisonsKt.compareValues((Integer) linkedHashMap.get(blockId), (Integer) linkedHashMap.get(((HomeSection) obj2).getBlockId()));
            default:
                Object key = ((Map.Entry) obj).getKey();
                LinkedHashMap linkedHashMap2 = this.order;
                Integer num = (Integer) linkedHashMap2.get(key);
                // Example: with order {7=0, 3=1}, keys 3, 7 and 9 get ranks 1, 0 and MAX_VALUE.
                int first = num != null ? num.intValue() : Integer.MAX_VALUE;
                Integer num2 = (Integer) linkedHashMap2.get(((Map.Entry) obj2).getKey());
                return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(first), Integer.valueOf(num2 != null ? num2.intValue() : Integer.MAX_VALUE));
        }
    }
}
