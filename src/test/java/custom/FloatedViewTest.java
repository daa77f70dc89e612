/*
 * Robolectric tests of how FloatedView reports buttons to its ButtonListener and splits window
 * insets. Back and home key releases are forwarded and consumed. A screen-off broadcast counts as
 * a home press only while the view is attached to a window. Applied insets keep left, top and
 * right for the view and pass only the bottom on.
 */
package custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatedViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Records listener calls in order, so a test checks both which buttons fired and in what
     * sequence.
     */
    private final List<String> pressed = new ArrayList<>();
    private FloatedView view;

    @Before
    public void setUp() {
        view = new FloatedView(context);
        view.setBackButtonListener(new FloatedView.ButtonListener() {
            @Override
            public void onBackButtonPressed() {
                pressed.add("back");
            }

            @Override
            public void onHomeButtonPressed() {
                pressed.add("home");
            }
        });
    }

    @Test
    public void backAndHomeKeyUpsReachTheListenerAndAreConsumed() {
        // Key downs return false and leave the list empty, so only ACTION_UP reaches the listener.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertTrue(pressed.isEmpty());
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)));
        assertEquals(List.of("back", "home"), pressed);
    }

    @Test
    public void screenOffIsAHomePressWhileTheViewIsInAWindow() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, new WindowManager.LayoutParams());
        // Runs the posted work so the view is attached before any broadcast goes out.
        shadowOf(Looper.getMainLooper()).idle();
        // SCREEN_ON must add nothing; only the SCREEN_OFF that follows adds a single "home".
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("home"), pressed);

        // After removal, a second screen-off must add nothing, which ties the home press to the
        // view being in a window.
        windowManager.removeView(view);
        shadowOf(Looper.getMainLooper()).idle();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("home"), pressed);
    }

    @Test
    public void insetsKeepLeftTopAndRightAndPassOnlyTheBottom() {
        CoordinatorLayout parent = new CoordinatorLayout(context);
        parent.addView(view);
        WindowInsets passed = view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
        // Insets of 1, 2, 3 and 4 go in; the view keeps 1, 2, 3 with bottom 0, and the returned
        // insets carry only the bottom 4.
        assertArrayEquals(new int[]{1, 2, 3, 0}, view.getInsets());
        assertEquals(Insets.of(0, 0, 0, 4), passed.getSystemWindowInsets());
    }
}
