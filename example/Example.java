/*
 * Fills a UniDict with three texts, each from table 1 with idInTable 1 to 3, then links the
 * returned dids to two users in a DictZindex and prints a full-text lookup, one user's dids, one
 * dictionary's users and one plain text.
 */
import ai.index.DictZindex;
import ai.index.unindex.impl.UniDict;
import ai.index.unindex.impl.UniDictEntry;

import java.util.List;

/**
 * Adds three dictionary entries, links two users to them and prints a few lookups.
 */
public class Example {

    public static void main(String[] args) {
        UniDict dict = new UniDict();
        DictZindex index = new DictZindex();
        int[] dids = new int[3];
        String[] texts = {"red apple", "green pear", "apple pie"};
        for (int i = 0; i < texts.length; i++) {
            // The did is passed as 0 because addDict assigns the did and returns it.
            UniDictEntry entry = new UniDictEntry(0, 1, i + 1);
            entry.setPlainText(texts[i]);
            dids[i] = dict.addDict(entry);
        }
        index.addDictIndexs(1, List.of(dids[0], dids[1]));
        // User 2 gets only the third did, with weight 0.5, through the call that adds a link when
        // none exists.
        index.updateOrAddDictIndexWeight(2, dids[2], 0.5);

        System.out.println("entries: " + dict.lookupByPlainText("apple pear"));
        System.out.println("user 1 has: " + index.getDidByNid(1));
        System.out.println("users of " + dids[2] + ": " + index.getNidByDid(dids[2]));
        System.out.println("text of " + dids[1] + ": " + dict.getPlainText(dids[1]));
    }
}
