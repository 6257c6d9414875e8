/*
 * Renders a two-channel oscilloscope screen on an Android canvas and turns touch input into
 * channel selection and drag callbacks. onSizeChanged fills the shared ScopeLayout with grid
 * steps, end coordinates and the pixel-per-sample scale. onDraw then uses these to paint a
 * selection band, the fine and coarse grid, the center cross, the borders, each enabled channel's
 * waveform through drawChannel, and an optional measurement text overlay. Touches go to a
 * ScaleGestureDetector, whose begin, scale and end callbacks pick an axis and fire stepped drag
 * events, and to a GestureDetector, whose tap handler hit-tests the channel bands. All outward
 * events reach the app through the ScopeListener set with setListener.
 */
package com.garnovo.idso1070sdk;

import scope.sdk.core.ChannelController;
import scope.sdk.core.Channel;
import scope.sdk.core.MeasureItem;
import scope.sdk.core.ScopeLayout;
import scope.sdk.core.VoltageScale;
import scope.sdk.core.util.Interpolator;
import scope.sdk.core.util.SignalMath;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Arrays;
import java.util.List;

/**
* The actual visual scope canvas view.
*/
public class HtScopeView extends View implements ChannelController.ChannelHost, ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Axis chosen when a two-finger gesture starts; it is INVALID outside a gesture, so onScale
     * then fires nothing.
     */
    public enum DragAxis { INVALID, HORIZONTAL, VERTICAL }

    /**
     * Callbacks raised by this view; every call site checks for a null listener, so leaving it
     * unset just drops the events.
     */
    public interface ScopeListener {
        void onChannelTapped(int channelIndex);
        void onHorizontalDrag(boolean toRight);
        void onVerticalDrag(boolean toTop);
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Hit-tests the tap against each channel's band: x must lie in [startX, endX), y must lie
         * in [tapAreaTop, tapAreaBottom) of that channel, and the channel must be enabled. The
         * first match is reported, and true is returned whether or not a channel was hit.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Check if the tap was on one of the channels and select that channel
            float x = e.getX();
            float y = e.getY();

            ChannelController controller = channelController;
            ChannelController.ChannelHost host = controller.host;
            if (host != null) {
                int l = (int) host.getStartX();
                int r = (int) controller.host.getEndX();

                // Channels are scanned in index order, so where bands overlap the lower index
                // wins; a zero-width or empty band never matches because of the l < r and top <
                // bot checks.
                for (int i = 0; i < Oscilloscope.getInstance().getChannels().length; i++) {
                    int top = controller.tapAreaTop(i);
                    int bot = controller.tapAreaBottom(i);

                    if (l < r && top < bot && x >= l && x < r && y >= top && y < bot
                            && Oscilloscope.isChannelEnabled(i)) {
                        controller.host.notifyChannelSelected(i);
                        return true;
                    }
                }
                return true;
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public ChannelController channelController;
    public ScopeLayout layout;
    public Channel[] channels;
    public Paint[] channelPaints; // Actual visual channel waveform
    public Paint[] labelPaints; // Channel label text
    public Paint selectionPaint; // Translucent highlight for the selected channel

    // Pixels per sample step (Y axis)
    public float pixelScale;

    public ScopeListener listener;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    /**
     * Set by onScaleBegin and reset by onScaleEnd; it decides whether onScale compares X spans or
     * Y spans.
     */
    public DragAxis dragAxis = DragAxis.INVALID;
    /**
     * Span at gesture start or at the last emitted drag step, not at the previous event, so small
     * moves add up until they pass the 80-pixel threshold.
     */
    public float spanX, spanY;

    /**
     * Both flags come from XML attributes and default to false; with gestureEnabled off,
     * onTouchEvent bypasses both detectors and onDraw skips the selection highlight.
     */
    public boolean gestureEnabled;
    public boolean autoMeasureEnabled;

    /**
     * Reads colors, offsets and flags from styled attributes, creates two channels with their
     * paints, and builds the detectors. startX and startY are set to the same values as offsetX
     * and offsetY, which onSizeChanged later uses as fixed margins.
     */
    public HtScopeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        channelController = new ChannelController(this);
        layout = new ScopeLayout();

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.HtScopeView, 0, 0);
        try {
            layout.crossColor = a.getColor(StyleableAttrs.HtScopeView_crossColor, 0xFFA1A39D);
            layout.largeColor = a.getColor(StyleableAttrs.HtScopeView_largeColor, 0xFF555753);
            layout.smallColor = a.getColor(StyleableAttrs.HtScopeView_smallColor, 0xFF313739);
            layout.startX = layout.offsetX = a.getInteger(StyleableAttrs.HtScopeView_xOffset, 0);
            layout.startY = layout.offsetY = a.getInteger(StyleableAttrs.HtScopeView_yOffset, 0);

            gestureEnabled = a.getBoolean(StyleableAttrs.HtScopeView_gestureEnabled, false);
            autoMeasureEnabled = a.getBoolean(StyleableAttrs.HtScopeView_drawAutoMeasure, false);
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            a.recycle();
        }

        // Exactly two channels; the paint arrays and the drawChannel calls in onDraw index 0 and 1
        // to match.
        channels = new Channel[2];
        channels[0] = new Channel();
        channels[1] = new Channel();

        // CH1 and CH2
        int[] colors = { 0xFFFFFF00, 0xFF00FFFF };
        channelPaints = new Paint[2];
        labelPaints = new Paint[2];

        // Configure the paint objects for the channels
        for (int i = 0; i < 2; i++) {
            channelPaints[i] = new Paint();
            channelPaints[i].setStyle(Paint.Style.STROKE);
            channelPaints[i].setColor(colors[i]);

            labelPaints[i] = new Paint();
            labelPaints[i].setColor(colors[i]);
            labelPaints[i].setTextSize(20.f); // TODO: hardcoded value again!
        }

        selectionPaint = new Paint();

        // Both detectors report back to this view: scale callbacks go to onScaleBegin, onScale and
        // onScaleEnd, and taps go to GestureListener.
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    public void refreshChannels() {
        // Passes both channel objects to the controller in CH1, CH2 order.
        channelController.updateChannels(channels[0], channels[1]);
    }

    @Override
    public void notifyChannelSelected(int channelIndex) {
        // Forward the event to the listener
        if (listener != null) {
            listener.onChannelTapped(channelIndex);
        }
    }

    /**
     * Builds one Path from the channel's visible samples, centered on the buffer middle, and
     * strokes it with the given paint. Example: 1000 samples at zoom 0.5, not rolling, give
     * samplesToDraw 500, startIndex 250 and endIndex 750. Samples are width/500 apart, and
     * baseOffset works out to startX, so sample 250 lands on the left grid edge.
     */
    public final void drawChannel(Canvas canvas, Channel channel, Paint paint) {
        Path channelPath = new Path();
        boolean rolling = Oscilloscope.isRolling();
        float zoom = Oscilloscope.getInstance().getZoom(); // Local variable

        // Horizontal zoom
        int samplesToDraw = channel.sampleCount;
        // In rolling mode zoom is ignored and every sample is shown; the multiply assigns back
        // into an int, so fractional results are truncated.
        if (!rolling) {
            samplesToDraw *= zoom;
        }

        if (samplesToDraw <= 0) {
            if (!rolling) {
                samplesToDraw = (int)(channel.sampleCount * zoom);
            } else {
                samplesToDraw = channel.sampleCount;
            }
        }
        // Never draw more samples than the channel holds
        else if (samplesToDraw > channel.sampleCount) {
            samplesToDraw = channel.sampleCount;
        }

        // Horizontal distance between two samples
        float horDotContact = (float)layout.width / samplesToDraw;

        // Draw the samples centered around the middle of the buffer
        int startIndex = (channel.sampleCount / 2) - (samplesToDraw / 2);
        startIndex = Math.max(0, startIndex);

        int endIndex = (channel.sampleCount / 2) + (samplesToDraw / 2);

        // The end is capped at the buffer length, and the range never spans more than
        // samplesToDraw samples: the start moves right if needed but never below 0.
        int endIndex2 = Math.min(channel.sampleCount, endIndex);
        if (endIndex2 - startIndex > samplesToDraw) {
            startIndex = endIndex2 - samplesToDraw;
            if (startIndex < 0) startIndex = 0;
        }

        // baseOffset is the X of sample startIndex: the view's horizontal middle, moved left by
        // the distance from startIndex to the buffer middle.
        float baseOffset = layout.startX + (layout.width / 2.0f);
        baseOffset -= (channel.sampleCount / 2 - startIndex) * horDotContact;

        // A fixed copy of the start, needed because startIndex itself is advanced in the loop for
        // clipped points while x positions must keep using the original start.
        final int startIndex3 = startIndex;

        for (int i = startIndex; i < endIndex2; i++) {
            float x = baseOffset + (i - startIndex3) * horDotContact;

            // Vertical origin of the channel, derived from its position setting
            float origin = Interpolator.interpolate(channel.positionVal, 8, 248, layout.height, 0);

            float sampleOffset;
            float multiplier;
            // In rolling mode samples are measured from the position value at scale 1. Otherwise
            // they are measured from voltageOffset and divided by the ratio of the base scale
            // factor to the current one. For example, a base factor of 2 and a current factor of 1
            // give multiplier 2, which halves the trace height.
            if (rolling) {
                channel.refresh();
                sampleOffset = channel.positionVal;
                multiplier = 1.0f;
            }
            else {
                VoltageScale channelScaleIndex = channel.scale;
                VoltageScale baseScaleIndex = channel.baseScale;
                ProbeSettings probe = channel.probe;

                if (channelScaleIndex != baseScaleIndex) {
                    double scaleValue = SignalMath.scaleFactor(channelScaleIndex, probe);
                    multiplier = (float) (SignalMath.scaleFactor(baseScaleIndex, probe) / scaleValue);
                } else {
                    multiplier = 1.0f;
                }

                channel.refresh();
                sampleOffset = channel.voltageOffset;
            }

            // Screen Y grows downward, so a sample above the offset is drawn above the origin;
            // sample 130 with offset 128, pixelScale 2 and multiplier 1 lands at origin - 4.
            float y = origin - (channel.samples[i] - sampleOffset) * pixelScale / multiplier;

            // Clamp the Y position within bounds
            if (y < 0.f) y = 0;
            if (y > getHeight()) y = getHeight();

            // Points at x <= 0 are skipped and startIndex moves on to the next i, so the first
            // visible point starts the path with moveTo rather than drawing a line from the path's
            // origin.
            if (x > 0) {
                if (i == startIndex) {
                    channelPath.moveTo(x, y);
                }
                else {
                    channelPath.lineTo(x, y);
                }
            }
            // Clipped on the left
            else {
                startIndex++;
            }
        }

        canvas.drawPath(channelPath, paint);
    }

    /* ChannelHost */
    @Override
    public float getEndX() { return layout.endX; }
    @Override
    public float getEndY() { return layout.endY; }
    @Override
    public float getStartX() { return layout.startX; }
    @Override
    public float getStartY() { return layout.startY; }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ScopeLayout layout = this.layout;

        boolean highlightSelected = gestureEnabled && Oscilloscope.getInstance() != null;
        // Draws a translucent band in the selected channel's color between the controller's
        // channelTop and channelBottom for that index, but only when the selected channel's
        // selected flag is set.
        if (highlightSelected) {
            Channel selected = Oscilloscope.getInstance().getSelectedChannel();
            if (selected.selected) {
                int selectedIndex = Arrays.asList(Oscilloscope.getInstance().getChannels()).indexOf(selected);
                selectionPaint.setColor(channelPaints[selectedIndex].getColor());
                selectionPaint.setAlpha(20); // Transparency [0 ... 255]
                canvas.drawRect(new Rect((int)layout.startX, channelController.channelTop(selectedIndex), (int)layout.right(), channelController.channelBottom(selectedIndex)),
                        selectionPaint);
            }
        }

        Paint grid = layout.gridPaint;
        grid.setColor(layout.smallColor);

        // Smaller border measure
        for (float i = 0; i < layout.endY - layout.startY; i += layout.fineStepY)
            canvas.drawLine(layout.startX, layout.startY + i, layout.endX, layout.startY + i, grid);

        // Lines start at startX and step by fineStepX while strictly inside the width, so the edge
        // lines come from the border pass below.
        for (float i = 0; i < layout.endX - layout.startX; i += layout.fineStepX)
            canvas.drawLine(layout.startX + i, layout.startY, layout.startX + i, layout.endY, grid);

        // Coarse border measure
        grid.setColor(layout.largeColor);
        for (float i = 0; i < layout.endY - layout.startY; i += layout.coarseStepY)
            canvas.drawLine(layout.startX, layout.startY + i, layout.endX, layout.startY + i, grid);

        for (float i = 0; i < layout.endX - layout.startX; i += layout.coarseStepX)
            canvas.drawLine(layout.startX + i, layout.startY, layout.startX + i, layout.endY, grid);

        // Draw crosshairs (center axis)
        grid.setColor(layout.crossColor);
        canvas.drawLine(layout.startX, layout.startY + (layout.endY - layout.startY) / 2.0f,
                layout.endX, layout.startY + (layout.endY - layout.startY) / 2.0f, grid);
        canvas.drawLine(layout.startX + (layout.endX - layout.startX) / 2.0f, layout.startY,
                layout.startX + (layout.endX - layout.startX) / 2.0f, layout.endY, grid);

        // Draw the 1-pixel borders again (they kept getting overwritten by the crosshairs and smaller/larger grid lines)
        canvas.drawLine(layout.startX, layout.startY, layout.endX, layout.startY, grid);
        canvas.drawLine(layout.startX, layout.startY, layout.startX, layout.endY, grid);
        // The right and bottom borders sit one pixel in, at endX - 1 and endY - 1, so they fall
        // inside the grid area.
        canvas.drawLine(layout.endX - 1, layout.startY, layout.endX - 1, layout.endY, grid);
        canvas.drawLine(layout.startX, layout.endY - 1, layout.endX, layout.endY - 1, grid);

        // Finally, draw the waveforms
        if (channelController.isActive()) {
            // Draw CH1 and CH2 waveform

            if (channelController.isChannelEnabled(0))
            {
                // CH1 is drawn first, so CH2's trace covers it where they cross.
                drawChannel(canvas, channels[0], channelPaints[0]);
            }

            if (channelController.isChannelEnabled(1))
            {
                drawChannel(canvas, channels[1], channelPaints[1]);
            }
        }

        // Draw the stat overlay
        if (autoMeasureEnabled && Oscilloscope.getInstance() != null) {
            // Items are laid out from the bottom up, two per row in left and right columns,
            // starting at 7/8 of the height. Items 0 and 1 share the first row, and item 2 goes
            // one text line (descent minus ascent) higher. Label color follows the item's channel.
            List<MeasureItem> measures = channelController.measureItems();

            int layoutWidth = layout.width;
            int t = 0;
            // leftX is 10% of the width and rightX half a width further; an 800-pixel-wide view
            // gives 80 and 480.
            float leftX = layoutWidth / 10.f;
            float rightX = (layoutWidth / 2.f) + leftX;
            float y = layout.height - (layout.height / 8);
            float incY = labelPaints[0].descent() - labelPaints[0].ascent();

            for (MeasureItem item : measures) {
                String fullId = String.format("CH%d:%s = %s", (item.channelIndex + 1), item.label, item.value);

                // Distribute the label over two columns (one for even rows and one for odd rows)
                if (t % 2 == 0) {
                    canvas.drawText(fullId, leftX, y, labelPaints[item.channelIndex]);
                }
                else {
                    canvas.drawText(fullId, rightX, y, labelPaints[item.channelIndex]);
                    y -= incY;
                }

                t++;
            }
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float currSpanX = detector.getCurrentSpanX();
        float currSpanY = detector.getCurrentSpanY();

        if (dragAxis == DragAxis.HORIZONTAL) {
            float delta = spanX - currSpanX;

            // TODO: Calculate the zoom/resolution based on this value

            if (delta > 0) {
                // Ignore small span changes
                if (Math.abs(delta) > 80) {
                    spanX = currSpanX;
                    if (listener != null) {
                        listener.onHorizontalDrag(true);
                    }
                }
            }
            else if (delta < 0) {
                // Ignore small span changes
                if (Math.abs(delta) > 80) {
                    spanX = currSpanX;
                    if (listener != null) {
                        listener.onHorizontalDrag(false);
                    }
                }
            }
        } else if (dragAxis == DragAxis.VERTICAL) {
            float delta = spanY - currSpanY;

            if (delta > 0) {
                if (Math.abs(delta) > 80) {
                    spanY = currSpanY;
                    if (listener != null) {
                        listener.onVerticalDrag(false);
                    }
                }
            }
            else if (delta < 0) {
                if (Math.abs(delta) > 80) {
                    spanY = currSpanY;
                    if (listener != null) {
                        listener.onVerticalDrag(true);
                    }
                }
            }
        }

        return true; // Return true to treat next event as base
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Pick the gesture axis from the angle of the span
        double yDiff = detector.getCurrentSpanY();
        double xDiff = detector.getCurrentSpanX();
        double rad = Math.atan2(yDiff, xDiff);
        if (Math.toDegrees(rad) > 45) {
            dragAxis = DragAxis.VERTICAL;
        }
        else {
            dragAxis = DragAxis.HORIZONTAL;
        }

        spanX = detector.getCurrentSpanX();
        spanY = detector.getCurrentSpanY();
        return true; // True means gesture is accepted
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Clearing the axis stops any onScale call before the next gesture begins from firing
        // drags.
        dragAxis = DragAxis.INVALID;
    }

    /**
     * Called when the size of this view changes (so also the first time).
     *
     * @param w : The width of the view, in pixels
     * @param h : The height of the view, in pixels
     * @param oldw : The old width of this view.
     * @param oldh : The old height of this view.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 10 horizontal and 8 vertical divisions, each split into 5 fine steps
        super.onSizeChanged(w, h, oldw, oldh);
        ScopeLayout layout = this.layout;

        layout.width = w;
        // Example: width 1000 with offsetX 50 gives a coarse step of 90, a fine step of 18 and
        // endX 950; startX keeps its constructor value.
        layout.coarseStepX = (float) (layout.width - 2 * layout.offsetX) / 10;
        layout.fineStepX = layout.coarseStepX / 5.0f;
        layout.endX = layout.width - layout.offsetX;

        layout.height = h;
        layout.coarseStepY = (float) (h - 2 * layout.offsetY) / 8;
        layout.fineStepY = layout.coarseStepY / 5.0f;
        layout.endY = layout.height - layout.offsetY;

        // Grid height spread over 240 units, so a 480-pixel grid gives 2 pixels per unit; the
        // field stays 0 until the first size change, and drawChannel depends on it.
        pixelScale = (layout.gridBottom() - layout.gridTop()) / 240.0f;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!gestureEnabled) {
            return super.onTouchEvent(event);
        }

        boolean eventHandled = false;
        // Each detector is called in its own statement so both see every event; combining the
        // calls with || directly would skip the second when the first returns true.
        boolean scaleHandled = scaleDetector.onTouchEvent(event);
        boolean dragHandled = gestureDetector.onTouchEvent(event);

        eventHandled |= dragHandled || scaleHandled;

        // manually invoke the superclass method, since the view class may have other logic.
        return eventHandled || super.onTouchEvent(event);
    }

    public void setListener(ScopeListener listener) {
        // Replaces any previous listener; null turns the callbacks off.
        this.listener = listener;
    }
}
