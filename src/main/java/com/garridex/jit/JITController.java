/*
 * Shows the just-in-time hints of the launcher's events. enter(key, activity) makes an event the
 * current one: it retires the event's completed messages and starts waiting for the user to stay
 * idle for the first pending message's delay. track(key) reports that the user did something on
 * the current event's page: the idle wait starts again, and a showing hint that hides on touch
 * goes away. A hint stays SHOW_MILLIS (or until tapped), then the next pending message is waited
 * for. Each message shows once: shown and retired keys are kept in shared preferences, except in
 * demo mode, where only this controller keeps them, so a new controller shows every hint again to
 * the next visitor.
 */
package com.garridex.jit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garridex.et.AnalyticsGenericEventBuilder;
import com.garridex.util.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

public class JITController {

    private static final String PREFERENCES = "jit_messages";
    private static final long SHOW_MILLIS = 6000;

    private final Context mContext;
    private final HashMap<String, JITEvent> mEvents;
    /** Null in demo mode, where nothing is kept beyond this controller. */
    private final SharedPreferences mPreferences;
    private final HashSet<String> mDone = new HashSet<String>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private JITEvent mCurrentEvent;
    private WeakReference<Activity> mActivity;
    private PopupWindow mPopup;
    private JITMessage mShowing;

    private final Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
            waitForNext();
        }
    };

    public JITController(Context context, HashMap<String, JITEvent> events) {
        mContext = context.getApplicationContext();
        mEvents = events;
        if (Utils.isInDemoMode(mContext.getContentResolver())) {
            mPreferences = null;
        } else {
            mPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            mDone.addAll(mPreferences.getAll().keySet());
        }
    }

    public boolean handlesEvent(String key) {
        return mEvents.containsKey(key);
    }

    /**
     * The user arrived at the event's place in the activity; unknown keys are ignored.
     */
    public void enter(String key, Activity activity) {
        JITEvent event = mEvents.get(key);
        if (event == null) {
            return;
        }
        for (JITMessage message : event.completedMessages) {
            markDone(message);
        }
        mCurrentEvent = event;
        mActivity = new WeakReference<Activity>(activity);
        hide();
        waitForNext();
    }

    /**
     * The user acted on the event's place; only the current event counts.
     */
    public void track(String key) {
        if (mCurrentEvent == null || !mCurrentEvent.getKey().equals(key)) {
            return;
        }
        if (mShowing == null) {
            waitForNext();
        } else if (mShowing.hideOnTouch) {
            hide();
            waitForNext();
        }
    }

    private JITMessage nextMessage() {
        if (mCurrentEvent != null) {
            for (JITMessage message : mCurrentEvent.messages) {
                if (!mDone.contains(message.key)) {
                    return message;
                }
            }
        }
        return null;
    }

    private void waitForNext() {
        mHandler.removeCallbacks(mShowRunnable);
        JITMessage next = nextMessage();
        if (next != null) {
            mHandler.postDelayed(mShowRunnable, next.delaySeconds * 1000L);
        }
    }

    private void showNext() {
        Activity activity = mActivity == null ? null : mActivity.get();
        JITMessage message = nextMessage();
        if (activity == null || activity.isFinishing() || message == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        if (root.getWindowToken() == null || !root.isShown()) {
            // Not on screen: the user's next action on the page starts the wait again.
            return;
        }
        TextView text = new TextView(activity);
        text.setText(message.textId);
        text.setTextColor(Color.WHITE);
        text.setBackgroundResource(android.R.drawable.toast_frame);
        text.setMaxWidth(root.getWidth() / 2);
        text.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                waitForNext();
            }
        });

        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int[] anchor = landscape ? message.landscapeAnchor : message.portraitAnchor;
        float density = activity.getResources().getDisplayMetrics().density;
        int x = place(anchor[0], text.getMeasuredWidth(), message.horizontalAlignment,
                Math.round(message.offsetXDp * density), root.getWidth());
        int y = place(anchor[1], text.getMeasuredHeight(), message.verticalAlignment,
                Math.round(message.offsetYDp * density), root.getHeight());

        mPopup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.showAtLocation(root, Gravity.TOP | Gravity.LEFT, x, y);
        mShowing = message;
        markDone(message);
        if (!TextUtils.isEmpty(message.analyticsName)) {
            new AnalyticsGenericEventBuilder(mContext, message.analyticsName).track();
        }
        mHandler.postDelayed(mHideRunnable, SHOW_MILLIS);
    }

    /**
     * Start of the hint on one axis, kept inside 0..limit.
     */
    private static int place(int anchor, int size, int alignment, int offset, int limit) {
        int start = alignment == 1 ? anchor : (alignment == 2 ? anchor - size / 2 : anchor - size);
        return Math.max(0, Math.min(start + offset, limit - size));
    }

    private void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        mPopup = null;
        mShowing = null;
    }

    private void markDone(JITMessage message) {
        if (mDone.add(message.key) && mPreferences != null) {
            mPreferences.edit().putBoolean(message.key, true).apply();
        }
    }
}
