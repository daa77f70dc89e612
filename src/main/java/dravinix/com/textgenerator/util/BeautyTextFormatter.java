/*
 * Reads a name and a chars object from one font entry. It formats text by looking up each UTF-16
 * unit in that object.
 */
package dravinix.com.textgenerator.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One font: its name and its table from plain characters to the Unicode strings that replace them
 */
public class BeautyTextFormatter {

    private final String fontName;
    private final JSONObject chars;

    /**
     * Throws JSONException when name or chars is missing or chars is not an object; the object is
     * kept by reference.
     */
    public BeautyTextFormatter(JSONObject entry) throws JSONException {
        fontName = entry.getString("name");
        chars = entry.getJSONObject("chars");
    }

    public String getFontName() {
        return fontName;
    }

    /**
     * Puts each character the table holds in its fancy form and keeps every other one
     */
    public String formatText(String text) {
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Keys are single UTF-16 units, so a surrogate pair is looked up as two halves; with
            // {"H":"Ⓗ"}, "Hi" becomes "Ⓗi".
            String c = String.valueOf(text.charAt(i));
            formatted.append(chars.optString(c, c));
        }
        return formatted.toString();
    }
}
