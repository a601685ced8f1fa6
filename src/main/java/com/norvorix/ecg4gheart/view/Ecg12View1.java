/*
 * Draws a 12-lead ECG on a SurfaceView as two columns of six rows over a millimetre grid sized
 * from the display's real dpi. Callers push samples through notifyData0 to notifyData11. Each one
 * turns the values into screen y positions, writes them into that lead's ring buffer at its write
 * index, then raises mIsDrawing. A background thread started in surfaceCreated polls mIsDrawing
 * and work; draw repaints grid, labels and all twelve traces once, then lowers the flag, so one
 * frame follows each push. draw and the notify methods share the object's lock, and the speed and
 * gain setters clear the buffers before recomputing scale factors.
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
 * Holds twelve sample buffers, their write indexes and the pixel scale factors that both the
 * producer methods and the draw thread read.
 */
public class Ecg12View1 extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Left empty: width, height and maxLines come from onSizeChanged, and the draw thread reads
     * those fields directly.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    /**
     * 波纹颜色
     */
    protected int mWaveColor = Color.parseColor("#08D205");
    /**
     * View 的背景色
     */
    protected int mBackgroundColor=Color.parseColor("#0E090D");
    /**
     * Colour of the 5 mm grid lines; also the colour drawBack restores on mPaint before the big
     * grid.
     */
    protected int mGridColor = Color.parseColor("#605C5F");
    /**
     * Colour of the fine grid drawn every mSGridWidth pixels.
     */
    protected int mSGridColor = Color.parseColor("#1D1C1D");
    /**
     * Fine grid spacing in raw pixels, unlike the big grid, which is sized in millimetres from
     * dpi.
     */
    protected int mSGridWidth = 10;


    // 网格每行、列的宽度

    protected float mYGridWidth; // 网格每列宽度
    /**
     * Both hold 5 mm in pixels; mXGridWidth also sets each trace's left inset of two big squares
     * (10 mm) and enters maxLines.
     */
    protected float mXGridWidth;  // 网格每行宽度
    protected Paint mTextPaint;
    /**
     * Paint for wave segments; the drawCanvas methods switch its colour between mWaveColor and
     * transparent to cut the moving gap.
     */
    protected Paint mPath;//绘制点的paint
    protected int mWidth;//view的宽
    protected int mHeight;//view的高
    /**
     * Display density read in initView.
     */
    protected float scale;//分辨率系数
    protected Paint mPaint;//绘制小方格的paint
    protected Paint mTagPaint;

    /**
     * Holder whose canvas is locked once per frame in draw and once in drawBackWhenCreate.
     */
    private SurfaceHolder mHolder;
    /**
     * Canvas of the frame being drawn; set by both draw and drawBackWhenCreate.
     */
    private Canvas mCanvas;
    /**
     * Per-lead buffers of ready-to-draw y pixel values, one per sample, grown up to maxLines and
     * then overwritten in place; data0 to data5 are drawn in the left column, data6 to data11 in
     * the right.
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
     * Write heads: the slot the next sample replaces once a buffer is full, wrapping to 0 at
     * maxLines, and the right end of the transparent gap in that lead's trace.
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
    private Context context;
    /**
     * Raised by every notifyData call and the setters, lowered by draw after each frame, so the
     * thread paints once per update rather than on every loop.
     */
    public volatile boolean mIsDrawing = false;
    /**
     * Ends the draw thread's loop; set in surfaceDestroyed, reset in surfaceCreated.
     */
    private volatile boolean mIsDestroyed=false;
    /**
     * Thread running the paint loop; joined and dropped when the surface goes away.
     */
    private Thread mDrawThread;

    private float xdpi;
    private float ydpi;
    /**
     * Pixels per millimetre, from dpi divided by 25.4; all grid and wave scaling derive from these
     * two.
     */
    private float xPixelPerMm;  // 每毫米对应的X轴像素数
    private float yPixelPerMm;  // 每毫米对应的Y轴像素数
    private float mv;

    /**
     * Horizontal pixels per sample, so sample i of a column sits at i * xaxis plus the inset.
     */
    float xaxis;         // 间隔多少x，理想状态为一个点，实际运用中由于计算问题可能为多点
    float yaxis;
    /**
     * Same factor that notifyData applies inline to each sample value: yPixelPerMm * enhance *
     * zoom.
     */
    private float range;
    /**
     * Samples hidden ahead of the write head, covering about 2 mm of trace.
     */
    private int transparentPoints;  // 波纹清除模式区域内有多少个透明的点

    /**
     * With xSpeed 25 and sampleRate 250 each sample advances 0.1 mm; switchXSpeed replaces
     * xSpeed's role with its own argument.
     */
    private float xSpeed = 25;     // 波纹纸移动速度 单位 25 mm/s
    private float sampleRate = 250;  // 采样率 ，缺省：采样率250
    /**
     * Vertical offset of a sample is value * yPixelPerMm * enhance * zoom; with enhance 10 and
     * zoom 0.0049 a value of 100 lands 4.9 mm above its baseline.
     */
    private float enhance = 10;
    private float zoom = 0.0049f;

    /**
     * Buffer capacity per lead, i.e. how many samples fit in one column; zero until onSizeChanged
     * runs, and notifyData drops input while it is zero or less.
     */
    int maxLines;
    /**
     * These three are read from dimension resources in initView.
     */
    int waveHeight;
    int waveMargin;
    int waveMargin1;

    // switch this value for stop the wave
    private volatile boolean work = true;
    /**
     * Lead names from R.array.array_ecg_lead_12; label i is drawn at lead i's row and column.
     */
    public String[] labels;

    /**
     * Every constructor keeps the context and calls initView, which casts it to Activity, so the
     * view must be created with an Activity context.
     */
    public Ecg12View1(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public Ecg12View1(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public Ecg12View1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public Ecg12View1(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    /**
     * Registers the surface callback and computes all millimetre-based sizes before any size or
     * data arrives; maxLines is left for onSizeChanged because it needs the view width.
     */
    private void initView() {
        labels = getResources().getStringArray(R.array.array_ecg_lead_12);
        mHolder = getHolder();
        mHolder.addCallback(this);
        // A transparent format lets draw start each frame by clearing to transparent before
        // painting the background.
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        setFocusable(true);
        setFocusableInTouchMode(true);
        /**
         * 会保持View所在的Activity一直处于唤醒状态
         * 使得View处于焦点时，屏幕常量
         */
        setKeepScreenOn(true);
        // Real metrics cover the whole display; only density and the two dpi values are used.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        scale = dm.density;


        // Physical pixels per inch on each axis, so 5 mm squares keep their size across screens.
        xdpi = dm.xdpi; //1英寸像素的个数
        ydpi = dm.ydpi;
        // 毫米英寸转换系数
        xPixelPerMm = xdpi / 25.4f;
        yPixelPerMm = ydpi / 25.4f;
        // 每个大格子对应的像素宽度
        mXGridWidth = xPixelPerMm * 5;
        // Example: at 400 dpi, yPixelPerMm is about 15.75 and a big square is about 78.7 px.
        mYGridWidth = yPixelPerMm * 5;
        //绘制点的paint
        mPath = new Paint();
        mPath.setAntiAlias(true);
        mPath.setColor(mWaveColor);
        mPath.setStrokeWidth(3f);

        waveHeight = context.getResources().getDimensionPixelSize(R.dimen.wave_height);
        waveMargin = context.getResources().getDimensionPixelSize(R.dimen.wave_margin);
        waveMargin1 = context.getResources().getDimensionPixelSize(R.dimen.wave_margin1);

        // Example at 400 dpi: 25 / 250 = 0.1 mm per sample, times 15.75 gives xaxis of about 1.575
        // px.
        float xmm = xSpeed / sampleRate;    // 单位数据需要的毫米数
        xaxis = xmm * xPixelPerMm;          // 转化成像素数
        range = yPixelPerMm * enhance * zoom;
        // 2 mm in pixels divided by pixels per sample, rounded: 31.5 / 1.575 + 0.5 gives 20
        // samples at 25 mm/s.
        transparentPoints = (int) (xPixelPerMm * 2 / xaxis + 0.5f);

        // Grid paint; drawBack resets its colour and stroke for each grid pass.
        mPaint = new Paint();
        mPaint.setColor(mGridColor);
        mPaint.setStrokeWidth(2);
        mPath.setAntiAlias(true);

        mTagPaint = new Paint();
        mTagPaint.setColor(mWaveColor);
        mTagPaint.setStrokeWidth(2);

        // Bold text paint used for lead labels and divider lines.
        mTextPaint = new Paint();
        mTextPaint.setColor(mWaveColor);
        mTextPaint.setTextSize(30);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStrokeWidth(2.5f);
        mTextPaint.setFakeBoldText(true); //是否加粗
    }

    // 是否停止波形
    public void setWork(boolean work) {
        // Pauses painting only: the thread keeps looping and notifyData keeps storing samples
        // while work is false.
        this.work = work;
    }

    // 切换走纸速度 (mm/s)
    public void switchXSpeed(float druation) {
        // The argument is taken as paper speed in mm/s. Drawing is lowered and buffers emptied
        // first, because stored samples were placed for the old xaxis and maxLines. Example at 400
        // dpi and 50 mm/s: xaxis becomes about 3.15 px and transparentPoints 10.
        mIsDrawing = false;
        clearEcgData();
        float xmm = druation / sampleRate;
        xaxis = xmm * xPixelPerMm;
        // Usable width is the view minus five big squares, in samples, halved for two columns; at
        // 1080 px wide and 400 dpi: (1080 - 393.7) / 1.575 gives 435, halved to 217.
        maxLines = (int) ((mWidth - mXGridWidth * 5) / xaxis) / 2;
        transparentPoints = (int) (xPixelPerMm * 2 / xaxis + 0.5f);
        mIsDrawing = true;
    }

    /**
     * Gain change: buffers are cleared because they hold y pixels already scaled with the old
     * enhance; later samples use the new value.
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
        // Width and height feed every row, column and grid position; maxLines is recomputed here
        // with the current xaxis, but the buffers are not cleared.
        mWidth = w;
        mHeight = h;
        maxLines = (int) ((mWidth - mXGridWidth * 5) / xaxis) / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Reset so a recreated surface can start a new thread; the grid is painted at once so the
        // view is not blank before the first samples.
        mIsDestroyed = false;
        drawBackWhenCreate();

        // Polls without sleeping; a frame is drawn only when samples or a setter have raised
        // mIsDrawing and work is true.
        mDrawThread = new Thread(() -> {
            while (!mIsDestroyed) {
                // 开始画
                if (mIsDrawing && work) {
                    draw();
                }
            }
        });
        mDrawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Lowering the flag lets the loop end; join blocks this caller until any frame in progress
        // is posted, so the surface is not used after this callback returns.
        mIsDestroyed = true;
        if (mDrawThread != null) {
            try {
                mDrawThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mDrawThread = null;
        }
    }

    /**
     * Synchronized with the notify methods, so no buffer changes while it is read. Each frame
     * clears the surface, paints grid and labels, then every trace in lead order, so traces sit
     * above the grid.
     */
    private synchronized void draw() {
        try {
            mCanvas = mHolder.lockCanvas();
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawBack(mCanvas);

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
                // The canvas is posted only if locked, and mIsDrawing is lowered even after a
                // failed frame, so the loop waits for the next update.
                if (mCanvas != null) mHolder.unlockCanvasAndPost(mCanvas);
                mIsDrawing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 清除data数据
    public void clearData() {
        // Empties all buffers, then raises mIsDrawing so the next frame shows only the bare grid.
        mIsDrawing = false;
        clearEcgData();
        mIsDrawing = true;
    }

    /**
     * Write heads go back to 0 together with the lists, so the next samples start again at the
     * left of each column.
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

    // 清除所有波形，但是绘图区域还在
    public void clearWave() {
        // Repaints only the background; buffers are kept, so the next notifyData call raises
        // mIsDrawing and the stored traces return.
        mIsDrawing = false;
        drawBackWhenCreate();
    }

    /**
     * lockCanvas can return null when the surface is not ready; drawBack then returns early and
     * nothing is posted.
     */
    private void drawBackWhenCreate() {
        mCanvas = mHolder.lockCanvas();
        drawBack(mCanvas);
        if (mCanvas != null) {
            mHolder.unlockCanvasAndPost(mCanvas);
        }
    }

    // 获取当前路的基准线高度
    public float getBaseLineHeight(int lead) {
        float y;
        // Row centres sit at odd twelfths of the height, halfway between the divider lines at each
        // sixth. Example: mHeight 1200 gives heightX 100, so lead 3 or 9 returns 700. Values
        // outside 0 to 11 return 0, the top edge.
        int heightX = mHeight / 12;
        switch (lead) {
            case 0:
            case 6:
                y = heightX;
                break;
            case 1:
            case 7:
                y = 3 * heightX;
                break;
            case 2:
            case 8:
                y = 5 * heightX;
                break;
            case 3:
            case 9:
                y = 7 * heightX;
                break;
            case 4:
            case 10:
                y = 9 * heightX;
                break;
            case 5:
            case 11:
                y = 11 * heightX;
                break;
            default:
                y = 0;
                break;
        }
        return y;
    }

    // 获取当前路的起始X坐标
    public float getBaseLineLineWidth(int lead) {
        // Leads 6 to 11 start at half the width, using integer division.
        float x = 0;
        if (lead > 5)
            x = mWidth / 2;
        return x;
    }

    /**
     * Right edge of a lead's column: half the width for leads 0 to 5, the full width otherwise.
     */
    private float getBaseDividerWidth(int lead) {
        float x = mWidth;
        if (lead <= 5)
            x = mWidth / 2;
        return x;
    }

    /**
     * 画分隔线
     *
     * @param canvas
     */
    private void drawDivider(Canvas canvas) {
        // Horizontal lines at each sixth of the height split the six rows, and a vertical line at
        // mid-width splits the two columns.
        mTextPaint.setStrokeWidth(3);
        canvas.drawLine( 0,  mHeight/6,  mWidth, mHeight/6,mTextPaint);
        canvas.drawLine( 0,  mHeight/3,  mWidth, mHeight/3,mTextPaint);
        canvas.drawLine( 0,  mHeight/2,  mWidth, mHeight/2,mTextPaint);
        canvas.drawLine( 0,  mHeight*2/3,  mWidth, mHeight*2/3,mTextPaint);
        canvas.drawLine( 0,  mHeight*5/6,  mWidth, mHeight*5/6,mTextPaint);
        canvas.drawLine( mWidth/2,  0,  mWidth/2, mHeight,mTextPaint);
    }

    /**
     * 画标题
     *
     * @param canvas
     */
    private void drawTags(Canvas canvas) {
        // Each label is drawn 20 px into its column with its text baseline just under the lead's
        // row centre; indexes past 11 would land at y 0.
        mTextPaint.setStrokeWidth(3);
        for (int i = 0; i < labels.length; i++) {
            String tag = labels[i];
            float baseHeight = getBaseLineHeight(i);
            canvas.drawText(tag,  getBaseLineLineWidth(i) + 20 , baseHeight + 1, mTextPaint);
        }
    }

    //绘制背景的横向、纵向网格线
    private void drawBack(Canvas canvas) {

        // A null canvas from lockCanvas is skipped rather than drawn on.
        if (canvas == null) {
            return;
        }
        canvas.drawColor(mBackgroundColor);

        //网格见的间距
        int widthGrid = mWidth / mSGridWidth;
        // Counts of fine lines; the loops below draw one extra so both edges get a line, e.g. 1080
        // px wide gives 109 lines from 0 to 1080.
        int heightGrid = mHeight / mSGridWidth;
        mPaint.setColor(mSGridColor);
        mPaint.setStrokeWidth(2);
        // 小格子
        for (int i = 0; i < widthGrid + 1; i++) {
            canvas.drawLine(i * mSGridWidth,0, i * mSGridWidth,  mHeight, mPaint);
        }
        for (int i = 0; i < heightGrid + 1; i++) {
            canvas.drawLine(0, i * mSGridWidth,mWidth,i * mSGridWidth, mPaint);
        }

        // 大格子
        //大格子的个数
        int xLineNum = (int) (mWidth / mXGridWidth + 0.5);
        int yLineNum = (int) (mHeight / mYGridWidth + 0.5);

        // 绘制YGrid
        for (int i = 0; i < yLineNum + 1; i++) {
            mPaint.setColor(mGridColor);
            mPaint.setAntiAlias(true);
            canvas.drawLine(0,i * mYGridWidth, mWidth, i * mYGridWidth,mPaint);
        }

        mPaint.setColor(mGridColor);
        // 绘制XGrid
        for (int i = 0; i < xLineNum + 1; i++) {
            // 画竖线
            canvas.drawLine(i * mXGridWidth, 0, i * mXGridWidth,  mHeight, mPaint);
        }
        // Labels are drawn last so grid lines do not cover them.
        drawTags(canvas);
    }

    // draw ECG wave
    private void drawCanvas0(Canvas canvas) {
        // Segment i joins sample i-1 to sample i, so a buffer of n samples gives n-1 segments; an
        // empty or single-sample buffer draws nothing.
        for (int i = 1; i < data0.size(); i++) {
            // Samples sit at fixed x slots from a 10 mm inset; overwriting a slot changes only its
            // height, which makes the sweep effect.
            float xStart = (i - 1) * xaxis + mXGridWidth * 2;
            float xEnd = i * xaxis + mXGridWidth * 2;
            // Once full, segments from index0 - transparentPoints up to index0 are drawn
            // transparent, leaving a gap just ahead of where the next sample is written. Near the
            // start the gap does not wrap: index0 = 5 hides only segments 1 to 5.
            if (data0.size() >= maxLines) {
                if (i <= index0 && i >= index0 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data0.get(i - 1), xEnd, data0.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data0.get(i - 1), xEnd, data0.get(i), mPath);
            }
        }
    }

    /**
     * Same drawing as drawCanvas0 for the second left-column buffer, using index1 for the gap.
     */
    private void drawCanvas1(Canvas canvas) {
        for (int i = 1; i < data1.size(); i++) {
            float xStart = (i - 1) * xaxis + mXGridWidth * 2;
            float xEnd = i * xaxis + mXGridWidth * 2;
            if (data1.size() >= maxLines) {
                if (i <= index1 && i >= index1 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data1.get(i - 1), xEnd, data1.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data1.get(i - 1), xEnd, data1.get(i), mPath);
            }
        }
    }

    /**
     * Third left-column trace; its vertical position comes entirely from the y values stored in
     * data2.
     */
    private void drawCanvas2(Canvas canvas) {
        for (int i = 1; i < data2.size(); i++) {
            float xStart = (i - 1) * xaxis + mXGridWidth * 2;
            float xEnd = i * xaxis + mXGridWidth * 2;
            if (data2.size() >= maxLines) {
                if (i <= index2 && i >= index2 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data2.get(i - 1), xEnd, data2.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data2.get(i - 1), xEnd, data2.get(i), mPath);
            }
        }
    }

    /**
     * Fourth left-column trace with gap at index3.
     */
    private void drawCanvas3(Canvas canvas) {
        for (int i = 1; i < data3.size(); i++) {
            float xStart = (i - 1) * xaxis + mXGridWidth * 2;
            float xEnd = i * xaxis + mXGridWidth * 2;
            if (data3.size() >= maxLines) {
                if (i <= index3 && i >= index3 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data3.get(i - 1), xEnd, data3.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data3.get(i - 1), xEnd, data3.get(i), mPath);
            }
        }
    }

    /**
     * Fifth left-column trace with gap at index4.
     */
    private void drawCanvas4(Canvas canvas) {
        for (int i = 1; i < data4.size(); i++) {
            float xStart = (i - 1) * xaxis + mXGridWidth * 2;
            float xEnd = i * xaxis + mXGridWidth * 2;
            if (data4.size() >= maxLines) {
                if (i <= index4 && i >= index4 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data4.get(i - 1), xEnd, data4.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data4.get(i - 1), xEnd, data4.get(i), mPath);
            }
        }
    }

    /**
     * Last left-column trace; its x range ends near half the width because maxLines was halved for
     * two columns.
     */
    private void drawCanvas5(Canvas canvas) {
        for (int i = 1; i < data5.size(); i++) {
            float xStart = (i - 1) * xaxis + mXGridWidth * 2;
            float xEnd = i * xaxis + mXGridWidth * 2;
            if (data5.size() >= maxLines) {
                if (i <= index5 && i >= index5 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data5.get(i - 1), xEnd, data5.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data5.get(i - 1), xEnd, data5.get(i), mPath);
            }
        }
    }

    /**
     * First right-column trace: x is shifted by half the view width, so slot 0 sits 10 mm right of
     * the centre line.
     */
    private void drawCanvas6(Canvas canvas) {
        for (int i = 1; i < data6.size(); i++) {
            float xStart = (i - 1) * xaxis + (mXGridWidth * 2) + mWidth / 2;
            float xEnd = i * xaxis + (mXGridWidth * 2) + mWidth / 2;
            if (data6.size() >= maxLines) {
                if (i <= index6 && i >= index6 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data6.get(i - 1), xEnd, data6.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data6.get(i - 1), xEnd, data6.get(i), mPath);
            }
        }
    }

    /**
     * Right-column trace for data7; the half-width shift uses integer division of mWidth.
     */
    private void drawCanvas7(Canvas canvas) {
        for (int i = 1; i < data7.size(); i++) {
            float xStart = (i - 1) * xaxis + mWidth / 2 + (mXGridWidth * 2);
            float xEnd = i * xaxis + mWidth / 2 + (mXGridWidth * 2);
            if (data7.size() >= maxLines) {
                if (i <= index7 && i >= index7 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data7.get(i - 1), xEnd, data7.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data7.get(i - 1), xEnd, data7.get(i), mPath);
            }
        }
    }

    /**
     * Right-column trace for data8 with gap at index8.
     */
    private void drawCanvas8(Canvas canvas) {
        for (int i = 1; i < data8.size(); i++) {
            float xStart = (i - 1) * xaxis + mXGridWidth * 2 + mWidth / 2;
            float xEnd = i * xaxis + mXGridWidth * 2 + mWidth / 2;
            if (data8.size() >= maxLines) {
                if (i <= index8 && i >= index8 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data8.get(i - 1), xEnd, data8.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data8.get(i - 1), xEnd, data8.get(i), mPath);
            }
        }
    }

    /**
     * Right-column trace for data9 with gap at index9.
     */
    private void drawCanvas9(Canvas canvas) {
        for (int i = 1; i < data9.size(); i++) {
            float xStart = (i - 1) * xaxis + mXGridWidth * 2 + mWidth / 2;
            float xEnd = i * xaxis + mXGridWidth * 2 + mWidth / 2;
            if (data9.size() >= maxLines) {
                if (i <= index9 && i >= index9 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data9.get(i - 1), xEnd, data9.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data9.get(i - 1), xEnd, data9.get(i), mPath);
            }
        }
    }

    /**
     * Right-column trace for data10 with gap at index10.
     */
    private void drawCanvas10(Canvas canvas) {
        for (int i = 1; i < data10.size(); i++) {
            float xStart = (i - 1) * xaxis + mXGridWidth * 2 + mWidth / 2;
            float xEnd = i * xaxis + mXGridWidth * 2 + mWidth / 2;
            if (data10.size() >= maxLines) {
                if (i <= index10 && i >= index10 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data10.get(i - 1), xEnd, data10.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data10.get(i - 1), xEnd, data10.get(i), mPath);
            }
        }
    }

    /**
     * Last right-column trace, drawn last in each frame.
     */
    private void drawCanvas11(Canvas canvas) {
        for (int i = 1; i < data11.size(); i++) {
            float xStart = (i - 1) * xaxis + mXGridWidth * 2 + mWidth / 2;
            float xEnd = i * xaxis + mXGridWidth * 2 + mWidth / 2;
            if (data11.size() >= maxLines) {
                if (i <= index11 && i >= index11 - transparentPoints) {
                    mPath.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setStrokeWidth(3);
                    mPath.setColor(mWaveColor);
                }
                canvas.drawLine(xStart, data11.get(i - 1), xEnd, data11.get(i), mPath);
            } else {
                canvas.drawLine(xStart, data11.get(i - 1), xEnd, data11.get(i), mPath);
            }
        }
    }

    /**
     * 装载好了所有的数据为一个ArrayList中所有的数据,使波形从上一个结束的地方衔接起来
     * 添加更新自动绘制下一波
     * 如果类型一致说明是属于一个图形
     * 如果类型不一样,重新记录index的值
     *
     * @param datas
     */
    //第一个通道
    public synchronized void notifyData0(ArrayList<EcgWaveData> datas) {
        // Samples are dropped until onSizeChanged has set a positive maxLines.
        if (maxLines <= 0) return;
        // 总是从index开始取值，因为notifyData总是在集合后面增加数据
        // 有可能集合的大小恰为 maxLines-1，此时不能用集合的size来计取第一条数据
        int tempIndex = index0;
        // oldType is taken from the first point; a later change of type within the same batch
        // rewinds index0 to where this batch began.
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            // Negated because screen y grows downward, so positive values rise above the baseline.
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            // Example with a full buffer, index0 at 5 and types 0, 0, 1, 1: slots 5 and 6 get the
            // type-0 values, then index0 rewinds to 5 and both slots are overwritten by the type-1
            // values, ending at 7.
            if (oldType != type) {
                index0 = tempIndex;
                oldType = type;
            }
            // When full, remove then insert at the same index replaces one slot and keeps the size
            // at maxLines; before that, samples are appended at the end whatever index0 says.
            if (data0.size() >= maxLines) {
                data0.remove(index0);
                data0.add(index0, getBaseLineHeight(type) + newY);
            } else {
                // The baseline comes from the point's type, not from the lead this method feeds,
                // so the row used follows getBaseLineHeight(type).
                data0.add(getBaseLineHeight(type) + newY);
            }
            // Advancing past the last slot wraps to 0, so writing starts again at the left of the
            // column.
            index0++;
            if (index0 >= maxLines) {
                index0 = 0;
            }
        }
        // Raising the flag under the same lock lets the draw thread paint this batch on its next
        // pass.
        mIsDrawing = true;
    }

    /**
     * Same storage rules as notifyData0 for data1 and index1.
     */
    public synchronized void notifyData1(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index1;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index1 = tempIndex;
                oldType = type;
            }
            if (data1.size() >= maxLines) {
                data1.remove(index1);
                data1.add(index1, getBaseLineHeight(type) + newY);
            } else {
                data1.add(getBaseLineHeight(type) + newY);
            }
            index1++;
            if (index1 >= maxLines) {
                index1 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Feeds data2 and index2 with the same wrap and rewind rules.
     */
    public synchronized void notifyData2(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index2;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index2 = tempIndex;
                oldType = type;
            }
            if (data2.size() >= maxLines) {
                data2.remove(index2);
                data2.add(index2, getBaseLineHeight(type) + newY);
            } else {
                data2.add(getBaseLineHeight(type) + newY);
            }
            index2++;
            if (index2 >= maxLines) {
                index2 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Feeds data3 and index3.
     */
    public synchronized void notifyData3(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index3;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index3 = tempIndex;
                oldType = type;
            }
            if (data3.size() >= maxLines) {
                data3.remove(index3);
                data3.add(index3, getBaseLineHeight(type) + newY);
            } else {
                data3.add(getBaseLineHeight(type) + newY);
            }
            index3++;
            if (index3 >= maxLines) {
                index3 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Feeds data4 and index4.
     */
    public synchronized void notifyData4(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index4;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index4 = tempIndex;
                oldType = type;
            }
            if (data4.size() >= maxLines) {
                data4.remove(index4);
                data4.add(index4, getBaseLineHeight(type) + newY);
            } else {
                data4.add(getBaseLineHeight(type) + newY);
            }
            index4++;
            if (index4 >= maxLines) {
                index4 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Feeds data5, the last left-column buffer.
     */
    public synchronized void notifyData5(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index5;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index5 = tempIndex;
                oldType = type;
            }
            if (data5.size() >= maxLines) {
                data5.remove(index5);
                data5.add(index5, getBaseLineHeight(type) + newY);
            } else {
                data5.add(getBaseLineHeight(type) + newY);
            }
            index5++;
            if (index5 >= maxLines) {
                index5 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Feeds data6, drawn in the right column; its y still comes from getBaseLineHeight(type), so
     * type 6 lands in the same row as type 0.
     */
    public synchronized void notifyData6(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index6;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index6 = tempIndex;
                oldType = type;
            }
            if (data6.size() >= maxLines) {
                data6.remove(index6);
                data6.add(index6, getBaseLineHeight(type) + newY);
            } else {
                data6.add(getBaseLineHeight(type) + newY);
            }
            index6++;
            if (index6 >= maxLines) {
                index6 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Feeds data7 and index7.
     */
    public synchronized void notifyData7(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index7;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index7 = tempIndex;
                oldType = type;
            }
            if (data7.size() >= maxLines) {
                data7.remove(index7);
                data7.add(index7, getBaseLineHeight(type) + newY);
            } else {
                data7.add(getBaseLineHeight(type) + newY);
            }
            index7++;
            if (index7 >= maxLines) {
                index7 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Feeds data8 and index8.
     */
    public synchronized void notifyData8(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index8;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index8 = tempIndex;
                oldType = type;
            }
            if (data8.size() >= maxLines) {
                data8.remove(index8);
                data8.add(index8, getBaseLineHeight(type) + newY);
            } else {
                data8.add(getBaseLineHeight(type) + newY);
            }
            index8++;
            if (index8 >= maxLines) {
                index8 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Feeds data9 and index9.
     */
    public synchronized void notifyData9(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index9;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index9 = tempIndex;
                oldType = type;
            }
            if (data9.size() >= maxLines) {
                data9.remove(index9);
                data9.add(index9, getBaseLineHeight(type) + newY);
            } else {
                data9.add(getBaseLineHeight(type) + newY);
            }
            index9++;
            if (index9 >= maxLines) {
                index9 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Feeds data10 and index10.
     */
    public synchronized void notifyData10(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index10;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index10 = tempIndex;
                oldType = type;
            }
            if (data10.size() >= maxLines) {
                data10.remove(index10);
                data10.add(index10, getBaseLineHeight(type) + newY);
            } else {
                data10.add(getBaseLineHeight(type) + newY);
            }
            index10++;
            if (index10 >= maxLines) {
                index10 = 0;
            }
        }
        mIsDrawing = true;
    }

    /**
     * Feeds data11 and index11, the last right-column buffer.
     */
    public synchronized void notifyData11(ArrayList<EcgWaveData> datas) {
        if (maxLines <= 0) return;
        int tempIndex = index11;
        int oldType = -1;
        for (EcgWaveData point : datas) {
            if (oldType == -1) {
                oldType = point.type;
            }
            int type = point.type;
            float newY = (-(point.value * yPixelPerMm * enhance * zoom));
            if (oldType != type) {
                index11 = tempIndex;
                oldType = type;
            }
            if (data11.size() >= maxLines) {
                data11.remove(index11);
                data11.add(index11, getBaseLineHeight(type) + newY);
            } else {
                data11.add(getBaseLineHeight(type) + newY);
            }
            index11++;
            if (index11 >= maxLines) {
                index11 = 0;
            }
        }
        mIsDrawing = true;
    }
}
