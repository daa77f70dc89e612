/*
 * Wraps each object of a JSON array in a formatter when constructed and keeps them in array order.
 * Callers either take the whole list or look one up by name with a linear scan.
 */
package dravinix.com.textgenerator.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The fonts of fonts.json's "result" array, one BeautyTextFormatter an entry, in file order
 */
public class AllFonts {

    private final List<BeautyTextFormatter> fonts = new ArrayList<>();

    /**
     * An entry that is not an object, or that lacks a name or a chars object, throws
     * JSONException, and then no AllFonts is built.
     */
    public AllFonts(JSONArray entries) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            fonts.add(new BeautyTextFormatter(entries.getJSONObject(i)));
        }
    }

    /**
     * Returns the field itself, so changes made through the returned list show up here.
     */
    public List<BeautyTextFormatter> getFonts() {
        return fonts;
    }

    /**
     * The font with this name, or null when there is none
     */
    public BeautyTextFormatter getFontByName(String name) {
        // With duplicate names the first in array order wins, and a null name never matches.
        for (BeautyTextFormatter font : fonts) {
            if (font.getFontName().equals(name)) {
                return font;
            }
        }
        return null;
    }
}
