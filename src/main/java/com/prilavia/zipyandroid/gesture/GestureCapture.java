/*
 * Records touch gestures on an activity's views and reports each one as a UI interaction event,
 * along with a screenshot. initialize, and the lifecycle callback on each later resume, attach one
 * GestureCapture instance as the touch listener of every descendant view that exists at that
 * moment, chaining any listener the app already set. Each event goes through onTouch, which shifts
 * repeated down events into the first view's coordinates and feeds a GestureDetector. Its
 * GestureListener turns confirmed taps, double taps, long presses and the first scroll step of a
 * gesture into events. Tap events carry screen-percentage coordinates, a description of the view
 * found under the finger, and a rage-click flag built from the instance's recent-click history.
 */
package com.prilavia.zipyandroid.gesture;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.protobuf.Struct;
import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.screenshot.ScreenshotCapture;
import com.prilavia.zipyandroid.utils.HelperVariable;
import com.prilavia.zipyandroid.utils.Utils;
import com.prilavia.zipyandroid.utils.ZipyLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import types.EventsData;

public class GestureCapture implements View.OnTouchListener {
    private static final String TAG = "ZipyGesture";
    /**
     * Built from the constructor's activity; onTouch feeds it events, and it calls back into
     * GestureListener on this same instance.
     */
    private final GestureDetector gestureDetector;
    /**
     * Set once a move strays more than 10 pixels on either axis from the down point, and cleared
     * on release.
     */
    private boolean isScrolling = false;
    /**
     * Down position in the first touched view's coordinates; it is the reference for the 10-pixel
     * scroll check and for the offset of a repeated down.
     */
    private float startX, startY;
    // Down time of the gesture, and the shift from the view it goes to into the first view's
    // coordinates
    private long downTime;
    private float offsetX, offsetY;
    /**
     * Wall-clock time of the press recorded by handleTouchDown; handleTouchUp subtracts it to get
     * the press length.
     */
    private long touchStartTime;
    /**
     * Both thresholds are in milliseconds and are compared against System.currentTimeMillis
     * differences in handleTouchUp.
     */
    private static final long LONG_PRESS_DURATION = 500;
    private static final long DOUBLE_TAP_DURATION = 300;

    /**
     * Counts presses since the last reported tap; handleTouchUp resets it to 0 whenever it reports
     * a gesture.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;

    /**
     * Limits scroll reporting to one event per gesture; onTouch clears it on ACTION_UP.
     */
    private boolean isScrollEventSent = false;

    /**
     * One reported tap's raw screen position and wall-clock time, kept for rage-click detection.
     */
    private static class Click {
        final float x;
        final float y;
        final long timestamp;

        Click(float x, float y, long timestamp) {
            this.x = x;
            this.y = y;
            this.timestamp = timestamp;
        }
    }

    /**
     * Because each resume builds a new instance, this history restarts for every resumed activity.
     */
    private final List<Click> recentClicks = new ArrayList<>();
    /**
     * A tap counts as a rage click when at least 3 taps from the last 2000 ms, including itself,
     * lie within 30 pixels of it.
     */
    private static final int RAGE_CLICK_THRESHOLD = 3;
    private static final long RAGE_CLICK_TIME_WINDOW = 2000;
    private static final float RAGE_CLICK_RADIUS = 30.0f;

    // Attaches gesture capture to every activity as it is resumed
    private static final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // No action needed during creation
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Called when the activity becomes visible
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // With capture switched off, neither the screenshot nor the listeners are set
                    // up for this activity.
                    if (!Zipy.gestureCapture) {
                        return;
                    }
                    try {
                        // Take a screenshot when the activity is resumed
                        ScreenshotCapture.captureAndSendScreenshot(activity, Zipy.sessionId);

                        View rootView = activity.getWindow().getDecorView().getRootView();
                        if (rootView instanceof ViewGroup) {
                            // A fresh instance per resume, so the detector state and click history
                            // start empty.
                            GestureCapture gestureCapture = new GestureCapture(activity);
                            attachTouchListenerRecursively((ViewGroup) rootView, gestureCapture);
                        }
                    } catch (Exception e) {
                        // The exception is only logged, so a failure here does not stop the
                        // activity from resuming.
                        ZipyLogger.error(TAG, "Error initializing gesture capture for new activity", e);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Called when the activity is no longer visible
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    // No action needed for instance state save
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };

