/*
 * A CoordinatorLayout root that takes the left, top and right system window insets for itself,
 * records them in an array readable through getInsets, and lets the superclass apply only the
 * bottom inset, zeroing its own bottom margin when that inset is positive. It also turns input
 * into calls on an optional ButtonListener: back and home key releases in dispatchKeyEvent, and
 * screen-off broadcasts from a receiver that lives from attach to detach. Each callback checks the
 * listener for null, so it can be set or cleared at any time.
 */
package custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowInsets;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Root view with optimized paddings
 */
public final class FloatedView extends CoordinatorLayout {

    /**
     * Slots 0 to 2 hold left, top and right; slot 3 is never written, so it stays 0.
     */
    private int[] mInsets;

    @Nullable
    private ButtonListener mListener;

    public FloatedView(Context context) {
        super(context);
        // Each constructor allocates the array so the inset callbacks can write to it without a
        // null check.
        mInsets = new int[4];
    }

    public FloatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInsets = new int[4];
    }

    public FloatedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInsets = new int[4];
    }

    private void init() {
        // One receiver is registered twice, once per action, so it gets both screen-on and
        // screen-off. It is registered while the view is attached to a window.
        getContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        getContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init runs on every attach, so a view that is detached and attached again registers
        // afresh.
        init();
    }

    @Override
    public void onDetachedFromWindow() {
        // One unregister call removes the receiver for every filter it was registered with in
        // init.
        getContext().unregisterReceiver(screenReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Left, top and right system window insets taken away from this view's paddings
     */
    public final int[] getInsets() {
        return mInsets;
    }

    public void setBackButtonListener(@Nullable ButtonListener listener) {
        mListener = listener;
    }

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //When Event is published, onReceive method is called
            Log.i("[BroadcastReceiver]", "MyReceiver");

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.e("[BroadcastReceiver]", "Screen ON");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen-off is reported as a home press, so the listener cannot tell it apart
                // from a home key release.
                Log.e("[BroadcastReceiver]", "Screen OFF");
                if (mListener != null) {
                    mListener.onHomeButtonPressed();
                }
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.e(" key clicked "," dwd "+event.getAction());
        // Only ACTION_UP is consumed; for example, a back press with a listener set sends
        // ACTION_DOWN on to super, then ACTION_UP calls onBackButtonPressed and returns true.
        // Without a listener, every key goes to super.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                mListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mListener.onBackButtonPressed();
                return true;
            }
        } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_HOME &&
                mListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mListener.onHomeButtonPressed();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected final boolean fitSystemWindows(Rect rect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mInsets[0] = rect.left;
            mInsets[1] = rect.top;
            mInsets[2] = rect.right;

            // The rect is changed in place, so super sees only the bottom inset and pads just the
            // bottom.
            rect.left = 0;
            rect.top = 0;
            rect.right = 0;

            if (rect.bottom > 0) {
                // The cast requires the parent to supply CoordinatorLayout.LayoutParams.
                LayoutParams layoutParams = (LayoutParams) getLayoutParams();
                layoutParams.bottomMargin = 0;
                setLayoutParams(layoutParams);
            }
        }
        return super.fitSystemWindows(rect);
    }

    @Override
    public final WindowInsets onApplyWindowInsets(final WindowInsets insets) {
        // Left, top and right insets are stripped so super receives only the bottom inset, and
        // stored after super, whose fallback call of fitSystemWindows stores the stripped zeros.
        // Below this API level the insets come back unchanged and super is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (insets.getSystemWindowInsetBottom() > 0) {
                LayoutParams layoutParams = (LayoutParams) getLayoutParams();
                layoutParams.bottomMargin = 0;
                setLayoutParams(layoutParams);
            }
            WindowInsets passed = super.onApplyWindowInsets(
                    insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom()));
            // These are read from the original insets, not the replaced ones; with left 0, top 63,
            // right 0 and bottom 126, super gets (0, 0, 0, 126) and slots 0 to 2 become 0, 63, 0.
            mInsets[0] = insets.getSystemWindowInsetLeft();
            mInsets[1] = insets.getSystemWindowInsetTop();
            mInsets[2] = insets.getSystemWindowInsetRight();
            return passed;
        }
        return insets;
    }

    /**
     * Both callbacks arrive on the main thread, where key dispatch and broadcasts registered
     * without a handler run.
     */
    public interface ButtonListener {
        void onBackButtonPressed();

        void onHomeButtonPressed();
    }
}
