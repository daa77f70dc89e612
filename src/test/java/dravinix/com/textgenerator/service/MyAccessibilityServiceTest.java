/*
 * Robolectric tests of the accessibility service's overlay windows. Each test creates the service
 * and feeds it TYPE_VIEW_TEXT_CHANGED events whose source node records the actions performed on
 * it. Synthetic touches drive the head window. During drags the choreographer is paused, so spring
 * animations move only as the main looper clock is stepped. The tests cover window setup and
 * teardown, visibility timing and package exclusion, rewriting the text on tap, dragging,
 * flinging, dropping on the trash, and rotation.
 */
package dravinix.com.textgenerator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dravinix.com.textgenerator.R;
import dravinix.com.textgenerator.util.BeautyTextFormatter;
import dravinix.com.textgenerator.util.FontsRepository;

import custom.FloatedView;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {

    private MyAccessibilityService service;
    private ShadowWindowManagerImpl windows;

    @Before
    public void start() {
        // Only create() runs; that alone must put both windows and the fonts in place.
        service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * Index 1 is the head; index 0 is the FloatedView holding the trash views.
     */
    private View head() {
        return windows.getViews().get(1);
    }

    private WindowManager.LayoutParams headParams() {
        return (WindowManager.LayoutParams) head().getLayoutParams();
    }

    /**
     * Each call makes a fresh node, so a node sees only actions aimed at it; a null text models a
     * field with no text.
     */
    private AccessibilityNodeInfo type(String pckage, String className, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName(pckage);
        event.setClassName(className);
        shadowOf(event).setSourceNode(node);
        service.onAccessibilityEvent(event);
        return node;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        head().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the head from (fromX, fromY) to (toX, toY) in steps a frame apart */
    private void drag(float fromX, float fromY, float toX, float toY) {
        // With the choreographer paused, frames fire only as the looper clock advances, 16 ms
        // apiece, so each move below lands one frame after the last.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int step = 1; step <= 10; step++) {
            frames(1);
            // Ten equal steps: from 20,30 to 190,200 the finger moves 17 px in x and y per frame.
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10);
        }
        // One more frame lets the animation step for the last move run before the caller inspects
        // the head.
        frames(1);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            advance(16);
        }
    }

    /**
     * Moves the main looper clock forward, running delayed posts that fall due, such as the hide
     * timer and choreographer frames.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * commit writes synchronously, so the next tap reads this pin.
     */
    private void pin(String font) {
        service.getSharedPreferences("pin", Context.MODE_PRIVATE).edit().putString("pin", font).commit();
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 20, 30);
        touch(MotionEvent.ACTION_UP, 20, 30);
    }

    /**
     * Returns the text argument of the first action performed on the node; throws when no action
     * was performed.
     */
    private static String setText(AccessibilityNodeInfo node) {
        return shadowOf(node).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
    }

    @Test
    public void startAddsBothOverlayWindowsAndLoadsTheFonts() {
        // The font count and the first name reflect the fonts file the service loads.
        assertEquals(2, windows.getViews().size());
        assertEquals("Circled", FontsRepository.getInstance().getAllFonts().getFonts().get(0).getFontName());
        assertEquals(4, FontsRepository.getInstance().getAllFonts().getFonts().size());
    }

    @Test
    public void destroyRemovesBothWindowsAndStopsTheirCallbacks() {
        // Listens for home presses, so a screen-off after destroy shows whether the receiver
        // outlived the service.
        List<String> pressed = new ArrayList<>();
        ((FloatedView) windows.getViews().get(0)).setBackButtonListener(new FloatedView.ButtonListener() {
            @Override
            public void onBackButtonPressed() {
            }

            @Override
            public void onHomeButtonPressed() {
                pressed.add("home");
            }
        });
        type("com.example.notes", "android.widget.EditText", "Hi");
        // Destroy happens while the release springs are still running; the 400 frames that follow
        // let any leftover callbacks run.
        drag(20, 30, 190, 200);
        touch(MotionEvent.ACTION_UP, 190, 200);
        frames(2);
        service.onDestroy();
        frames(400);
        assertTrue(windows.getViews().isEmpty());
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(1);
        assertTrue(pressed.isEmpty());
    }

    @Test
    public void textChangesShowTheHeadUntilTheDelayExceptFromExcludedPackages() {
        // Excluded packages are a comma-separated list under "pckages"; the visibility delay is
        // stored as a string of milliseconds.
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString("pckages", "com.excluded,com.other")
                .putString(service.getString(R.string.preference_visibility_key), "2000").commit();
        int idleX = headParams().x, idleY = headParams().y;
        // Any class from a package that is not excluded shows the head and starts the 2000 ms
        // timer.
        type("com.example.notes", "android.widget.TextView", "");
        advance(1500);
        // com.other is excluded, so this event neither shows the head nor restarts the timer; the
        // head hides 2000 ms after the first event, 500 ms from here.
        type("com.other", "android.widget.EditText", "Hi");
        advance(499);
        assertEquals(View.VISIBLE, head().getVisibility());
        advance(1);
        assertEquals(View.GONE, head().getVisibility());
        // While hidden, the window also ignores touches.
        assertTrue((headParams().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        type("com.excluded", "android.widget.EditText", "Hi");
        assertEquals(View.GONE, head().getVisibility());
        // The head reappears touchable at the idle spot it had before, and the timer restarts:
        // still visible at 1999 ms, gone at 2000.
        type("com.example.notes", "android.widget.EditText", "Hi");
        assertEquals(View.VISIBLE, head().getVisibility());
        assertEquals(0, headParams().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(idleX, headParams().x);
        assertEquals(idleY, headParams().y);
        advance(1999);
        assertEquals(View.VISIBLE, head().getVisibility());
        advance(1);
        assertEquals(View.GONE, head().getVisibility());
    }

    @Test
    public void tapRewritesTheEditTextInThePinnedFont() {
        pin("Circled");
        // The excluded event comes last but is ignored, so the tap still targets the notes field.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("pckages", "com.excluded").commit();
        AccessibilityNodeInfo node = type("com.example.notes", "android.widget.EditText", "Hi, Zoe!");
        AccessibilityNodeInfo excluded = type("com.excluded", "android.widget.EditText", "Hi");
        tap();
        assertTrue(shadowOf(excluded).getPerformedActions().isEmpty());
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_SET_TEXT), shadowOf(node).getPerformedActions());
        // Letters are mapped while the comma, space and "!" are kept, so "Hi, Zoe!" becomes this.
        assertEquals("Ⓗⓘ, Ⓩⓞⓔ!", setText(node));
    }

    @Test
    public void tapLeavesTheTextForAnUnknownPinAFieldThatIsNotAnEditTextOrOneWithNoText() {
        // No loaded font has this name, and the tap then changes nothing.
        pin("No such font");
        AccessibilityNodeInfo node = type("com.example.notes", "android.widget.EditText", "Hi");
        tap();
        assertTrue(shadowOf(node).getPerformedActions().isEmpty());

        pin("Bold");
        // With the pin changed, the TextView class is what sets this field apart from one that is
        // rewritten.
        node = type("com.example.notes", "android.widget.TextView", "Hi");
        tap();
        assertTrue(shadowOf(node).getPerformedActions().isEmpty());

        // A field with null text has nothing to format.
        node = type("com.example.notes", "android.widget.EditText", null);
        tap();
        assertTrue(shadowOf(node).getPerformedActions().isEmpty());
    }

    @Test
    public void tapWithNoPinUsesOneOfTheFonts() {
        // With no pin the font is not fixed, so any loaded font's output for "Hi" is accepted.
        AccessibilityNodeInfo node = type("com.example.notes", "android.widget.EditText", "Hi");
        tap();
        String text = setText(node);
        boolean inAFont = false;
        for (BeautyTextFormatter font : FontsRepository.getInstance().getAllFonts().getFonts()) {
            inAFont |= font.formatText("Hi").equals(text);
        }
        assertTrue(text, inAFont);
    }

    @Test
    public void draggedHeadFollowsTheFingerThenIsFlungToTheNearerEdge() {
        View trash = windows.getViews().get(0).findViewById(R.id.trashParent);
        View parentTrash = windows.getViews().get(0).findViewById(R.id.parentTrash);
        // The finger moves 170 px right and 170 px down over ten frames.
        drag(20, 30, 190, 200);
        int draggedX = headParams().x, draggedY = headParams().y;
        // A further move of 10, 20 shifts the window by exactly 10, 20: the drag follows the
        // finger one to one.
        touch(MotionEvent.ACTION_MOVE, 200, 220);
        assertEquals(draggedX + 10, headParams().x);
        assertEquals(draggedY + 20, headParams().y);
        // Ten frames let the trash appear and its parent slide right of its resting place.
        frames(10);
        assertEquals(View.VISIBLE, trash.getVisibility());
        assertTrue(parentTrash.getTranslationX() > 0);

        touch(MotionEvent.ACTION_UP, 200, 220);
        // 300 frames, about 4.8 s, are taken as enough for the fling spring to settle.
        frames(300);
        int width = MyAccessibilityService.screenSize.x, headWidth = service.getResources().getDimensionPixelSize(R.dimen.chatHead);
        // Released at x 200 on a 320-wide screen, the head is nearer the right, so it ends at
        // width minus head width, within 1 px.
        assertEquals(width - headWidth, headParams().x, 1);
        assertTrue(headParams().y >= 0 && headParams().y <= MyAccessibilityService.screenSize.y - headWidth);
        int restX = headParams().x, restY = headParams().y;
        // A text event leaves a head that is already showing where it was flung.
        type("com.example.notes", "android.widget.EditText", "Hi");
        assertEquals(restX, headParams().x);
        assertEquals(restY, headParams().y);
    }

    @Test
    public void headDroppedOnTheTrashRebuildsBothWindows() {
        View oldHead = head();
        View bin = windows.getViews().get(0).findViewById(R.id.ctrash);
        View parentTrash = windows.getViews().get(0).findViewById(R.id.parentTrash);
        // The drag ends over the trash; after 30 frames the bin is scaled to 1.1 and the head sits
        // at the trash parent's current position.
        drag(20, 30, 160, 394);
        frames(30);
        assertEquals(1.1, bin.getScaleX(), 0.01);
        assertEquals(parentTrash.getLeft() + parentTrash.getTranslationX(), headParams().x, 1);
        assertEquals(parentTrash.getTop() + parentTrash.getTranslationY(), headParams().y, 1);
        // Releasing over the trash removes and re-adds both windows, so the head is a new view
        // object.
        touch(MotionEvent.ACTION_UP, 160, 394);
        frames(300);
        assertEquals(2, windows.getViews().size());
        assertNotSame(oldHead, head());
    }

    @Test
    public void rotationReloadsTheFontsAndScalesTheIdlePosition() {
        type("com.example.notes", "android.widget.EditText", "Hi");
        int idleX = headParams().x, idleY = headParams().y;
        // Clearing the repository shows that onConfigurationChanged loads the fonts again.
        FontsRepository.getInstance().setAllFonts(null);
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        assertEquals(4, FontsRepository.getInstance().getAllFonts().getFonts().size());
        type("com.example.notes", "android.widget.EditText", "Hi");
        assertEquals(470, MyAccessibilityService.screenSize.x);
        // Idle x scales by 470/320 and idle y by 320/470, since the old width becomes the new
        // height; an idle x of 100 becomes 146 in integer math.
        assertEquals(idleX * 470 / 320, headParams().x);
        assertEquals(idleY * 320 / 470, headParams().y);
    }
}
