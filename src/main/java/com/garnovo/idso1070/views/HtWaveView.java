/*
 * SurfaceView that paints the oscilloscope screen. update() locks the surface, turns each enabled
 * channel's samples from the IDSO1070 given to setScope into screen points, and paints the grid
 * and then the traces. A separate thread, started by onResumeMySurfaceView and stopped by
 * onPauseMySurfaceView, redraws a fixed demo polyline. Touches go to a pinch detector, whose
 * horizontal or vertical pinches step the scope's time base or volts per division, and to a tap
 * detector that selects the touched channel band. surfaceChanged must supply the size and setScope
 * the scope before update() or a touch runs.
 */
package com.garnovo.idso1070.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garnovo.idso1070.R;
import com.garnovo.idso1070.models.Channel;
import com.garnovo.idso1070.models.IDSO1070;
import com.garnovo.idso1070.models.Utility;

public class HtWaveView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
    public static final String TAG = "HtWaveView";
    /**
     * Static, so every instance and every call through setIshold or ishold() share one flag; it
     * starts true, and each pinch sets it true again.
     */
    public static boolean ishold = true;
    SurfaceHolder surfaceHolder;
    /**
     * Volatile so the drawing thread sees onPauseMySurfaceView clear it and leaves its loop.
     */
    volatile boolean running;
    IDSO1070 scope;
    private Paint paint=new Paint();
    Context context;
    private ScaleGestureDetector myScaleGestureDetector;
    private GestureDetector myGestureDetector;
    private Paint mPaint_ch1 = null;
    private Paint mPaint_ch2 = null;
    private boolean mIsRunning = false;
    private Canvas mCanvas = null;
    int viewWidth;
    int viewHeight;
    Thread thread = null;
    /**
     * Used only through its length: update() draws traces only while it is 0, cleanWaveView sets
     * it to 5000, and newWaveView sets it back to 0.
     */
    Channel channel = new Channel();
    /**
     * Smallest height of the selected channel's highlight band, set in surfaceChanged to one
     * eighth of the view height, which is one grid row.
     */
    private int backRectMinHeight;
    /**
     * Preallocated screen points reused every frame; ch1Len and ch2Len give how many leading
     * entries are current.
     */
    Pt[] ch1Path;
    Pt[] ch2Path;
    int ch1Len=0;
    int ch2Len=0;
    /**
     * Alpha, out of 255, of the translucent band behind the selected channel.
     */
    private final int backRectAlpha = 20;
    /**
     * Pinch axis chosen in onScaleBegin; it is INVALID while no pinch is in progress, which lets
     * onScroll claim plain drags.
     */
    ScaleOrientation scaleOrientation = ScaleOrientation.INVALID;

    public HtWaveView(Context context) {
        super(context);
        // Only obtains the holder; the callback, context, point buffers and gesture detectors are
        // set up by the attribute constructor alone.
        surfaceHolder = getHolder();
    }
    public HtWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        surfaceHolder = getHolder();
        // Registers for surfaceChanged, which supplies the width and height that every drawing
        // method scales to.
        surfaceHolder.addCallback(this);
        // 6000 points per channel; a channel length above that makes copyChannelsData throw
        // ArrayIndexOutOfBoundsException.
        ch1Path=new Pt[6000];
        for (int i=0;i<ch1Path.length;i++){
            ch1Path[i]=new Pt(0,0);
        }
        ch2Path=new Pt[6000];
        for (int i=0;i<ch2Path.length;i++){
            ch2Path[i]=new Pt(0,0);
        }

        myScaleGestureDetector = new ScaleGestureDetector(context, new MyScaleListener());
        myGestureDetector = new GestureDetector(context, new MyGestureListener());
    }

    public boolean ishold() {
        return this.ishold;
    }

    public void setIshold(boolean ishold) {
        this.ishold = ishold;
    }

    public void setScope(IDSO1070 scope) {
        this.scope = scope;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // A height of 800, for example, gives a 100-pixel minimum band.
        backRectMinHeight = viewHeight / 8;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed() 被调用");
    }

    public void onResumeMySurfaceView() {
        // Each call starts a new thread; onPauseMySurfaceView joins the one in thread, so it needs
        // this to have run first, or thread is null.
        running = true;
        thread = new Thread(this, "HtWaveThread");
        thread.start();
    }
    public void onPauseMySurfaceView() {
        boolean retry = true;
        running = false;
        // Keeps joining after an interrupt, so the method returns only once run() has left its
        // loop and stopped using the surface.
        while (retry) {
            try {
                thread.join();
                retry = false;
                Log.d(TAG, "绘图线程结束了");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Draws the fixed demo polyline myPath until running is cleared.
    @Override
    public void run() {
        while (running) {
            Log.d(TAG, "绘制线程正在工作。");
            // Skips the pass while the surface is not valid; the loop does not sleep, so it locks
            // and posts a canvas on every pass.
            if (surfaceHolder.getSurface().isValid()) {
                Canvas canvas = surfaceHolder.lockCanvas();
                paint.setColor(Color.BLUE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                Path path = new Path();
                path.moveTo(myPath[0].x, myPath[0].y);
                for (int i = 1; i < myPath.length; i++) {
                    path.lineTo(myPath[i].x, myPath[i].y);
                }
                canvas.drawPath(path, paint);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
    Pt[] myPath = {new Pt(100,100), new Pt(200,500), new Pt(400, 500), new Pt(400, 200), new Pt(600,0)};

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event: the scale detector is called first, and the gesture
        // detector is the left operand, so it is never skipped; the view's own handling runs only
        // when neither consumed the event.
        boolean retVal = myScaleGestureDetector.onTouchEvent(event);

        if (!myGestureDetector.onTouchEvent(event) && !retVal) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    public void update() {
        if (surfaceHolder.getSurface().isValid()) {
            Canvas canvas = surfaceHolder.lockCanvas();
            // Points are recomputed first, so the traces use the latest samples and view size.
            copyChannelsData();
            drawBackGround(canvas);
            // A nonzero length, set by cleanWaveView, leaves only the background on screen until
            // newWaveView sets it back to 0.
            if(channel.getLength()!=0){
                Log.e("TAG","停止绘制");
            }else {
                drawCh1(canvas);
                drawCh2(canvas);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    class Pt {
        float x;
        float y;
        Pt(float _x, float _y) {
            x = _x;
            y = _y;
        }
    }
    public void drawBackGround(Canvas mCanvas) {
        mCanvas.drawColor(ContextCompat.getColor(context, R.color.background_grid_color));
        drawCross(mCanvas);
        drawBigGrid(mCanvas);
        drawSmallGrid(mCanvas);
    }

    void drawCross(Canvas mCanvas) {
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.cross_grid_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        Path path = new Path();
        // The path is not reset, so the second drawPath strokes the horizontal line again along
        // with the vertical one.
        path.moveTo(0, viewHeight / 2);
        path.lineTo(viewWidth, viewHeight / 2);
        mCanvas.drawPath(path, paint);

        path.moveTo(viewWidth / 2, 0);
        path.lineTo(viewWidth / 2, viewHeight);
        mCanvas.drawPath(path, paint);
    }

    void drawBigGrid(Canvas mCanvas) {
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.big_grid_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        Path path = new Path();

        // Eight rows and ten columns, skipping indexes 4 and 5 because drawCross drew the centre
        // lines; with a width of 1000, horizGap is 100 and lines fall at 100 to 900 except 500.
        // The shared path accumulates, so each drawPath strokes all earlier lines again.
        float verticalGap = viewHeight / 8f;
        for (int i = 1; i < 8; i++) {
            if (i != 4) {
                path.moveTo(0, i * verticalGap);
                path.lineTo(viewWidth, i * verticalGap);
                mCanvas.drawPath(path, paint);
            }
        }

        float horizGap = viewWidth / 10f;
        for (int i = 1; i < 10; i++) {
            if (i != 5) {
                path.moveTo(i * horizGap, 0);
                path.lineTo(i * horizGap, viewHeight);
                mCanvas.drawPath(path, paint);
            }
        }
    }

    void drawSmallGrid(Canvas mCanvas) {
    }

    void drawCh1(Canvas mCanvas) {
        // Draws nothing until copyChannelsData has filled at least one point, or while the channel
        // is disabled.
        if (ch1Path == null||ch1Len<=0)
            return;
        if (!scope.getChannel1().isEnabled()) {
            return;
        }
        Path path=new Path();
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.ch1));
        paint.setStrokeWidth(1);
        // The selected channel gets a band, filled with the Paint's default style at alpha 20,
        // behind its trace, covering its sample range from getChannelRect; alpha returns to 255
        // before the stroke.
        if (scope.selectedChannel == scope.getChannel1()) {
            paint.setAlpha(backRectAlpha);
            Rect rect = getChannelRect(scope.getChannel1());
            mCanvas.drawRect(rect, paint);
        }
        paint.setAlpha(255);

        paint.setStyle(Paint.Style.STROKE);
        // Joins the first ch1Len points with straight segments into one polyline.
        path.moveTo(ch1Path[0].x, ch1Path[0].y);
        for (int i = 1; i < ch1Len; i++) {
            path.lineTo(ch1Path[i].x, ch1Path[i].y);
        }
        mCanvas.drawPath(path, paint);
    }

    void drawCh2(Canvas mCanvas) {
        // Mirrors drawCh1, using channel 2's buffer, colour and selection check.
        if (ch2Path == null||ch2Len<=0)
            return;
        if (!scope.getChannel2().isEnabled()) {

            return;
        }
        Path path=new Path();
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.ch2));
        paint.setStrokeWidth(1);
        if (scope.selectedChannel == scope.getChannel2()) {
            paint.setAlpha(backRectAlpha);
            Rect rect = getChannelRect(scope.getChannel2());
            mCanvas.drawRect(rect, paint);
        }
        paint.setAlpha(255);

        paint.setStyle(Paint.Style.STROKE);
        path.moveTo(ch2Path[0].x, ch2Path[0].y);
        for (int i = 1; i < ch2Len; i++) {
            path.lineTo(ch2Path[i].x, ch2Path[i].y);
        }
        mCanvas.drawPath(path, paint);
    }

    void copyChannelsData() {
        // A disabled channel keeps its previous length and points, and drawCh1 and drawCh2 skip it
        // through their own enabled check.
        if (scope.getChannel1().isEnabled()) {
            ch1Len=scope.getChannel1().getLength();
            short samples[] = scope.getChannel1().getSamples();
            for (int i = 0; i < ch1Len; i++) {
                // x spreads sample indexes over one frame's width: with 1000 samples per frame and
                // a 2000-pixel view, index 250 lands at 500. y maps minSample to viewHeight and
                // maxSample to 0, so larger samples are drawn higher.
                ch1Path[i].x = Utility.Map(i, 0, scope.getSamplesNumberOfOneFrame(), 0, viewWidth);
                ch1Path[i].y = Utility.Map(samples[i], IDSO1070.minSample, IDSO1070.maxSample, viewHeight, 0);
            }
        }
        if (scope.getChannel2().isEnabled()) {
            ch2Len=scope.getChannel2().getLength();
            short samples[] = scope.getChannel2().getSamples();
            for (int i = 0; i < ch2Len; i++) {
                ch2Path[i].x = Utility.Map(i, 0, scope.getSamplesNumberOfOneFrame(), 0, viewWidth);
                ch2Path[i].y = Utility.Map(samples[i], IDSO1070.minSample, IDSO1070.maxSample, viewHeight, 0);
            }
        }
    }

    private void toggleSelectedChannel(MotionEvent event) {
        // Channel 2 is tested last, so a tap inside both bands selects channel 2; a tap outside
        // both leaves the selection unchanged.
        if (scope.getChannel1().isEnabled()) {
            Rect rect = getChannelRect(scope.getChannel1());
            boolean isInRange = rect.contains((int) event.getX(), (int) event.getY());
            if (isInRange) {
                scope.selectedChannel = scope.getChannel1();
            }
        }
        if (scope.getChannel2().isEnabled()) {
            Rect rect = getChannelRect(scope.getChannel2());
            boolean isInRange = rect.contains((int) event.getX(), (int) event.getY());
            if (isInRange) {
                scope.selectedChannel = scope.getChannel2();
            }
        }
    }

    private Rect getChannelRect(Channel channel) {
        Rect rect;
        // A disabled channel gets an empty rectangle, which contains no point, so taps never
        // select it.
        if (!channel.isEnabled()) {
            rect = new Rect(0, 0, 0, 0);
        } else {
            // Top comes from the largest sample and bottom from the smallest, because the y
            // mapping is inverted.
            int top = Math.round(Utility.Map(channel.getMaxSample(), IDSO1070.minSample, IDSO1070.maxSample, viewHeight, 0));
            int bottom = Math.round(Utility.Map(channel.getMinSample(), IDSO1070.minSample, IDSO1070.maxSample, viewHeight, 0));
            int currentHeight = bottom - top;
            // A thin band is widened evenly about its centre: top 300 and bottom 340 with a
            // 100-pixel minimum grow by 30 on each side, to 270 and 370; integer division drops
            // one pixel when the shortfall is odd.
            if (currentHeight < backRectMinHeight) {
                top = top - (backRectMinHeight - currentHeight) / 2;
                bottom = bottom + (backRectMinHeight - currentHeight) / 2;
            }
            rect = new Rect(0, top, this.viewWidth, bottom);
        }
        return rect;
    }

    public void cleanWaveView() {
        channel.setLength(5000);
    }

    public void newWaveView() {
        channel.setLength(0);
    }


    enum ScaleOrientation {
        INVALID,
        HORIZONTAL,
        VERTICAL,
    }

    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float lastSpanX, lastSpanY, spanX, spanY;
        /**
         * Change in finger span, in pixels, needed for one time-base or voltage step.
         */
        int scaleThreshold = 80;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setIshold(true);
            lastSpanX = detector.getCurrentSpanX();
            lastSpanY = detector.getCurrentSpanY();
            // The axis is fixed once per pinch from the span ratio: an angle above 45 degrees,
            // meaning span y exceeds span x, is vertical, and anything else, including exactly 45,
            // is horizontal.
            double angle = Math.atan2(detector.getCurrentSpanY(), detector.getCurrentSpanX());
            if (Math.toDegrees(angle) > 45) {
                scaleOrientation = ScaleOrientation.VERTICAL;
            } else {
                scaleOrientation = ScaleOrientation.HORIZONTAL;
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Back to INVALID so onScroll consumes drags again.
            scaleOrientation = ScaleOrientation.INVALID;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            setIshold(true);
            spanX = detector.getCurrentSpanX();
            spanY = detector.getCurrentSpanY();
            if (scaleOrientation == ScaleOrientation.HORIZONTAL) {
                // Pinching in by more than 80 pixels steps to the next time base, and spreading
                // steps to the previous one; lastSpanX resets at each step, so going from 400 to
                // 310 makes one step, and a further 80 is needed for the next.
                if (lastSpanX > spanX + scaleThreshold) {
                    scope.setTimeBaseToNext();
                    lastSpanX = spanX;
                } else if (lastSpanX < spanX - scaleThreshold) {
                    scope.setTimeBaseToPrevious();
                    lastSpanX = spanX;
                }

            } else if (scaleOrientation == ScaleOrientation.VERTICAL) {
                // Same rule on the vertical span, stepping volts per division.
                if (lastSpanY > spanY + scaleThreshold) {
                    scope.setVoltageDivToNext();
                    lastSpanY = spanY;
                } else if (lastSpanY < spanY - scaleThreshold) {
                    scope.setVoltageDivToPrevious();
                    lastSpanY = spanY;
                }
            }
            return true;
        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TAG, "onSingleTapUp");
            // Selects whichever enabled channel's band contains the tap.
            toggleSelectedChannel(e);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags are consumed only while no pinch is in progress; during a pinch, only the
            // scale detector's result decides.
            return scaleOrientation == ScaleOrientation.INVALID;
        }
    }
}