    public GestureCapture(Activity activity) {
        this.gestureDetector = new GestureDetector(activity, new GestureListener());
    }

    /**
     * Covers the activity passed in straight away, since the callbacks registered here only act on
     * later resumes.
     */
    public static void initialize(Activity activity) {
        if (activity == null) {
            return;
        }

        // Register the lifecycle callbacks
        if (activity.getApplication() != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }

        View rootView = activity.getWindow().getDecorView().getRootView();
        if (rootView instanceof ViewGroup) {
            GestureCapture gestureCapture = new GestureCapture(activity);
            attachTouchListenerRecursively((ViewGroup) rootView, gestureCapture);
        }
    }

    // Helper method to attach touch listener to all children views recursively
    private static void attachTouchListenerRecursively(ViewGroup viewGroup, GestureCapture gestureCapture) {
        // Only descendants get a listener; the root view itself is never given one.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // setOnTouchListener replaces any touch listener the view already had, so the app's own
            // one is chained after gesture capture. Only views that exist when this runs are
            // covered; children added later get no listener.
            View.OnTouchListener own = ownTouchListener(child);
            child.setOnTouchListener(own == null ? gestureCapture : new ChainedTouchListener(gestureCapture, own));

            // Recursively attach listeners to child ViewGroups
            if (child instanceof ViewGroup) {
                attachTouchListenerRecursively((ViewGroup) child, gestureCapture);
            }
        }
    }

    /** The touch listener the app set on a view, or null; one that gesture capture set is not the app's. */
    private static View.OnTouchListener ownTouchListener(View view) {
        try {
            // View offers no getter for its touch listener, so the private holder is read by
            // reflection; a null holder means there is no listener to chain.
            Field listenerInfo = View.class.getDeclaredField("mListenerInfo");
            listenerInfo.setAccessible(true);
            Object listeners = listenerInfo.get(view);
            if (listeners == null) {
                return null;
            }
            Field touchListener = listeners.getClass().getDeclaredField("mOnTouchListener");
            touchListener.setAccessible(true);
            Object own = touchListener.get(listeners);
            // Unwrapping earlier chains means a second attach, after another resume, swaps in the
            // new capture instance instead of nesting chains.
            if (own instanceof ChainedTouchListener) {
                return ((ChainedTouchListener) own).own;
            }
            return own instanceof GestureCapture ? null : (View.OnTouchListener) own;
        } catch (Exception ignored) {
            // Unreadable: the view gets gesture capture alone.
            return null;
        }
    }

    /** Passes each event to gesture capture, then to the app's own listener; either can take it. */
    private static class ChainedTouchListener implements View.OnTouchListener {
        private final GestureCapture gestureCapture;
        private final View.OnTouchListener own;

        ChainedTouchListener(GestureCapture gestureCapture, View.OnTouchListener own) {
            this.gestureCapture = gestureCapture;
            this.own = own;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The non-short-circuit | always runs both listeners, so the app's listener still sees
            // every event even when capture consumes it; the result is true if either consumed.
            return gestureCapture.onTouch(v, event) | own.onTouch(v, event);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false while disabled leaves the event entirely to the view's normal handling.
        if (!Zipy.gestureCapture) {
            return false;
        }
        // A down event that no view under the finger takes is passed on to each view around it.
        // The detector takes it once, and the rest of the gesture in the first view's coordinates.
        boolean repeatedDown = event.getAction() == MotionEvent.ACTION_DOWN && event.getDownTime() == downTime;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // startX must still hold the first view's down point here, which is why startX is
            // updated only after the offset is applied. Example: the child got the down at (20,
            // 30) and its parent receives the same down at (120, 230); the offset becomes (-100,
            // -200), mapping the event back to (20, 30).
            offsetX = repeatedDown ? startX - event.getX() : 0;
            offsetY = repeatedDown ? startY - event.getY() : 0;
            // A new down time marks a new gesture, so the next down that carries it is the first
            // one again.
            downTime = event.getDownTime();
        }
        // This shifts the shared event object itself, so the shift is undone before returning.
        event.offsetLocation(offsetX, offsetY);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            isScrollEventSent = false;
            isScrolling = false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!isScrolling) {
                // Example: a down at (100, 100) followed by a move to (105, 112) exceeds 10 on the
                // y axis and starts a scroll.
                if (Math.abs(event.getX() - startX) > 10 || Math.abs(event.getY() - startY) > 10) {
                    isScrolling = true;
                }
            }
        }

        // Feeding the same down to the detector twice would make it see a second press.
        if (!repeatedDown) {
            gestureDetector.onTouchEvent(event);
        }
        // Restores the event's coordinates, so the view's own handling and any parent that
        // receives it next see them unshifted.
        event.offsetLocation(-offsetX, -offsetY);
        // Returning false leaves the event unconsumed, so the touched view still gets its normal
        // click and scroll handling. A down event reaches the outermost view only when no view
        // under the finger took it; that view takes it, so the release reaches the detector.
        return event.getAction() == MotionEvent.ACTION_DOWN && v.getParent() == v.getRootView();
    }

    /**
     * Starts a press for handleTouchUp: it records the position and time, clears the scroll flag
     * and counts the press.
     */
    private void handleTouchDown(MotionEvent event) {
        startX = event.getX();
        startY = event.getY();
        touchStartTime = System.currentTimeMillis();
        isScrolling = false;
        tapCount++;
    }

    /**
     * Classifies a release from the press length and the gap since the previous short tap, and
     * stays silent when the finger scrolled.
     */
    private void handleTouchUp(View v, MotionEvent event) {
        long pressDuration = System.currentTimeMillis() - touchStartTime;
        long timeSinceLastTap = System.currentTimeMillis() - lastTapTime;

        if (!isScrolling) {
            if (pressDuration >= LONG_PRESS_DURATION) {
                handleGesture(v, "LONG_TAP", event);
                tapCount = 0;
            } else {
                // Example: one press of 120 ms, more than 300 ms after the previous short tap,
                // gives SINGLE_TAP. A first press within 300 ms reports nothing and leaves
                // tapCount at 1, so the next press makes 2 and, if quick, gives DOUBLE_TAP.
                if (tapCount == 1 && timeSinceLastTap > DOUBLE_TAP_DURATION) {
                    handleGesture(v, "SINGLE_TAP", event);
                    tapCount = 0;
                } else if (tapCount == 2 && timeSinceLastTap <= DOUBLE_TAP_DURATION) {
                    handleGesture(v, "DOUBLE_TAP", event);
                    tapCount = 0;
                }
                // Every short, non-scrolling release moves this time forward, even when no gesture
                // is reported.
                lastTapTime = System.currentTimeMillis();
            }
        }
    }

    private void handleGesture(View view, String gestureType, MotionEvent event) {
        try {
            // Details must be built before gestureType is added, because getElementDetails also
            // records this tap in the rage-click history.
            Map<String, Object> details = getElementDetails(view, event);
            details.put("gestureType", gestureType);

            Struct.Builder eventDataBuilder = Struct.newBuilder();
            for (Map.Entry<String, Object> entry : details.entrySet()) {
                // Entries with null values, such as an unset screen name, are left out of the
                // struct.
                if (entry.getValue() != null) {
                    eventDataBuilder.putFields(entry.getKey(),
                            Utils.convertToValue(entry.getValue()));
                }
            }

            EventsData.EventType eventTypeEnum;
            switch (gestureType) {
                case "SINGLE_TAP":
                    eventTypeEnum = EventsData.EventType.SINGLE_TAP;
                    break;
                case "DOUBLE_TAP":
                    eventTypeEnum = EventsData.EventType.DOUBLE_TAP;
                    break;
                case "LONG_TAP":
                    eventTypeEnum = EventsData.EventType.LONG_TAP;
                    break;
                // Any other name is reported as a single tap.
                default:
                    eventTypeEnum = EventsData.EventType.SINGLE_TAP;
            }

            ZipyLogger.info(TAG, "Generating event",
                    "eventType", eventTypeEnum.toString(),
                    "eventData", eventDataBuilder.build());
            Utils.generateEvent(EventsData.Category.UIInteraction.toString(),
                    EventsData.SubCategory.TAP_INTERACTION.toString(),
                    eventTypeEnum,
                    eventDataBuilder.build());
            // Marks the session as active at this moment for code that reads these shared values.
            HelperVariable.activeSession = true;
            HelperVariable.lastActivityTime = System.currentTimeMillis();

            // Capture screenshot for the gesture
            captureScreenshot();
        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error handling gesture", e);
        }
    }

    /**
     * The new click is added before counting, so it always counts itself at distance 0. Example:
     * taps at (100, 100), (110, 100) and (105, 120) within 1.5 s have distances of about 20.6,
     * 20.6 and 0 from the last one, giving 3 and a rage click.
     */
    private boolean checkRageClick(float x, float y) {
        long currentTime = System.currentTimeMillis();

        recentClicks.add(new Click(x, y, currentTime));

        // Clean up old clicks
        Iterator<Click> iterator = recentClicks.iterator();
        while (iterator.hasNext()) {
            Click click = iterator.next();
            // The comparison is strict, so a click exactly 2000 ms old is kept.
            if (currentTime - click.timestamp > RAGE_CLICK_TIME_WINDOW) {
                iterator.remove();
            }
        }

        // Check for rage clicks
        if (recentClicks.size() >= RAGE_CLICK_THRESHOLD) {
            int closeClicksCount = 0;
            for (Click click : recentClicks) {
                // Euclidean distance in raw screen pixels from each kept click to the newest one.
                float distance = (float) Math.sqrt(Math.pow(click.x - x, 2) + Math.pow(click.y - y, 2));
                if (distance <= RAGE_CLICK_RADIUS) {
                    closeClicksCount++;
                }
            }
            return closeClicksCount >= RAGE_CLICK_THRESHOLD;
        }
        return false;
    }

    private Map<String, Object> getElementDetails(View view, MotionEvent event) {
        Map<String, Object> details = new HashMap<>();

        // Only add coordinates if we have an activity context
        Activity activity = Zipy.getCurrentActivity();
        if (activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Screen position as a truncated percentage. Example: rawX 540 on a 1080-pixel-wide
            // display gives 50.
            int xCoordinate = (int) ((event.getRawX() / displayMetrics.widthPixels) * 100);
            int yCoordinate = (int) ((event.getRawY() / displayMetrics.heightPixels) * 100);

            details.put("xCoordinate", xCoordinate);
            details.put("yCoordinate", yCoordinate);
        }

        // Get view details if we have a view
        if (view != null) {
            String viewType = view.getClass().getSimpleName();
            String viewText = "";
            String viewId = "";

            try {
                // getResourceEntryName throws for an id with no resource entry; in that case the
                // id part is left empty.
                if (view.getId() != View.NO_ID) {
                    viewId = view.getResources().getResourceEntryName(view.getId());
                }
            } catch (Exception ignored) {
            }

            // Button is checked first because it is a subclass of TextView and would otherwise be
            // labelled TextView.
            if (view instanceof Button) {
                viewText = ((Button) view).getText().toString();
                viewType = "Button";
            } else if (view instanceof TextView) {
                viewText = ((TextView) view).getText().toString();
                viewType = "TextView";
            }

            // Example: a Button with id submit and text Pay gives "Button(submit): Pay"; a bare
            // view gives only its class name.
            String tappedOn = viewType +
                    (viewId.isEmpty() ? "" : "(" + viewId + ")") +
                    (viewText.isEmpty() ? "" : ": " + viewText);
            details.put("tappedon", tappedOn);
        } else {
            // If no view is available, just indicate a general coordinate tap
            details.put("tappedon", "");
        }

        // Add other details
        details.put("isRageClick", checkRageClick(event.getRawX(), event.getRawY()));
        details.put("isDeadClick", false);
        details.put("screenName", HelperVariable.screenName);
        details.put("screenOrientation", HelperVariable.orientation);
        details.put("deviceType", HelperVariable.deviceType);

        return details;
    }

    private void captureScreenshot() {
        try {
            // The screenshot is of the current activity, not necessarily the one that holds the
            // touched view.
            Activity activity = Zipy.getCurrentActivity();
            if (activity != null) {
                ScreenshotCapture.captureAndSendScreenshot(activity, Zipy.sessionId);
            }
        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error capturing screenshot", e);
        }
    }

    /**
     * As an inner class, it uses the enclosing instance's handleGesture and isScrollEventSent.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!Zipy.gestureCapture) {
                return false;
            }
            handleGesture(getCurrentTargetView(e), "SINGLE_TAP", e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!Zipy.gestureCapture) {
                return false;
            }
            handleGesture(getCurrentTargetView(e), "DOUBLE_TAP", e);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!Zipy.gestureCapture) {
                return;
            }
            handleGesture(getCurrentTargetView(e), "LONG_TAP", e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!Zipy.gestureCapture) {
                return false;
            }
            // Only the first scroll callback of a gesture reports, so the direction comes from
            // that first step alone.
            if (!isScrollEventSent) {
                try {
                    Map<String, Object> scrollDetails = new HashMap<>();
                    scrollDetails.put("startX", e1.getX());
                    scrollDetails.put("startY", e1.getY());
                    scrollDetails.put("endX", e2.getX());
                    scrollDetails.put("endY", e2.getY());
                    scrollDetails.put("direction", getScrollDirection(distanceX, distanceY));

                    Struct.Builder eventDataBuilder = Struct.newBuilder();
                    for (Map.Entry<String, Object> entry : scrollDetails.entrySet()) {
                        if (entry.getValue() != null) {
                            eventDataBuilder.putFields(entry.getKey(),
                                    Utils.convertToValue(entry.getValue()));
                        }
                    }

                    ZipyLogger.info(TAG, "Generating event",
                            "eventType", getScrollEventType(distanceX, distanceY).toString(),
                            "eventData", eventDataBuilder.build());
                    Utils.generateEvent(EventsData.Category.UIInteraction.toString(),
                            EventsData.SubCategory.TAP_INTERACTION.toString(),
                            getScrollEventType(distanceX, distanceY),
                            eventDataBuilder.build());
                    HelperVariable.activeSession = true;
                    HelperVariable.lastActivityTime = System.currentTimeMillis();

                    // Capture screenshot for the scroll gesture
                    captureScreenshot();

                    // Set only after a successful send; after an exception, the next scroll step
                    // tries again.
                    isScrollEventSent = true;
                } catch (Exception exception) {
                    ZipyLogger.error(TAG, "Error handling scroll", exception);
                }
                return true;
            }
            return false;

        }
    }

    /**
     * The distances are the previous position minus the current one, so a positive distanceX means
     * the finger moved left. Example: (12, -3) gives LEFT. Equal magnitudes fall to the vertical
     * branch. getScrollEventType applies the same rule and must stay in step with this method.
     */
    private String getScrollDirection(float distanceX, float distanceY) {
        if (Math.abs(distanceX) > Math.abs(distanceY)) {
            return (distanceX > 0) ? "LEFT" : "RIGHT";
        } else {
            return (distanceY > 0) ? "UP" : "DOWN";
        }
    }

    private EventsData.EventType getScrollEventType(float distanceX, float distanceY) {
        if (Math.abs(distanceX) > Math.abs(distanceY)) {
            return (distanceX > 0) ? EventsData.EventType.SCROLL_LEFT : EventsData.EventType.SCROLL_RIGHT;
        } else {
            return (distanceY > 0) ? EventsData.EventType.SCROLL_UP : EventsData.EventType.SCROLL_DOWN;
        }
    }

    private View getCurrentTargetView(MotionEvent event) {
        // Get root view of current activity
        if (Zipy.getCurrentActivity() == null) {
            return null;
        }

        // One buffer is shared by every getLocationOnScreen call in the search.
        int[] location = new int[2];
        View rootView = Zipy.getCurrentActivity().getWindow().getDecorView();
        View clickedView = null;

        if (rootView instanceof ViewGroup) {
            clickedView = findTargetView((ViewGroup) rootView, event.getRawX(), event.getRawY(), location);
        }

        // When no child contains the point, the decor view itself is reported.
        return clickedView != null ? clickedView : rootView;
    }

    /**
     * Searches from the last child down, since later children are drawn on top. Only VISIBLE views
     * are checked, the right and bottom edges count as inside, and a group with no matching child
     * is returned itself.
     */
    private View findTargetView(ViewGroup viewGroup, float x, float y, int[] location) {
        // Iterate through child views in reverse z-order
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }

            // Get child position on screen
            child.getLocationOnScreen(location);
            int childLeft = location[0];
            int childTop = location[1];
            int childRight = childLeft + child.getWidth();
            int childBottom = childTop + child.getHeight();

            // Check if point is within child bounds
            if (x >= childLeft && x <= childRight && y >= childTop && y <= childBottom) {
                // If child is ViewGroup, recursively check its children
                if (child instanceof ViewGroup) {
                    View deeperView = findTargetView((ViewGroup) child, x, y, location);
                    if (deeperView != null) {
                        return deeperView;
                    }
                }
                return child;
            }
        }
        return null;
    }
}
