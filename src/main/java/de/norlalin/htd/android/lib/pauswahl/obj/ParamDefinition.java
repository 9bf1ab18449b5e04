/*
 * Reads one selection element of a price answer's DOM into four fields. The constructor scans the
 * direct children once and keeps the trimmed text of the known ones, and parseParamType maps the
 * parameter name to its id.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A price answer's request to choose one more parameter ({@code <selection>}): which parameter
 * ({@code <param>}, e.g. "area"), the step title and hint, and as {@code <filter>} one character
 * per item of that parameter, '1' for the items that may be chosen (e.g. "0110").
 */
public class ParamDefinition {

    /**
     * The position of each name is the parameter id 0..5 that TicketSelection uses.
     */
    private static final String[] PARAM_NAMES = {"ts", "area", "time", "user", "comf", "qual"};

    private String title = "";
    private String hint = "";
    private String filter = "";
    private int param = -1;

    public ParamDefinition(Node selection) {
        NodeList children = selection.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            // Text is trimmed, and an element given twice keeps its last value.
            String text = n.getTextContent() == null ? "" : n.getTextContent().trim();
            switch (n.getNodeName()) {
                case "param":
                    param = parseParamType(text);
                    break;
                case "title":
                    title = text;
                    break;
                case "hint":
                    hint = text;
                    break;
                case "filter":
                    filter = text;
                    break;
                // Other children, including whitespace text nodes, are ignored, and absent
                // elements keep their defaults of empty text and -1.
                default:
                    break;
            }
        }
    }

    /** The parameter id (as in TicketSelection) of a parameter name, -1 for an unknown name. */
    public static int parseParamType(String name) {
        // The match is exact and case-sensitive: "area" gives 1, while "Area" or null gives -1.
        for (int i = 0; i < PARAM_NAMES.length; i++) {
            if (PARAM_NAMES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }

    public String getFilter() {
        return filter;
    }

    public int getParam() {
        return param;
    }
}
