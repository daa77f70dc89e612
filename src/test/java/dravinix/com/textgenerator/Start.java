/*
 * Drives the service end to end with no assertions, for a person to read the printed output. It
 * stores an optional pin in shared preferences and sends a fake text-change event. The event's
 * source node writes back into a real EditText. It then taps the head window once and prints the
 * field again.
 */
package dravinix.com.textgenerator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import dravinix.com.textgenerator.service.MyAccessibilityService;

/**
 * Starts the service in Robolectric as Android would, types -Dtext into an EditText of another
 * app, taps the head once and prints the field before and after. -Dfont is stored as the pinned
 * font first, as the app's font screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String font = System.getProperty("font");
        // Without -Dfont nothing is pinned, and the service then formats with one of its loaded
        // fonts.
        if (font != null) {
            // commit writes synchronously, so the pin is stored before the service starts.
            RuntimeEnvironment.getApplication().getSharedPreferences("pin", Context.MODE_PRIVATE)
                    .edit().putString("pin", font).commit();
        }
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);

        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setText(System.getProperty("text", "Hello World"));
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(field.getText());
        // Sends actions performed on the node, such as set-text, to the EditText, so the field
        // shows what the service wrote.
        shadowOf(node).setOnPerformActionListener(field::performAccessibilityAction);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        // The class name must be EditText for the tap to rewrite the text; a TextView source is
        // left alone.
        event.setPackageName("com.example.notes");
        event.setClassName(EditText.class.getName());
        shadowOf(event).setSourceNode(node);
        System.out.println("before: " + field.getText());
        service.onAccessibilityEvent(event);

        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Index 1 is the head window; index 0 holds the trash overlay.
        View head = ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews().get(1);
        // Down and up at the same point, 50 ms apart, make a tap rather than a drag.
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 20, 0));
        System.out.println("after:  " + field.getText());
    }
}
