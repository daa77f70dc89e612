/*
 * Runs an accessibility service that shows a draggable floating head over other apps and, when the
 * head is tapped, rewrites the text of the most recently reported EditText node in a decorative
 * font. onAccessibilityEvent() remembers each event's source node, shows the head on text changes
 * and restarts a timer that hides it after a delay read from preferences. Touches on the head
 * drive two rebound springs whose updates move its window; the service also listens to those
 * springs to keep the head on screen, record its resting spot and detect a drop onto a trash
 * overlay. A second spring system moves and scales that trash so it leans toward the finger.
 * init() must run before show(), the touch handler or the spring callbacks, because they use the
 * views, layout params and springs it creates.
 */
package dravinix.com.textgenerator.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dravinix.com.textgenerator.R;
import dravinix.com.textgenerator.util.AllFonts;
import dravinix.com.textgenerator.util.BeautyTextFormatter;
import dravinix.com.textgenerator.util.FontsRepository;
import dravinix.com.textgenerator.util.SpringConfigsHolder;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

import custom.FloatedView;
import custom.RoundedImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccessibilityService extends AccessibilityService implements SpringListener {
    /**
     * Display size in pixels, filled by calculateSize() and read through getMaxWidth() and
     * getMaxHeight(); being static, it is shared by every instance of the class.
     */
    public static final Point screenSize = new Point();
    /**
     * Fractions of the screen width and height across which pointTo() lets the trash drift; 0.10
     * of a 1080 px width gives an offset range of -54 to +54 px.
     */
    private static final float PERC_PARENT_WIDTH = 0.10f;
    private static final float PERC_PARENT_HEIGHT = 0.05f;
    /**
     * Speed limits in pixels, assigned in init() from dp values: below
     * MIN_VELOCITY_TO_POSITION_BACK the edge clamping in onSpringUpdate() runs, and below
     * MAX_VELOCITY_FOR_IDLING the head's position is saved as its idle spot.
     */
    private static int MAX_VELOCITY_FOR_IDLING;
    private static int MIN_VELOCITY_TO_POSITION_BACK;
    private static double MAX_DISTANCE_FROM_ORIGINAL;
    private static double MAX_DISTANCE_FROM_ORIGINAL2;
    /**
     * Horizontal release speed, taken from a dimension resource, below which handleTouchUp()
     * treats the release as no fling and chooses the nearer side itself.
     */
    private int MIN_VELOCITY_TO_FLING;
    /**
     * params is the full-screen, untouchable trash layer; params2 is the head window, rebuilt by
     * show(), hide() and init() and then moved field by field by the position springs.
     */
    private WindowManager.LayoutParams params, params2, params3, params4;
    private LayoutInflater li;
    private WindowManager windowManager;
    private FloatedView floatedView;
    private View floatedMenu, statisticsView;
    private RoundedImageView profile;
    private TextView viewerCountTextView, commentCountTextView, likeCountTextView;
    private FrameLayout parentTrash, trashParent;
    private ImageView recycleBin;
    /**
     * Window position of the head in pixels from the top-left corner; show() and hide() both place
     * the head here, onSpringUpdate() overwrites it with the spot where the head came to rest, and
     * setInitialPosition() rescales it to the screen.
     */
    private int idleStateX = 5, idleStateY = 10;
    private int CLOSE_ATTRACTION_THRESHOLD;
    private int HeadWidth;
    private int touchSlop;
    /**
     * captured is shared by the touch listener and the spring callbacks; while true the head is
     * steered to the trash centre instead of following the finger or the screen edges.
     */
    private boolean disappeared, captured, isDragging;
    private int mParentWidth, mParentHeight;
    private SpringSystem springSystem;
    private SpringListener xPositionListener, yPositionListener;
    /**
     * xPositionSpring and yPositionSpring move the head window, while xSpring, ySpring and
     * scaleSpring move and scale the trash; the two action springs are pointed at the position
     * springs by the first touch.
     */
    private Spring xPositionSpring, yPositionSpring, scaleSpring, xSpring, ySpring, actionHorizontalSpring, actionVerticalSpring;
    private VelocityTracker velocityTracker;
    /**
     * Raw touch point and head spring values captured at ACTION_DOWN, so each move places the head
     * at its starting spot plus the finger's offset.
     */
    private float downX = -1, downY = -1, downTranslationX, downTranslationY;
    private DisplayMetrics metrics;
    private AccessibilityNodeInfo source;
    private Handler handler = new Handler();
    private CharSequence eventClassName = "";
    /**
     * Posted by onAccessibilityEvent() and removed again by every later event, so hide() runs only
     * after no event has arrived for the whole delay.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.e("called called xxx", "nnnnnnnnnnnnnnnxxx ");
        Log.e("called called xxx", "nnnnnnnnnnnnnnnxxx ");
        // Preferences are read afresh on each event, so a change to the excluded list or the delay
        // applies from the next event on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Comma-separated package names; each entry must match an event's package name exactly to
        // exclude it.
        String list = prefs.getString("pckages", "");
        String[] values = (list.split(","));
        // The delay is in milliseconds and must parse with Integer.parseInt() at the end of this
        // method; with the default of 5000 the head hides five seconds after the last event.
        String hideDelay = prefs.getString(getString(R.string.preference_visibility_key), "5000");
        // Events from excluded packages are ignored
        if (Arrays.asList(values).contains(event.getPackageName())) return;
        int mEventType = event.getEventType();
        // Kept for setFormattedText(). A later tap acts on the node of the most recent event from a
        // package that is not excluded.
        source = event.getSource();
        eventClassName = event.getClassName();
        Log.e("called called ", "nnnnnnnnnnnnnnn " + hideDelay);

        // Only text changes bring the head up; any other event from a package that is not excluded
        // only replaces the remembered node and restarts the hide timer.
        if (mEventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            Log.e("called called ", "nnnnnnnnnnnnnnn TYPE_VIEW_TEXT_CHANGED " + hideDelay);
            show();
        }
        // Hide the floating menu after the configured delay
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, Integer.parseInt(hideDelay));
    }

    /**
     * Makes the head visible and touchable at the idle spot, building the whole overlay first when
     * no head view exists.
     */
    private void show() {
        Log.e("called called ", "floatedMenu floatedMenu " + floatedMenu);
        if (floatedMenu == null) {
            init();
        }

        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE. Unlike hide(), these flags leave out FLAG_NOT_TOUCHABLE, so the head accepts
        // touches again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        } else {
            params2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        }
        params2.gravity = Gravity.TOP | Gravity.LEFT;
        // Placing the window at the idle spot brings the head back where it last came to rest.
        params2.x = idleStateX;
        params2.y = idleStateY;
        if (floatedMenu != null) {
            Log.e("called called ", "floatedMenu != null floatedMenu != null " + floatedMenu);
            floatedMenu.setVisibility(View.VISIBLE);
            // updateViewLayout() needs the view to be attached to this window manager, which
            // init() ensures by adding it there.
            windowManager.updateViewLayout(floatedMenu, params2);
        }
    }

    /**
     * Hides the head but keeps its window attached, so show() can later update it instead of
     * adding it again.
     */
    private void hide() {
        Log.e("shit called ", "sjiiiiiiiiiiit called ");
        // FLAG_NOT_TOUCHABLE lets touches pass through to the app underneath while the head is
        // gone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        } else {
            params2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }
        params2.gravity = Gravity.TOP | Gravity.LEFT;
        params2.x = idleStateX;
        params2.y = idleStateY;
        if (floatedMenu != null) {
            floatedMenu.setVisibility(View.GONE);
            windowManager.updateViewLayout(floatedMenu, params2);
        }
    }

    /**
     * Reformats the remembered node's text with the pinned font, or with a randomly chosen one
     * when none is pinned, and writes it back into the field.
     */
    private void setFormattedText() {
        List<BeautyTextFormatter> fonts = FontsRepository.getInstance().getAllFonts().getFonts();
        // (int) (Math.random() * 10) yields 0 to 9, which the modulo brings into the list's range;
        // with three fonts a draw of 7 picks index 1. With more than ten fonts only the first ten
        // can be chosen, and the list must hold at least one font.
        String selectedFontName =
                fonts.get((int) (Math.random() * 10) % fonts.size()).getFontName();
        SharedPreferences pinPrefs = getSharedPreferences("pin", MODE_PRIVATE);
        // A font name stored under "pin" overrides the random pick, which is only the fallback
        // when nothing is pinned.
        String pinText = pinPrefs.getString("pin", selectedFontName);
        BeautyTextFormatter f = FontsRepository.getInstance().getAllFonts().getFontByName(pinText);
        // A name that the repository does not know yields null and leaves the field untouched.
        if (f != null) {
            // The text is only rewritten when the most recent event came from a view whose class
            // name is exactly android.widget.EditText and the node has text.
            if (eventClassName.equals("android.widget.EditText") && source != null && source.getText() != null) {
                // The node's whole current text is formatted and then replaces the field's entire
                // content through ACTION_SET_TEXT.
                String formattedText = f.formatText(source.getText().toString());
                Log.e("selectedFontName ", "selectedFontName " + source.getText() + " dwd " + formattedText);
                Bundle bundle = new Bundle();
                bundle.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                        formattedText);
                source.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, bundle);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.e("sevice connected ", "sevice connected sevice connected");

    }

    /**
     * Loads the fonts, inflates both views, derives thresholds from resources, adds the trash
     * layer and the head as windows and creates the springs. Each call inflates new views and adds
     * new windows, so earlier ones must be removed first, as the capture branch of
     * onSpringUpdate() does.
     */
    private void init() {
        // The font repository is filled first so that setFormattedText() can resolve font names.
        setup(loadJSONFromAsset());


        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        metrics = getResources().getDisplayMetrics();
        Context c = new ContextThemeWrapper(this, R.style.AppTheme);

        // Minimum finger travel in pixels before a move counts as a drag.
        touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        li = LayoutInflater.from(c);
        // floatedView is the full-screen layer that holds the trash; floatedMenu is the head the
        // user drags and taps.
        floatedView = (FloatedView) li.inflate(R.layout.layout_floating_controls, null);
        floatedMenu = li.inflate(R.layout.popup2, null);
        profile = floatedMenu.findViewById(R.id.profile);

        // Resetting to the field defaults makes a rebuilt overlay start from the top-left spot
        // again before setInitialPosition() rescales it.
        idleStateX = 5;
        idleStateY = 10;
        CLOSE_ATTRACTION_THRESHOLD = (int) getResources().getDimension(R.dimen.CLOSE_ATTRACTION_THRESHOLD);

        MIN_VELOCITY_TO_FLING = (int) getResources().getDimension(R.dimen.M_POS);
        // With a display density of 2.0, 50 dp becomes 100 px here and 1 dp becomes 2 px below.
        MIN_VELOCITY_TO_POSITION_BACK = dpToPx(metrics, 50);
        MAX_DISTANCE_FROM_ORIGINAL = dpToPx(getApplicationContext(), 10);
        MAX_DISTANCE_FROM_ORIGINAL2 = dpToPx(getApplicationContext(), 5);
        MAX_VELOCITY_FOR_IDLING = dpToPx(metrics, 1);
        HeadWidth = (int) getResources().getDimension(R.dimen.chatHead);
        // Trash geometry uses these display metrics, while edge clamping uses screenSize from
        // calculateSize().
        mParentWidth = metrics.widthPixels;
        mParentHeight = metrics.heightPixels;
        trashParent = floatedView.findViewById(R.id.trashParent);
        recycleBin = floatedView.findViewById(R.id.ctrash);
        parentTrash = floatedView.findViewById(R.id.parentTrash);
        // Must come after windowManager is set, since calculateSize() reads the display through
        // it, and before params2 copies idleStateX and idleStateY.
        setInitialPosition();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        } else {
            params2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        }
        params2.gravity = Gravity.TOP | Gravity.LEFT;
        params2.x = idleStateX;
        params2.y = idleStateY;
        // The trash layer spans the whole screen with FLAG_NOT_TOUCHABLE, so it can draw the trash
        // anywhere without blocking touches to the apps below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams
                    .MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams
                    .MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager
                .LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        windowManager.addView(floatedView, params);
        windowManager.addView(floatedMenu, params2);
        // Runs last because it attaches the touch listener to the floatedMenu inflated above.
        initSpring();
    }

    private void calculateSize() {
        // Fills the shared static screenSize with the current display size in pixels.
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    /**
     * Parses the "result" array into AllFonts and installs it in the shared FontsRepository; on a
     * JSONException the error is only logged and the repository keeps what it held before.
     */
    private void setup(String jStr) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(jStr);
            AllFonts allFonts = new AllFonts(jObject.getJSONArray("result"));
            FontsRepository.getInstance().setAllFonts(allFonts);
        } catch (JSONException e) {
            Log.e("MainAct", "setup: exception " + e);
        }
    }

    /**
     * Reads the fonts asset as UTF-8 in a single read sized by available(), returning null when
     * opening or reading throws an IOException.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {

            InputStream is = getApplicationContext().getAssets().open("translate/fonts.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a rotation or other configuration change, fonts are reloaded and the idle spot is
        // rescaled to the new screen size; the windows and thresholds from init() are kept.
        super.onConfigurationChanged(newConfig);
        setup(loadJSONFromAsset());
        setInitialPosition();
    }


    public void setIdleStateX(int idleStateX) {

        this.idleStateX = idleStateX;
    }

    public void setIdleStateY(int idleStateY) {

        this.idleStateY = idleStateY;
    }

    /**
     * Scales the idle spot by the screen's aspect ratio with integer division: on a 1080 x 1920
     * screen, x = 5 * 1080 / 1920 = 2 and y = 10 * 1920 / 1080 = 17. Each call scales the current
     * values again, so repeated calls compound.
     */
    private void setInitialPosition() {
        calculateSize();
        int x = (idleStateX * getMaxWidth()) / getMaxHeight();
        int y = (idleStateY * getMaxHeight()) / getMaxWidth();
        setIdleStateX(x);
        setIdleStateY(y);
    }

    private void initSpring() {
        // This system drives the head's position springs; the trash springs below run on a
        // separate system.
        springSystem = SpringSystem.create();
        xPositionListener = new SimpleSpringListener() {
            @Override
            public void onSpringAtRest(Spring spring) {
                super.onSpringAtRest(spring);
                if (!(spring.getCurrentValue() > getMaxWidth() / 2)) {
                    int xx = getMaxWidth() / 2;
                }
            }

            @Override
            public void onSpringUpdate(Spring spring) {
                // Each step of the horizontal spring moves the head window's x to the spring's
                // current value.
                super.onSpringUpdate(spring);
                params2.x = (int) spring.getCurrentValue();
                windowManager.updateViewLayout(floatedMenu, params2);
            }
        };
        xPositionSpring = springSystem.createSpring();
        xPositionSpring.addListener(xPositionListener);
        // The service itself also listens, so its onSpringUpdate() can clamp the head to the
        // screen and check for the trash after each step.
        xPositionSpring.addListener(this);

        yPositionListener = new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                params2.y = (int) spring.getCurrentValue();
                windowManager.updateViewLayout(floatedMenu, params2);
            }
        };
        yPositionSpring = springSystem.createSpring();
        yPositionSpring.addListener(yPositionListener);
        yPositionSpring.addListener(this);

        SpringSystem system = SpringSystem.create();
        xSpring = system.createSpring();
        xSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                // Trash translations are offsets from the trash's laid-out position, the values
                // that pointTo() and disappear() aim for.
                parentTrash.setTranslationX((float) spring.getCurrentValue());
            }
        });

        ySpring = system.createSpring();
        ySpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                parentTrash.setTranslationY((float) spring.getCurrentValue());
            }
        });

        scaleSpring = system.createSpring();
        scaleSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // The bin scale heads for 0.8 in appear() and onRelease(), 1.1 in onCapture() and
                // 0.1 in disappear().
                double scale = spring.getCurrentValue();
                recycleBin.setScaleX((float) scale);
                recycleBin.setScaleY((float) scale);
            }
        });
        // Turns touches on the head into spring moves: a drag makes the head follow the finger, a
        // drop near the trash captures it, and a release without a drag applies a font through
        // handleTouchUp().
        floatedMenu.setOnTouchListener(new View.OnTouchListener() {
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                // onSpringUpdate(Spring) and onSpringAtRest() do nothing until these two fields
                // are set here by the first touch.
                actionHorizontalSpring = xPositionSpring;
                actionVerticalSpring = yPositionSpring;
                if (xPositionSpring == null || yPositionSpring == null) return false;
                final Spring horizontalSpring = xPositionSpring;
                final Spring verticalSpring = yPositionSpring;
                float x = motion.getRawX();
                float y = motion.getRawY();

                // Offsets from the most recent ACTION_DOWN point; only ACTION_MOVE uses them.
                float dx = x - downX;
                float dy = y - downY;

                switch (motion.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        captured = false;
                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain();

                        } else {
                            velocityTracker.clear();
                        }

                        horizontalSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
                        verticalSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
                        captured = false;
                        downX = x;
                        downY = y;
                        downTranslationX = (float) horizontalSpring.getCurrentValue();
                        downTranslationY = (float) verticalSpring.getCurrentValue();
                        // Stopping both springs halts any fling or snap in progress, so the head
                        // stays put under the finger.
                        horizontalSpring.setAtRest();
                        verticalSpring.setAtRest();
                        velocityTracker.addMovement(motion);
                        initialTouchX = params2.x - motion.getRawX();
                        initialTouchY = params2.y - motion.getRawY();
                        // Returning true for ACTION_DOWN lets the view receive the rest of the
                        // gesture.
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Read before isDragging is reset, so handleTouchUp() can tell a tap from
                        // a drag.
                        boolean wasDragging = isDragging;
                        // The DRAGGING config set on release is what onSpringUpdate() later checks
                        // before treating a stop near the trash as a capture.
                        horizontalSpring.setSpringConfig(SpringConfigsHolder.DRAGGING);
                        verticalSpring.setSpringConfig(SpringConfigsHolder.DRAGGING);

                        isDragging = false;
                        int xVel = (int) velocityTracker.getXVelocity();
                        int yVel = (int) velocityTracker.getYVelocity();
                        // The tracker is recycled and cleared, so the next ACTION_DOWN obtains a
                        // fresh one.
                        velocityTracker.recycle();
                        velocityTracker = null;
                        if (xPositionSpring != null && yPositionSpring != null) {
                            handleTouchUp(xVel, yVel, horizontalSpring, verticalSpring, wasDragging);
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Once the finger is further than touchSlop from the down point, the
                        // gesture stays a drag until ACTION_UP and the trash is shown.
                        if (Math.hypot(dx, dy) > touchSlop) {
                            isDragging = true;
                            appear();
                        }
                        velocityTracker.addMovement(motion);
                        if (isDragging) {
                            // Nudges the trash toward the finger.
                            pointTo(x, y);


                            // Close to the trash: snap the head onto it
                            if (getDistanceCloseButtonFromHead(x, y) < CLOSE_ATTRACTION_THRESHOLD) {
                                // The head is now captured. The springs then head for the
                                // trash centre instead of following the finger.
                                captured = true;
                                horizontalSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
                                verticalSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
                                // Targets the spot that centres the head over the trash's final
                                // position.
                                final int[] coord = getChatHeadCoordsForCloseButton(view);
                                horizontalSpring.setEndValue(coord[0]);
                                verticalSpring.setEndValue(coord[1]);
                                onCapture();
                            } else {
                                captured = false;


                                horizontalSpring.setSpringConfig(SpringConfigsHolder.DRAGGING);

                                verticalSpring.setSpringConfig(SpringConfigsHolder.DRAGGING);

                                // The head follows the finger from where it started: a down at raw
                                // (300, 800) with the head at (5, 17), then a move to (400, 900),
                                // puts the springs at 105 and 117.
                                horizontalSpring.setCurrentValue(downTranslationX + dx);

                                verticalSpring.setCurrentValue(downTranslationY + dy);
                                // Velocity in pixels per second; ACTION_UP reads the value
                                // computed here.
                                velocityTracker.computeCurrentVelocity(1000);
                                // Shrinks the bin back to 0.8 once the finger leaves the
                                // attraction range.
                                onRelease();


                            }
                        }
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture is consumed without moving the head.
                        return true;
                }
                return false;
            }
        });
    }


    /**
     * Gives the head its release velocity and, when the gesture was a tap rather than a drag,
     * applies a font to the remembered field. When not captured, a weak release is pointed at the
     * nearer side and its speed is raised to at least a friction-scaled distance to that edge.
     */
    public boolean handleTouchUp(int xVel, int yVel, Spring horizontalSpring, Spring verticalSpring, boolean wasDragging) {
        if (!captured) {
            int screenWidth = getMaxWidth();
            // A release slower than MIN_VELOCITY_TO_FLING counts as no horizontal fling. The head is sent toward
            // the nearer side, left when x is less than screenWidth - x, that is, when it is in
            // the left half.
            if (Math.abs(xVel) < MIN_VELOCITY_TO_FLING) {
                if (horizontalSpring.getCurrentValue() < screenWidth
                        - horizontalSpring.getCurrentValue()) {
                    xVel = -1;
                } else {
                    xVel = 1;

                }
            }

            if (xVel < 0) {
                // For a leftward throw the speed is raised to at least the distance to x = 0 times
                // the DRAGGING friction; at x = 200 the velocity ends up at -200 times that
                // friction or stronger.
                int flingXVel = (int) (-(horizontalSpring.getCurrentValue()) * SpringConfigsHolder.DRAGGING.friction);
                if (xVel > flingXVel) {
                    xVel = flingXVel;
                }
            } else if (xVel > 0) {
                // For a rightward throw the distance is measured to the spot where the head's
                // right side meets the screen edge, screenWidth minus the head width.
                int flingXVel = (int) ((screenWidth - horizontalSpring.getCurrentValue() - HeadWidth) * SpringConfigsHolder.DRAGGING.friction);
                if (flingXVel > xVel) {
                    xVel = flingXVel;
                }
            }
        }

        // Values from -1 to 1 become -1 or 1, with 0 turning into 1, and a zero vertical speed
        // becomes 1, so neither spring is left with zero velocity.
        if (Math.abs(xVel) <= 1) {
            if (xVel < 0) {
                xVel = -1;
            } else {
                xVel = 1;
            }
        }

        if (yVel == 0) {
            yVel = 1;
        }
        horizontalSpring.setVelocity(xVel);
        verticalSpring.setVelocity(yVel);

        // A tap without dragging applies the font to the focused text field
        if (!wasDragging) {
            setFormattedText();
        }

        return true;
    }

    /**
     * Both getters return what calculateSize() last stored, zero before its first call.
     */
    private int getMaxHeight() {
        return screenSize.y;
    }

    private int getMaxWidth() {
        return screenSize.x;
    }

    /**
     * Shows the trash layer and grows the bin toward 0.8, giving the trash springs the
     * NOT_DRAGGING config.
     */
    public void appear() {
        ySpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);

        xSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
        scaleSpring.setEndValue(.8f);
        disappeared = false;
        floatedView.setVisibility(View.VISIBLE);
        trashParent.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the trash below the screen and shrinks the bin, then hides the trash layer; with
     * saveState false the trash jumps there at once instead of animating.
     */
    public void disappear(boolean close, boolean saveState) {
        // Translating by mParentHeight minus the trash's top moves its top edge to the bottom of
        // the screen.
        ySpring.setEndValue(mParentHeight - parentTrash.getTop());
        ySpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
        xSpring.setEndValue(0);
        scaleSpring.setEndValue(.1f);
        if (!saveState) {
            ySpring.setCurrentValue(mParentHeight - parentTrash.getTop(), true);
            xSpring.setCurrentValue(0, true);
        }
        disappeared = true;
        if (trashParent != null) {
            trashParent.setVisibility(View.GONE);
        }
        if (floatedView != null)
            floatedView.setVisibility(View.GONE);
    }

    /**
     * Maps value linearly from 0..dim onto a range of percent * dim centred on zero: with dim 1080
     * and percent 0.10, 0 maps to -54, 540 to 0 and 1080 to 54.
     */
    private double getTranslationFromSpring(double value, float percent, int dim) {
        float correspondingDimension = percent * dim;
        return SpringUtil.mapValueFromRangeToRange(value, 0, dim, -(correspondingDimension / 2), correspondingDimension / 2);
    }

    /**
     * Distance from a point to the trash centre, counting the trash's vertical translation; the
     * touch listener passes the raw finger point and onSpringUpdate() passes the head centre.
     */
    double getDistanceCloseButtonFromHead(float x, float y) {
        int left = parentTrash.getLeft();
        int top = parentTrash.getTop();
        return Math.hypot(
                x - left - parentTrash.getMeasuredWidth() / 2,
                y - top - parentTrash.getTranslationY() - parentTrash.getMeasuredHeight() / 2);
    }

    /**
     * Drifts the trash toward the finger: on a 1920 px tall screen the vertical offset ranges from
     * -48 px at the top to +48 px at the bottom.
     */
    public void pointTo(float x, float y) {

        double rotationX = getTranslationFromSpring(x, PERC_PARENT_WIDTH, mParentWidth);
        double rotationY = getTranslationFromSpring(y, PERC_PARENT_HEIGHT, mParentHeight);

        xSpring.setEndValue(rotationX);
        ySpring.setEndValue(rotationY);
    }

    /**
     * Reads the current display metrics through the window service before converting.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return dpToPx(displayMetrics, dp);
    }

    public static int dpToPx(DisplayMetrics displayMetrics, int dp) {
        // Converts dp to pixels and never returns less than 1: a dp of 0 gives 1, and 50 dp at
        // density 2.0 gives 100.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return (int)(px < 1 ? 1 : px);
    }

    public void onRelease() {
        scaleSpring.setEndValue(.8d);

    }

    /**
     * Top-left position that centres the given view on the trash's final position: trash left 490,
     * end offset 0, trash width 100 and view width 60 give x = 490 + 0 + 50 - 30 = 510.
     */
    public int [] getChatHeadCoordsForCloseButton(View view) {
        int x =
                parentTrash.getLeft() + getEndValueX() + parentTrash.getMeasuredWidth() / 2 - view.getMeasuredWidth() / 2;
        int y =
                parentTrash.getTop() + getEndValueY() + parentTrash.getMeasuredHeight() / 2 - view.getMeasuredHeight() / 2;
        return   new int[] {x, y};
    }

    /**
     * The trash springs' targets rather than their current values, so the head aims where the
     * trash is heading.
     */
    public int getEndValueX() {
        return (int) xSpring.getEndValue();
    }

    public int getEndValueY() {
        return (int) ySpring.getEndValue();
    }


    public void onCapture() {
        scaleSpring.setEndValue(1.1d);
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onSpringUpdate(Spring spring) {
        if (actionHorizontalSpring != null && actionVerticalSpring != null) {
            if (spring != actionHorizontalSpring && spring != actionVerticalSpring) {
                return;
            }


            int velocity = (int) Math.hypot(
                    actionHorizontalSpring.getVelocity(), 
                    actionVerticalSpring.getVelocity());


            onSpringUpdate(
                    floatedMenu,
                    isDragging,
                    getMaxWidth(),
                    getMaxHeight(),
                    spring,
                    actionHorizontalSpring,
                    actionVerticalSpring,
                    velocity
            );
        }
    }

    /**
     * Once the finger is lifted, this records the idle spot when the head nearly stops, bounces it
     * back off the screen edges and runs the trash capture. A capture that has come to rest
     * removes and rebuilds the whole overlay.
     */
    public void onSpringUpdate(
            View view,
            boolean isDragging,
            int screenWidth,
            int screenHeight,
            Spring activeSpring,
            Spring horizontalSpring,
            Spring verticalSpring,
            int velocity) {
        if (!isDragging) {
            if (Math.abs(velocity) < MIN_VELOCITY_TO_POSITION_BACK) {
                if (Math.abs(velocity) < MAX_VELOCITY_FOR_IDLING) {
                    if (!captured) {
                        // Saving the resting spot lets show() and hide() put the head back where
                        // it stopped.
                        setIdleStateX((int) horizontalSpring.getCurrentValue());
                        setIdleStateY((int) verticalSpring.getCurrentValue());
                    }
                }

                if (activeSpring == horizontalSpring) {
                    // Horizontal Spring: keep the head inside the screen width
                    double xPos = horizontalSpring.getCurrentValue();
                    // Past the right edge while still moving right, the head is sent back so it
                    // sits flush: with a width of 1080 and a head width of 150 the target is 930.
                    if (xPos + HeadWidth > screenWidth && horizontalSpring.getVelocity() > 0) {
                        xPos = screenWidth - HeadWidth;
                        horizontalSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
                        horizontalSpring.setEndValue(xPos);
                    } else if (xPos < 0 && horizontalSpring.getVelocity() < 0) {
                        xPos = 0;
                        horizontalSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
                        horizontalSpring.setEndValue(xPos);
                    }
                } else if (activeSpring == verticalSpring) {
                    // Vertical Spring
                    double yPos = verticalSpring.getCurrentValue();

                    // The head width also serves as its height for the bottom edge.
                    if (yPos + HeadWidth > screenHeight && verticalSpring.getVelocity() > 0) {
                        verticalSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
                        verticalSpring.setEndValue(screenHeight - HeadWidth);
                    } else if (yPos < 0 && verticalSpring.getVelocity() < 0) {
                        verticalSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
                        verticalSpring.setEndValue(0);
                    }

                }
            }


            if (!isDragging) {
                int[] coord = getChatHeadCoordsForCloseButton(view);

                // Measures from the head's centre, half a head width from its top-left corner.
                double distance = getDistanceCloseButtonFromHead((float) horizontalSpring.getCurrentValue() + HeadWidth / 2, (float) verticalSpring.getCurrentValue() + HeadWidth / 2);
                if (distance < CLOSE_ATTRACTION_THRESHOLD) {
                    // Both springs carry DRAGGING only from ACTION_UP until an edge bounce or
                    // capture changes the config, so this catches a head dropped or flung into
                    // range.
                    if (horizontalSpring.getSpringConfig() == SpringConfigsHolder.DRAGGING &&
                            verticalSpring.getSpringConfig() == SpringConfigsHolder.DRAGGING) {
                        horizontalSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
                        verticalSpring.setSpringConfig(SpringConfigsHolder.NOT_DRAGGING);
                        captured = true;
                    }
                }

                // The CAPTURING config marks the snap as started, so it is set up once instead of
                // being restarted on every update.
                if (horizontalSpring.getSpringConfig() != SpringConfigsHolder.CAPTURING) {
                    if (captured) {
                        horizontalSpring.setAtRest();
                        verticalSpring.setAtRest();
                        horizontalSpring.setSpringConfig(SpringConfigsHolder.CAPTURING);
                        verticalSpring.setSpringConfig(SpringConfigsHolder.CAPTURING);

                        horizontalSpring.setEndValue(coord[0]);
                        verticalSpring.setEndValue(coord[1]);

                    }
                }

                // Captured by the trash: rebuild the overlay from scratch
                if (verticalSpring.isAtRest() && captured) {
                    disappear(false, true);
                    // Detaching the listeners keeps the old springs from calling
                    // updateViewLayout() on the removed floatedMenu, which would throw because
                    // that view is no longer attached.
                    xPositionSpring.removeAllListeners();
                    yPositionSpring.removeAllListeners();
                    scaleSpring.removeAllListeners();
                    windowManager.removeView(floatedView);
                    windowManager.removeView(floatedMenu);
                    floatedMenu = null;
                    floatedView = null;
                    // init() builds new views, windows and springs; the lines below still see the
                    // old springs passed in.
                    init();
                }
                // The trash stays shown while the head's vertical spring moves and is hidden once
                // it rests.
                if (!verticalSpring.isAtRest()) {
                    appear();
                } else {
                    disappear(true, true);
                }

            }
        }
    }

    @Override
    public void onSpringAtRest(Spring spring) {
        if (actionHorizontalSpring != null && actionVerticalSpring != null) {
            double xPos = actionHorizontalSpring.getCurrentValue();
            boolean isMovingTowardsEdge = (xPos > mParentWidth / 2) ?
                    actionHorizontalSpring.getVelocity() > 0 :
                    actionHorizontalSpring.getVelocity() <= 0;
        }

    }

    @Override
    public void onSpringActivate(Spring spring) {

    }

    @Override
    public void onSpringEndStateChange(Spring spring) {

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the hide countdown and the position springs, then removes both overlay windows.
        handler.removeCallbacks(runnable);
        // These springs and views come from init(), which onCreate() runs, so they exist here.
        xPositionSpring.removeAllListeners();
        yPositionSpring.removeAllListeners();
        windowManager.removeView(floatedView);
        windowManager.removeView(floatedMenu);
        Log.e(" onDestroy ", "onDestroy onDestroy");
    }
}
