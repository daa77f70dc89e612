/*
 * Creates one instance eagerly; getAllFonts returns null until setAllFonts is called, and each
 * later call replaces the previous set.
 */
package dravinix.com.textgenerator.util;

/**
 * One shared holder of the fonts last loaded
 */
public class FontsRepository {

    private static final FontsRepository INSTANCE = new FontsRepository();

    private AllFonts allFonts;

    public static FontsRepository getInstance() {
        return INSTANCE;
    }

    public AllFonts getAllFonts() {
        return allFonts;
    }

    public void setAllFonts(AllFonts allFonts) {
        this.allFonts = allFonts;
    }
}
