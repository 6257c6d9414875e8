/*
 * Draws a draggable marker tab, a filled pentagon pointing right or left with a text label, and
 * places it inside a RelativeLayout by its margins. The direction comes from a styled attribute
 * read once in the constructor. onSizeChanged works out the anchor point and shape sizes, and
 * onDraw relies on them, so a size pass has to come before drawing. Touch events move the view by
 * rewriting its margins and report the release to a listener.
 */
package com.garnovo.idso1070.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.garnovo.idso1070.R;

public class MarkerView extends View {
    /**
     * Offset between the raw touch point and the view's margins, captured on ACTION_DOWN so the
     * marker keeps the same spot under the finger while dragging.
     */
    protected int _xDelta;
    protected int _yDelta;
    /**
     * Overwritten in onSizeChanged with two thirds and one third of the usable width; these
     * starting values only matter before the first size pass.
     */
    float squareLen = 20;
    float triangleHeight = 10;
    int pad = 0;
    /**
     * Set in onSizeChanged to the middle of the left edge for 0, the middle of the right edge for
     * 1, or the bottom centre for 2; any other value leaves it null.
     */
    Point refPoint;
    String name = "1";
    MarkerTouchUpListener touchUpListener;

    /**
     * 0 draws a tab pointing right and 1 a tab pointing left; 2 is dragged sideways and draws
     * neither shape nor label.
     */
    private int marker_position = 0;
    private int mActivePointerId = -1;
    protected Point position;

    public int getMarkerColor() {
        return markerColor;
    }

    public void setMarkerColor(int markerColor) {
        this.markerColor = markerColor;
    }

    /**
     * Fill colour of the pentagon; setMarkerColor does not request a redraw.
     */
    int markerColor;

    public void setTouchUpListener(MarkerTouchUpListener touchUpListener) {
        this.touchUpListener = touchUpListener;
    }

    /**
     * Centre of the view in parent coordinates, from the margins plus half the size. The same
     * Point is mutated and returned on every call, so a caller that keeps it sees later values.
     */
    public Point getPosition() {
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) getLayoutParams();
        position.x = lParams.leftMargin + getWidth()/2;
        position.y = lParams.topMargin + getHeight()/2;
        return position;
    }


    public MarkerView(Context context) {
        this(context, null);
    }

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBounds = new Rect();
        position = new Point();
        // markerPosition falls back to 0 (left) when the attribute is absent.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.MarkerView,0,0);
        try {
            // Without a name the default stays. The finally block recycles the array even if a
            // read throws.
            marker_position = a.getInteger(R.styleable.MarkerView_markerPosition, 0);
            if (a.hasValue(R.styleable.MarkerView_markerText)) {
                name = a.getString(R.styleable.MarkerView_markerText);
            }
        } finally {
            a.recycle();
        }
    }

    private Paint mPaint;
    private Rect mBounds;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        switch (marker_position) {
            case 0: //left
                refPoint = new Point(pad, getHeight()/2);
                break;
            case 1:
                refPoint = new Point(getWidth()-pad, getHeight()/2);
                break;
            case 2:
                refPoint = new Point(getWidth()/2, getHeight());
                break;
        }

        // Example: width 30 and pad 0 give squareLen 20 and triangleHeight 10, truncated to whole
        // pixels before being stored as floats.
        squareLen = (int) ((getWidth() - pad) * (2 / 3.0));
        triangleHeight = (int) ((getWidth() - pad) * (1 / 3.0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (marker_position) {
            case 0: //left
                drawLeftMarker(canvas);
                break;
            case 1: //right
                drawRightMarker(canvas);
                break;
            case 2:
                break;
        }

        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(20);
        mPaint.getTextBounds(name, 0, name.length(), mBounds);
        float textWidth = mBounds.width();
        float textHeight = mBounds.height();

        // Putting the baseline half the text height below the centre centres the glyphs
        // vertically. The right tab's square starts after its tip, so x is shifted by
        // triangleHeight: width 30 centres the label at 10 + 10 = 20.
        if (marker_position == 0)
            canvas.drawText(name, squareLen/2 - textWidth/2, getHeight()/2 + textHeight/2, mPaint);
        else if (marker_position == 1)
            canvas.drawText(name, triangleHeight + squareLen/2 - textWidth/2, getHeight()/2 + textHeight/2, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Raw screen coordinates stay stable while the view itself moves; coordinates relative to
        // the view would shift with it.
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
                _xDelta = X - lParams.leftMargin;
                _yDelta = Y - lParams.topMargin;
                break;
            case MotionEvent.ACTION_UP:
                if (touchUpListener != null)
                    touchUpListener.onMarkerTouchUp(this);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            // Left and right tabs move only vertically and the bottom marker only horizontally.
            // Example: a touch down at raw X 500 with leftMargin 480 gives a delta of 20, and
            // moving to 530 sets leftMargin to 510.
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
                switch (marker_position) {
                    case 0:
                    case 1:
                        layoutParams.topMargin = Y - _yDelta;
                        break;
                    case 2:
                        layoutParams.leftMargin = X - _xDelta;
                        break;
                }
                // Setting the params again triggers a layout pass so the new margin takes effect.
                this.setLayoutParams(layoutParams);
                break;


        }
        // Returning true claims the gesture, so the move and up events keep arriving here.
        return true;
    }

    /**
     * Rectangle of width squareLen from the anchor, then a tip at the right edge's vertical
     * centre; filling closes the path back to its start.
     */
    void drawLeftMarker(Canvas canvas) {
        mPaint.setColor(markerColor);
        Path path = new Path();

        path.moveTo(refPoint.x + squareLen, 0);

        path.lineTo(refPoint.x, 0);
        path.lineTo(refPoint.x, getHeight());

        path.lineTo(refPoint.x + squareLen, getHeight());
        path.lineTo(getWidth(), refPoint.y);

        canvas.drawPath(path, mPaint);

    }

    /**
     * Mirror of drawLeftMarker: the rectangle ends at the anchor and the tip sits at x = 0.
     */
    void drawRightMarker(Canvas canvas) {
        mPaint.setColor(markerColor);
        Path path=new Path();

        path.moveTo(refPoint.x, 0);

        path.lineTo(refPoint.x - squareLen, 0);

        path.lineTo(0, getHeight()/2); //point

        path.lineTo(refPoint.x - squareLen, getHeight());
        path.lineTo(refPoint.x, getHeight());

        canvas.drawPath(path, mPaint);
    }


}
