package dravinix.com.textgenerator.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import dravinix.com.textgenerator.util.FontsRepository;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {

    private MyAccessibilityService service;
    private ShadowWindowManagerImpl windows;

    @Before
    public void start() {
        service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void startAddsBothOverlayWindowsAndLoadsTheFonts() {
        assertEquals(2, windows.getViews().size());
        assertEquals("Circled", FontsRepository.getInstance().getAllFonts().getFonts().get(0).getFontName());
        assertEquals(4, FontsRepository.getInstance().getAllFonts().getFonts().size());
    }
}
