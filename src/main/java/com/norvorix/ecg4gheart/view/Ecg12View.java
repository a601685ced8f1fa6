/*
 * Draws a scrolling 12-lead ECG on a SurfaceView over a millimetre-scaled grid, with leads 0–5 in
 * six rows on the left half and leads 6–11 in the same rows on the right half. Callers push
 * samples through the notifyDataN methods, which turn each value into an absolute canvas Y
 * coordinate and store it in that lead's list, then raise mIsDrawing. Once a list is full it acts
 * as a ring buffer of maxLines slots. A render thread started in surfaceCreated loops until
 * surfaceDestroyed; each time it finds the flag raised, draw() clears it and repaints the grid,
 * the labels and all twelve traces. The notifyDataN methods and draw() are synchronized on the
 * view, and samples that arrive before onSizeChanged has set maxLines are dropped.
 */
package com.norvorix.ecg4gheart.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norvorix.ecg4gheart.R;

import java.util.ArrayList;

/**
 * Registers itself as its own SurfaceHolder callback in initView, so the surface's lifetime starts
 * and stops the render thread.
 */
public class Ecg12View extends SurfaceView implements SurfaceHolder.Callback {

    protected float scale;//像素密度,xxdpi为3.0
    protected int mWidth;//最后实际显示宽度
    protected int mHeight;//最后实际显示高度

    protected int mGridColor = Color.parseColor("#F84640");//网格状背景主色线颜色
    protected int mSGridColor = Color.parseColor("#55FFBBB6");//网格状背景子线颜色
    protected int mBackgroundColor = Color.WHITE;//网格状背景颜色
    protected Paint mPaint;//画笔

    protected int mSGridWidth = 10;//小网格宽度(像素)
    /**
     * Set in initView to 5 mm converted to pixels with the physical dpi; the small grid, by
     * contrast, uses mSGridWidth in raw pixels.
     */
    protected float mXGridWidth;//X方向网格宽度(像素)
    protected float mYGridWidth;

    private SurfaceHolder mHolder;
    private Canvas mCanvas;
    private Context context;

    private float xdpi;
    private float ydpi;
    /**
     * Pixels per millimetre, dpi / 25.4; for example, an xdpi of 420 gives about 16.54.
     */
    private float xPixelPerMm;
    private float yPixelPerMm;


    private float mv;
    protected Paint mPath;
    private int transparentPoints;
    private float range;
    /**
     * One list per lead, holding absolute canvas Y coordinates that already include a row
     * baseline; each list grows by appending up to maxLines, then is overwritten in place at that
     * lead's index.
     */
    private ArrayList<Float> data0 = new ArrayList<>();
    private ArrayList<Float> data1 = new ArrayList<>();
    private ArrayList<Float> data2 = new ArrayList<>();
    private ArrayList<Float> data3 = new ArrayList<>();
    private ArrayList<Float> data4 = new ArrayList<>();
    private ArrayList<Float> data5 = new ArrayList<>();
    private ArrayList<Float> data6 = new ArrayList<>();
    private ArrayList<Float> data7 = new ArrayList<>();
    private ArrayList<Float> data8 = new ArrayList<>();
    private ArrayList<Float> data9 = new ArrayList<>();
    private ArrayList<Float> data10 = new ArrayList<>();
    private ArrayList<Float> data11 = new ArrayList<>();

    /**
     * Write cursor per lead: the slot the next sample replaces once that lead's list is full,
     * wrapping to 0 at maxLines; draw() also hides the segments just behind it.
     */
    int index0 = 0;
    int index1 = 0;
    int index2 = 0;
    int index3 = 0;
    int index4 = 0;
    int index5 = 0;
    int index6 = 0;
    int index7 = 0;
    int index8 = 0;
    int index9 = 0;
    int index10 = 0;
    int index11 = 0;
    float x = 2;
    float y = 1;
    int waveSize = 10;
    int waveHeight;
    int waveMargin;
    int waveMargin1;
    /**
     * Samples per trace; it stays 0 until onSizeChanged runs, and until then every notifyDataN
     * returns early.
     */
    int maxLines;

