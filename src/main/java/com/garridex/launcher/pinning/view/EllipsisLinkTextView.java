/*
 * Shows a stored text cut to the last line that fits the view's height, ends it with an ellipsis,
 * and turns web addresses, email addresses and similar patterns in the result into tappable links.
 * setRawText, size changes and the end of a resize all go through processRawText. It first
 * restores the full text, then ellipsizes it, or posts the ellipsizing to the view's queue when no
 * layout exists yet. Between onResizeBegin and onResizeEnd the full text is shown without cutting,
 * and onTouchEvent claims a touch only when it lands on a link.
 */
package com.garridex.launcher.pinning.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.garridex.launcher.resize.ResizeStateChangeListener;

/**
 * A TextView that auto detects any link inside the text and ellipsizes the text if the height exceeds the height
 * allocated for the textview.
 * 
 */
public class EllipsisLinkTextView extends TextView implements ResizeStateChangeListener {
    /**
     * The uncut text; what is displayed may be a shortened copy, and every reprocessing starts
     * again from this value.
     */
    private CharSequence originalText;
    /**
     * True while a resize is in progress; it blocks ellipsizing so the text is not cut again for
     * each intermediate size.
     */
    private boolean suspendTextChange;

    public static final String ELLIPSIS = "...";

    public EllipsisLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsisLinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRawText(CharSequence text) {
        originalText = text;
        processRawText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes how many lines fit, so the text is cut again from the original.
        processRawText();
    }

    @Override
    public void onResizeBegin() {
        if (!suspendTextChange) {
            suspendTextChange = true;
        }

    }

    @Override
    public void onResizeEnd() {
        if (suspendTextChange) {
            suspendTextChange = false;
            // Re-add the raw text originals, and assemble it when everything is
            // set in stone
            processRawText();
        }
    }

    /*
     * The real text processor. If the layout isn't ready yet, the ellipsizing is retried in a post().
     */
    private void processRawText() {
        // Restoring the whole text first makes the line count used below reflect the uncut text.
        setText(originalText);
        // Empty text needs no cutting and also gets no link detection.
        if (!suspendTextChange && !TextUtils.isEmpty(originalText)) {
            if (!ellipsizeRawText(getLayout())) {
                // No layout yet; retry once the view has been laid out
                post(mProcessRawText);
            }
        }
    }

    private Runnable mProcessRawText = new Runnable() {
        @Override
        public void run() {
            // The return value is ignored, so if the layout is still missing the text stays uncut
            // and unlinked until the next processRawText call.
            ellipsizeRawText(getLayout());
        }
    };

    private boolean ellipsizeRawText(Layout layout) {
        if (layout != null) {
            // Height available for the text
            int textHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            int numberOfLinesNeeded = getLineCount();
            int maxNumberOfLines = 0;
            if (getLineHeight() > 0) {
                // Only whole lines count: with 100px of text height and a 30px line height, 3
                // lines fit.
                maxNumberOfLines = textHeight / getLineHeight();
            }

            // If the text needs more lines than fit, start cutting some text off
            if (maxNumberOfLines > 0 && maxNumberOfLines < numberOfLinesNeeded) {
                // Find where the last line we need can be found
                int end = layout.getLineForVertical(textHeight) - 1;
                // Find start and end indexes of the last line we need
                int lineStart = layout.getLineStart(end);
                int lineEnd = layout.getLineEnd(end);
                // the width we have,
                int lineWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                // and the width of the last line and of the ellipsis
                float line = layout.getLineWidth(end);
                // Width of the same three dots that ELLIPSIS appends.
                float ellipsizedLine = getPaint().measureText("...");

                // Shorten the last line by one character at a time and measure
                // again, until it fits together with the ellipsis
                while (lineWidth < line + ellipsizedLine && lineStart <= lineEnd) {
                    // Each pass drops one character and measures from the line start up to and
                    // including the new lineEnd. It stops once the text plus ellipsis fit or the
                    // line is used up.
                    lineEnd--;
                    line = getPaint().measureText(originalText.subSequence(lineStart, lineEnd + 1).toString());
                }
                // Replace the end with an ellipsis and we're done!
                if (originalText.charAt(lineEnd) == '\n') {
                    lineEnd--;
                }
                // Text up to, but not including, lineEnd is kept, so the character at lineEnd is
                // dropped as well.
                setText(originalText.subSequence(0, lineEnd) + ELLIPSIS);
            }
            // Links are added after cutting, so they cover only visible text; this also runs when
            // no cut was needed.
            Linkify.addLinks(this, Linkify.ALL);
            return true;
        }
        // False tells processRawText to retry once the view has been laid out.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The TextView handles the touch first, which lets the link movement method set up by
        // Linkify act on it before the selection is checked.
        super.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
            if (getText() instanceof Spannable) {
                // Consume the touch only if the selection holds a link
                Spannable buffer = (Spannable) getText();
                ClickableSpan[] spans = buffer.getSpans(getSelectionStart(), getSelectionEnd(), ClickableSpan.class);
                if (spans.length > 0) {
                    return true;
                }
            }
        }
        // All other touches, including moves and touches away from links, are reported as
        // unhandled so parent views can receive them.
        return false;
    }

}
