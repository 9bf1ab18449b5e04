package de.norlalin.htd.android.lib.psa;

import java.io.Serializable;

/**
 * One price-level search setting of the tariff data ("ausk" or "kauf"): the hints of the two
 * input fields, the label, the behaviour flags, the word list of the places, the from/to search
 * type and the title of the result.
 */
public class PsaEntry implements Serializable {

    private final String titleFrom;
    private final String titleTo;
    private final String label;
    private final int behaviour;
    private final String wordlist;
    private final int searchType;
    private final String titleResult;

    public PsaEntry(String titleFrom, String titleTo, String label, int behaviour, String wordlist,
            int searchType, String titleResult) {
        this.titleFrom = titleFrom;
        this.titleTo = titleTo;
        this.label = label;
        this.behaviour = behaviour;
        this.wordlist = wordlist;
        this.searchType = searchType;
        this.titleResult = titleResult;
    }

    public String getStartHint() {
        return titleFrom;
    }

    public String getDestinationHint() {
        return titleTo;
    }

    public String getLabel() {
        return label;
    }

    /** Bits: 0x01 suggestions, 0x02 unknown names, 0x04 empty, 0x08 numbers, 0x10 always search, 0x20 arrival only. */
    public int getBehaviour() {
        return behaviour;
    }

    /** Name of the word list holding the places. */
    public String getWordlistKey() {
        return wordlist;
    }

    public int getSearchType() {
        return searchType;
    }
}