    /**
     * Horizontal pixels between consecutive samples, set in initView and in switchXSpeed.
     */
    float xaxis;
    float yaxis;

    /**
     * Raised by notifyDataN, clearData and the switch methods; lowered by draw() at the start of
     * each frame and by clearWave.
     */
    public volatile boolean mIsDrawing = false;//判断是否需要刷新页面
    private volatile boolean mIsDestroyed = false;//判断SurfaceView是否已销毁
    /**
     * Runs the loop started in surfaceCreated; joined and cleared in surfaceDestroyed.
     */
    private Thread mRenderThread;

    /**
     * Paper speed in mm/s and sample rate in samples/s; together with xPixelPerMm they fix xaxis.
     */
    private float xSpeed = 25;
    private float sampleRate = 250;
    /**
     * notifyDataN multiplies each value by yPixelPerMm × enhance × zoom, so at enhance 10 one unit
     * of value is 0.049 mm tall.
     */
    private float enhance = 10;
    private float zoom = 0.0049f;
    /**
     * Each constructor stores the context and runs initView; the context must be an Activity,
     * because initView casts it to read the display metrics.
     */
    public Ecg12View(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public Ecg12View(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public Ecg12View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public Ecg12View(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.context = context;
        initView();
    }

    /**
     * Lead names from a string array resource; drawTags draws entry i at lead i's row, so the
     * array order must match the lead numbering.
     */
    public String[] labels;

    /**
     * 初始化画布
     */
    private void initView() {
        labels = getResources().getStringArray(R.array.array_ecg_lead_12);

        mHolder = getHolder();
        // Surface lifetime callbacks come back to this view, which starts and stops the render
        // thread.
        mHolder.addCallback(this);
        mHolder.setFormat(PixelFormat.TRANSLUCENT);//Surface透明

        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setKeepScreenOn(true);// 屏幕常亮

        // The cast throws ClassCastException for a non-Activity context; getRealMetrics reports
        // the full display, including the system bars.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        scale = dm.density;
        // xdpi and ydpi are physical densities, so the conversions below give real millimetres
        // rather than density-independent units.
        xdpi = dm.xdpi;
        ydpi = dm.ydpi;
        xPixelPerMm = xdpi / 25.4f;
        yPixelPerMm = ydpi / 25.4f;

        mXGridWidth = 5 * xPixelPerMm;//网格水平方向宽度(5mm)
        mYGridWidth = 5 * yPixelPerMm;//网格垂直方向高度(5mm)

        // Trace paint shared by all twelve leads; the drawCanvas methods set its colour per
        // segment.
        mPath = new Paint();
        mPath.setAntiAlias(true);
        mPath.setColor(Color.parseColor("#565756"));
        mPath.setStrokeWidth(2);

        waveHeight =  context.getResources().getDimensionPixelSize(R.dimen.wave_height);
        waveMargin = context.getResources().getDimensionPixelSize(R.dimen.wave_margin);
        waveMargin1 = context.getResources().getDimensionPixelSize(R.dimen.wave_margin1);

        // Pixels per sample: 25 mm/s ÷ 250 samples/s = 0.1 mm per sample, which at 16.54 px/mm is
        // about 1.65 px.
        xaxis = ((xSpeed/sampleRate) * xPixelPerMm);
        range = yPixelPerMm * enhance * zoom;

        // Width of the gap behind the write cursor: 2 mm expressed in samples and rounded, i.e. 2
        // × ppm ÷ (0.1 × ppm) = 20 at 25 mm/s, whatever the dpi.
        transparentPoints = (int) (xPixelPerMm * 2 / xaxis + 0.5f);

        // mPaint draws the grid; mTextPaint draws the labels and the tag bars in drawTags.
        mPaint = new Paint();
        mPaint.setColor(mGridColor);
        mPaint.setStrokeWidth(2);
        mPath.setAntiAlias(true);

        mTagPaint = new Paint();
        mTagPaint.setColor(Color.parseColor("#565756"));
        mTagPaint.setStrokeWidth(2);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.parseColor("#565756"));
        mTextPaint.setTextSize(30);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStrokeWidth(2);
        mTextPaint.setFakeBoldText(true);
    }


    /**
     * Changes the horizontal sample spacing. The buffers are emptied first because a sample's
     * position is index × xaxis and the buffer length depends on xaxis; for example, 50 mm/s
     * doubles xaxis, roughly halves maxLines and makes transparentPoints 10. Raising mIsDrawing at
     * the end requests a fresh, empty frame.
     */
    public void switchXSpeed(float xSpeed) {
        mIsDrawing = false;
        clearEcgData();
        xaxis = ((xSpeed/sampleRate) * xPixelPerMm);
        // Same formula as onSizeChanged, applied to the current width.
        maxLines = (int) ((mWidth - mXGridWidth * 5) / xaxis) / 2;
        transparentPoints = (int) (xPixelPerMm * 2 / xaxis + 0.5f);
        mIsDrawing = true;
    }

    /**
     * Changes the gain for later samples. Stored Y values were scaled when they were added, so old
     * ones are discarded rather than rescaled; notifyDataN reads this.enhance for every new value.
     */
    public void switchEnhance(float enhance) {
        mIsDrawing = false;
        clearEcgData();
        this.enhance = enhance;
        range = yPixelPerMm * enhance * zoom;
        mIsDrawing = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        // Subtracts five big squares (25 mm), divides by the sample spacing and halves the result,
        // so each trace fits in half the width after its 10 mm start offset. For example, 2400 px
        // wide at 16.54 px/mm gives (2400 − 413.4) / 1.654 ≈ 1201, halved to 600 samples spanning
        // about 992 px.
        maxLines = (int) ((mWidth - mXGridWidth * 5) / xaxis) / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * 创建Surface时触发回调
     *
     * @param holder
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Reset here so the new loop also runs after an earlier destroy.
        mIsDestroyed = false;
        // Paints the grid and labels right away, on the calling thread, so the surface is not
        // blank before the first data arrives; the render thread does not exist yet.
        drawBackWhenCreate();
        Thread thread = new Thread(() -> {
            // Polls the volatile flags continuously and draws one frame each time it finds
            // mIsDrawing raised; the loop ends when surfaceDestroyed sets mIsDestroyed.
            while (!mIsDestroyed) {//循环刷新Surface直到销毁
                if (mIsDrawing)
                    draw();
            }
        });
        mRenderThread = thread;
        thread.start();
    }

    /**
     * No work here; layout size reaches the view through onSizeChanged, which recomputes maxLines.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * 销毁Surface时触发回调
     *
     * @param holder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Ends the render loop of the thread started in surfaceCreated and waits for it to finish.
        mIsDestroyed = true;
        if (mRenderThread != null) {
            try {
                mRenderThread.join();
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the interrupt status, so it is set again
                // for the caller to see.
                Thread.currentThread().interrupt();
            }
            mRenderThread = null;
        }
    }

    /**
     * 刷新页面
     */
    private synchronized void draw() {
        // Lowered before every frame, even a failed one, so a new frame is drawn only after
        // a notifyDataN, clearData or switch call raises the flag again.
        mIsDrawing = false;
        try {
            //获得mCanvas，先锁定当前surfaceView的画布
            mCanvas = mHolder.lockCanvas();
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);//每次清空画布
            drawBack(mCanvas);//先画背景再画波形
            // Leads 0–5 draw into the left half and 6–11 into the right; all of them share mPath.
            drawCanvas0(mCanvas);
            drawCanvas1(mCanvas);
            drawCanvas2(mCanvas);
            drawCanvas3(mCanvas);
            drawCanvas4(mCanvas);
            drawCanvas5(mCanvas);
            drawCanvas6(mCanvas);
            drawCanvas7(mCanvas);
            drawCanvas8(mCanvas);
            drawCanvas9(mCanvas);
            drawCanvas10(mCanvas);
            drawCanvas11(mCanvas);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Posting only a canvas that was actually locked hands the buffer back, so the
                // next lockCanvas can succeed.
                if (mCanvas != null) {
                    //将画布显示
                    mHolder.unlockCanvasAndPost(mCanvas);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties all twelve buffers and resets the cursors, then raises the flag so the render thread
     * paints a frame with only the grid.
     */
    public void clearData() {
        mIsDrawing = false;
        clearEcgData();
        mIsDrawing = true;
    }

    /**
     * Resets the shared buffer state without touching the flag; clearData and the switch methods
     * lower mIsDrawing before calling it and raise it afterwards.
     */
    private void clearEcgData() {
        index0 = 0;
        index1 = 0;
        index2 = 0;
        index3 = 0;
        index4 = 0;
        index5 = 0;
        index6 = 0;
        index7 = 0;
        index8 = 0;
        index9 = 0;
        index10 = 0;
        index11 = 0;
        data0.clear();
        data1.clear();
        data2.clear();
        data3.clear();
        data4.clear();
        data5.clear();
        data6.clear();
        data7.clear();
        data8.clear();
        data9.clear();
        data10.clear();
        data11.clear();
    }

    /**
     * Repaints only the background on the calling thread and keeps the buffers, so the next
     * notifyDataN draws the stored traces again.
     */
    public void clearWave() {
        mIsDrawing = false;
        drawBackWhenCreate();
    }

    /**
     * 背景绘制
     */
    private void drawBackWhenCreate() {
        // lockCanvas may return null when the surface is not ready; drawBack then returns at once
        // and nothing is posted.
        mCanvas = mHolder.lockCanvas();//获取画布
        drawBack(mCanvas);
        if (mCanvas != null) {
            //将画布显示
            mHolder.unlockCanvasAndPost(mCanvas);
        }
    }

    /**
     * Vertical centre of a row: the height is cut into twelfths (integer division), rows sit on
     * odd twelfths, and leads n and n+6 share a row. For example, 1080 px gives partHeight 90 and
     * centres at 90, 270, 450, 630, 810 and 990. An index outside 0–11 returns 0, the top edge.
     */
    public float getBaseLineHeight(int index) {
        int partHeight = mHeight/12;
        switch (index) {
            case 0:
            case 6:
                return partHeight;
            case 1:
            case 7:
                return 3 * partHeight;
            case 2:
            case 8:
                return 5 * partHeight;
            case 3:
            case 9:
                return 7 * partHeight;
            case 4:
            case 10:
                return 9 * partHeight;
            case 5:
            case 11:
                return 11 * partHeight;
        }

        return 0;
    }

    /**
     * Left edge of the half that holds the lead: 0 for leads 0–5 and mWidth/2 for 6–11; drawTags
     * uses it to place the labels.
     */
    public float getBaseLineLineWidth(int index) {
        if (index <= 5) {
            return 0;
        }

        return mWidth / 2;
    }

    /**
     * Right edge of that half: mWidth/2 for leads 0–5 and mWidth for 6–11; drawTags places each
     * tag bar 20 mm to the left of it.
     */
    private float getBaseDividerWidth(int index) {
        if (index <= 5) {
            return mWidth/2;
        }

        return mWidth;
    }

    private void drawDivider(Canvas canvas) {

        mTextPaint.setStrokeWidth(3);
        float baseLineHeight;
        baseLineHeight = mHeight/6;
        canvas.drawLine(0, baseLineHeight,mWidth,baseLineHeight,mTextPaint);
        baseLineHeight = mHeight/3;
        canvas.drawLine(0,baseLineHeight,mWidth,baseLineHeight,mTextPaint);
        baseLineHeight = mHeight/2;
        canvas.drawLine(0,baseLineHeight,mWidth,baseLineHeight,mTextPaint);
        baseLineHeight = mHeight*2/3;
        canvas.drawLine(0,baseLineHeight,mWidth,baseLineHeight,mTextPaint);
        baseLineHeight = mHeight*5/6;
        canvas.drawLine(0,baseLineHeight,mWidth,baseLineHeight,mTextPaint);
        canvas.drawLine(mWidth/2,0,mWidth/2,mHeight,mTextPaint);
    }

    protected Paint mTextPaint;
    protected Paint mTagPaint;

    /**
     * Draws each label 20 px right of its half's left edge, with the text baseline 1 px below the
     * row centre. Then it draws a vertical bar one big square (5 mm) tall, centred on each row, 20
     * mm left of the half's right edge. mTextPaint keeps the last stroke width set here.
     */
    private void drawTags(Canvas canvas) {

        mTextPaint.setStrokeWidth(3);
        for (int i = 0; i < labels.length; i++) {
            String text = labels[i];
            float baseLineHeight = getBaseLineHeight(i);
            canvas.drawText(text, getBaseLineLineWidth(i) + 20, baseLineHeight + 1, mTextPaint);
        }

        // The thicker stroke is set only after the text is drawn, so it affects the bars alone.
        mTextPaint.setStrokeWidth(6);
        for (int i = 0; i < labels.length; i++) {
            float baseLineHeight = getBaseLineHeight(i);
            float baseLineWidth = getBaseDividerWidth(i);
            canvas.drawLine(baseLineWidth - 4 * mXGridWidth, baseLineHeight - mYGridWidth/2, baseLineWidth - 4 * mXGridWidth, baseLineHeight + mYGridWidth/2, mTextPaint);
        }
    }

    /**
     * 背景绘制
     */
    private void drawBack(Canvas canvas) {
        // draw() and drawBackWhenCreate can pass the null canvas that lockCanvas returns.
        if (canvas == null)
            return;
        //背景填充
        canvas.drawColor(mBackgroundColor);

        //网格绘制
        int col = mWidth / mSGridWidth;//获取列数(pix) 直接去掉小数点
        int row = mHeight / mSGridWidth;//获取行数(pix)
        mPaint.setColor(mSGridColor);
        mPaint.setStrokeWidth(2);//画笔粗细

        int c1 = 0;
        int co1 = col + 1;
        //绘制竖线
        while (c1 < co1) {
            canvas.drawLine(mSGridWidth * c1, 0, mSGridWidth * c1, mHeight, mPaint);
            ++c1;
        }
        int r1 = 0;
        //绘制横线
        int rc1 = row + 1;
        while (r1 < rc1) {
            canvas.drawLine(0, mSGridWidth * r1, mWidth, mSGridWidth * r1, mPaint);
            ++r1;
        }

        //获取行列数
        int rv = (int) (mWidth / mXGridWidth + 0.5f);
        int rr = (int) (mHeight / mYGridWidth + 0.5f);
        //画横线
        for (int i = 0; i < rr + 1; i++) {
            mPaint.setColor(mGridColor);
            canvas.drawLine(0, i * mYGridWidth, mWidth, i * mYGridWidth, mPaint);
        }
        mPaint.setColor(mGridColor);
        //画竖线
        for (int i = 0; i < rv + 1; i++) {
            canvas.drawLine(i * mXGridWidth, 0, i * mXGridWidth, mHeight, mPaint);
        }


        // Labels and tag bars are drawn last so they sit on top of the grid.
        drawTags(canvas);
    }

    /**
     * Joins consecutive stored samples with line segments; sample i sits at x = i × xaxis + 10 mm,
     * and its y is already absolute. Before the list is full, every segment uses mPath's current
     * colour. Once it is full, segments ending at slots index0 − transparentPoints through index0
     * are transparent, which with the default paint mode leaves the grid showing. Slot index0 − 1
     * holds the newest sample and slot index0 the oldest, so this hides the jump between them and
     * about 2 mm of the newest trace.
     */
    private void drawCanvas0(Canvas canvas) {

        for (int i = 1; i < data0.size(); i++) {
            float lastX = (i - 1) * xaxis + mXGridWidth * 2;
            float lastY = data0.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2;
            float ecgY = data0.get(i);

            // 实现滚动效果
            if (data0.size() >= maxLines) {
                // The range does not wrap below slot 1: index0 = 5 with 20 gap points hides only
                // segments 1–5, and index0 = 0 hides none.
                if (i <= index0 && i >= index0 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    /**
     * Draws lead 1 the same way as lead 0, with its own list and cursor; its row comes from the
     * stored Y values, not from this method.
     */
    private void drawCanvas1(Canvas canvas) {
        for (int i = 1; i < data1.size(); i++) {
            float lastX = (i - 1) * xaxis + mXGridWidth * 2;
            float lastY = data1.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2;
            float ecgY = data1.get(i);

            // 实现滚动效果
            if (data1.size() >= maxLines) {
                if (i <= index1 && i >= index1 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    /**
     * Lead 2, drawn from data2 with index2 as the gap position.
     */
    private void drawCanvas2(Canvas canvas) {

        for (int i = 1; i < data2.size(); i++) {
            float lastX = (i - 1) * xaxis + mXGridWidth * 2;
            float lastY = data2.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2;
            float ecgY = data2.get(i);

            // 实现滚动效果
            if (data2.size() >= maxLines) {
                if (i <= index2 && i >= index2 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    /**
     * Lead 3, drawn from data3 with index3 as the gap position.
     */
    private void drawCanvas3(Canvas canvas) {

        for (int i = 1; i < data3.size(); i++) {
            float lastX = (i - 1) * xaxis + mXGridWidth * 2;
            float lastY = data3.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2;
            float ecgY = data3.get(i);

            // 实现滚动效果
            if (data3.size() >= maxLines) {
                if (i <= index3 && i >= index3 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    /**
     * Lead 4, drawn from data4 with index4 as the gap position.
     */
    private void drawCanvas4(Canvas canvas) {

        for (int i = 1; i < data4.size(); i++) {
            float lastX = (i - 1) * xaxis + mXGridWidth * 2;
            float lastY = data4.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2;
            float ecgY = data4.get(i);

            // 实现滚动效果
            if (data4.size() >= maxLines) {
                if (i <= index4 && i >= index4 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    /**
     * Lead 5, the last lead in the left half.
     */
    private void drawCanvas5(Canvas canvas) {

        for (int i = 1; i < data5.size(); i++) {
            float lastX = (i - 1) * xaxis + mXGridWidth * 2;
            float lastY = data5.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2;
            float ecgY = data5.get(i);

            // 实现滚动效果
            if (data5.size() >= maxLines) {
                if (i <= index5 && i >= index5 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    /**
     * First right-half lead: drawn like drawCanvas0 but shifted right by mWidth / 2 (integer
     * division), so x starts 10 mm into the right half.
     */
    private void drawCanvas6(Canvas canvas) {
        for (int i = 1; i < data6.size(); i++) {
            float lastX = (i - 1) * xaxis + mXGridWidth * 2 + mWidth / 2;
            float lastY = data6.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2  + mWidth / 2;
            float ecgY = data6.get(i);

            // 实现滚动效果
            if (data6.size() >= maxLines) {
                if (i <= index6 && i >= index6 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    private void drawCanvas7(Canvas canvas) {

        for (int i = 1; i < data7.size(); i++) {
            // The terms are in a different order, but the x offsets equal those of drawCanvas6.
            float lastX = (i - 1) * xaxis + mWidth / 2 + mXGridWidth * 2;
            float lastY = data7.get(i - 1);
            float ecgX = i * xaxis + mWidth / 2 + mXGridWidth * 2;
            float ecgY = data7.get(i);

            // 实现滚动效果
            if (data7.size() >= maxLines) {
                if (i <= index7 && i >= index7 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    private void drawCanvas8(Canvas canvas) {

        for (int i = 1; i < data8.size(); i++) {
            // The doubled plus is a unary plus, so this is the same offset as in drawCanvas6.
            float lastX = (i - 1) * xaxis + mXGridWidth * 2 + + mWidth / 2;
            float lastY = data8.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2 + + mWidth / 2;
            float ecgY = data8.get(i);

            // 实现滚动效果
            if (data8.size() >= maxLines) {
                if (i <= index8 && i >= index8 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    private void drawCanvas9(Canvas canvas) {

        for (int i = 1; i < data9.size(); i++) {
            // Lead 9, right half, with the same offset and gap rule.
            float lastX = (i - 1) * xaxis + mXGridWidth * 2 + + mWidth / 2;
            float lastY = data9.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2 + + mWidth / 2;
            float ecgY = data9.get(i);

            // 实现滚动效果
            if (data9.size() >= maxLines) {
                if (i <= index9 && i >= index9 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    private void drawCanvas10(Canvas canvas) {

        for (int i = 1; i < data10.size(); i++) {
            // Lead 10, right half, with the same offset and gap rule.
            float lastX = (i - 1) * xaxis + mXGridWidth * 2 + + mWidth / 2;
            float lastY = data10.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2 + + mWidth / 2;
            float ecgY = data10.get(i);

            // 实现滚动效果
            if (data10.size() >= maxLines) {
                if (i <= index10 && i >= index10 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    /**
     * Lead 11, the last lead in the right half.
     */
    private void drawCanvas11(Canvas canvas) {
        for (int i = 1; i < data11.size(); i++) {
            float lastX = (i - 1) * xaxis + mXGridWidth * 2 + + mWidth / 2;
            float lastY = data11.get(i - 1);
            float ecgX = i * xaxis + mXGridWidth * 2 + + mWidth / 2;
            float ecgY = data11.get(i);

            // 实现滚动效果
            if (data11.size() >= maxLines) {
                if (i <= index11 && i >= index11 - transparentPoints)
                    mPath.setColor(Color.TRANSPARENT);
                else
                    mPath.setColor(Color.parseColor("#565756"));
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            } else {
                canvas.drawLine(lastX, lastY, ecgX, ecgY, mPath);
            }
        }
    }

    /**
     * Stores a batch of samples for lead 0 and requests a frame. Each value becomes a canvas Y:
     * value × yPixelPerMm × enhance × zoom, negated because canvas Y grows downward, plus the row
     * centre picked by the sample's own type field rather than by the lead number. For example,
     * value 100 at 16.54 px/mm and enhance 10 gives −81, i.e. 81 px above the row centre. The
     * method is synchronized with draw(), so a frame never sees part of a batch.
     */
    public synchronized void notifyData0(ArrayList<EcgWaveData> datas) {
        // Drops the whole batch until onSizeChanged sets a positive maxLines; this also keeps the
        // cursor from wrapping at 0.
        if (maxLines <= 0) return;
        // type0 tracks the type of the current run of samples; tmp holds the cursor position at
        // the start of the batch.
        int type0 = -1;
        int tmp = index0;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            // When the type changes within a batch, the cursor returns to the batch start, so once
            // the list is full each new-type run overwrites the slots the previous run wrote.
            // Before the list is full, add still appends at the end, so only the cursor moves
            // back.
            if (type0 != data.type) {
                index0 = tmp;
                type0 = data.type;
            }
            // A full list has the slot at the cursor replaced, which keeps its size at maxLines; a
            // list that is not yet full has the value appended at the end.
            if (data0.size() >= maxLines) {
                data0.remove(index0);
                data0.add(index0, value + getBaseLineHeight(data.type));
            } else {
                data0.add(value + getBaseLineHeight(data.type));
            }
            index0++;
            // Wraps the cursor: with maxLines 600, writing slot 599 sets it to 0, so the next
            // sample replaces the oldest slot, 0.
            if (index0 >= maxLines) {
                index0 = 0;
            }
        }
        // Requests one frame from the render thread; draw() lowers the flag again when it starts it.
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data1 and index1; the row again comes from each sample's type.
     */
    public synchronized void notifyData1(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index1;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index1 = tmp;
                type0 = data.type;
            }
            if (data1.size() >= maxLines) {
                data1.remove(index1);
                data1.add(index1, value + getBaseLineHeight(data.type));
            } else {
                data1.add(value + getBaseLineHeight(data.type));
            }
            index1++;
            if (index1 >= maxLines) {
                index1 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data2 and index2.
     */
    public synchronized void notifyData2(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index2;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index2 = tmp;
                type0 = data.type;
            }
            if (data2.size() >= maxLines) {
                data2.remove(index2);
                data2.add(index2, value + getBaseLineHeight(data.type));
            } else {
                data2.add(value + getBaseLineHeight(data.type));
            }
            index2++;
            if (index2 >= maxLines) {
                index2 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data3 and index3.
     */
    public synchronized void notifyData3(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index3;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index3 = tmp;
                type0 = data.type;
            }
            if (data3.size() >= maxLines) {
                data3.remove(index3);
                data3.add(index3, value + getBaseLineHeight(data.type));
            } else {
                data3.add(value + getBaseLineHeight(data.type));
            }
            index3++;
            if (index3 >= maxLines) {
                index3 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data4 and index4.
     */
    public synchronized void notifyData4(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index4;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index4 = tmp;
                type0 = data.type;
            }
            if (data4.size() >= maxLines) {
                data4.remove(index4);
                data4.add(index4, value + getBaseLineHeight(data.type));
            } else {
                data4.add(value + getBaseLineHeight(data.type));
            }
            index4++;
            if (index4 >= maxLines) {
                index4 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data5 and index5.
     */
    public synchronized void notifyData5(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index5;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index5 = tmp;
                type0 = data.type;
            }
            if (data5.size() >= maxLines) {
                data5.remove(index5);
                data5.add(index5, value + getBaseLineHeight(data.type));
            } else {
                data5.add(value + getBaseLineHeight(data.type));
            }
            index5++;
            if (index5 >= maxLines) {
                index5 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data6 and index6; drawCanvas6 adds the right-half x offset when it
     * draws.
     */
    public synchronized void notifyData6(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index6;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index6 = tmp;
                type0 = data.type;
            }
            if (data6.size() >= maxLines) {
                data6.remove(index6);
                data6.add(index6, value + getBaseLineHeight(data.type));
            } else {
                data6.add(value + getBaseLineHeight(data.type));
            }
            index6++;
            if (index6 >= maxLines) {
                index6 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data7 and index7.
     */
    public synchronized void notifyData7(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index7;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index7 = tmp;
                type0 = data.type;
            }
            if (data7.size() >= maxLines) {
                data7.remove(index7);
                data7.add(index7, value + getBaseLineHeight(data.type));
            } else {
                data7.add(value + getBaseLineHeight(data.type));
            }
            index7++;
            if (index7 >= maxLines) {
                index7 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data8 and index8.
     */
    public synchronized void notifyData8(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index8;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index8 = tmp;
                type0 = data.type;
            }
            if (data8.size() >= maxLines) {
                data8.remove(index8);
                data8.add(index8, value + getBaseLineHeight(data.type));
            } else {
                data8.add(value + getBaseLineHeight(data.type));
            }
            index8++;
            if (index8 >= maxLines) {
                index8 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data9 and index9.
     */
    public synchronized void notifyData9(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index9;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index9 = tmp;
                type0 = data.type;
            }
            if (data9.size() >= maxLines) {
                data9.remove(index9);
                data9.add(index9, value + getBaseLineHeight(data.type));
            } else {
                data9.add(value + getBaseLineHeight(data.type));
            }
            index9++;
            if (index9 >= maxLines) {
                index9 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data10 and index10.
     */
    public synchronized void notifyData10(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index10;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index10 = tmp;
                type0 = data.type;
            }
            if (data10.size() >= maxLines) {
                data10.remove(index10);
                data10.add(index10, value + getBaseLineHeight(data.type));
            } else {
                data10.add(value + getBaseLineHeight(data.type));
            }
            index10++;
            if (index10 >= maxLines) {
                index10 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Same as notifyData0, for data11 and index11, the last lead list.
     */
    public synchronized void notifyData11(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int type0 = -1;
        int tmp = index11;
        for (EcgWaveData data : datas) {
            type0 = (type0 == -1) ? data.type : type0;
            float value = -(data.value * yPixelPerMm * enhance * zoom);
            if (type0 != data.type) {
                index11 = tmp;
                type0 = data.type;
            }
            if (data11.size() >= maxLines) {
                data11.remove(index11);
                data11.add(index11, value + getBaseLineHeight(data.type));
            } else {
                data11.add(value + getBaseLineHeight(data.type));
            }
            index11++;
            if (index11 >= maxLines) {
                index11 = 0;
            }
        }
        // Requests one frame; draw() lowers the flag again when it starts.
        mIsDrawing = true;
    }
}
