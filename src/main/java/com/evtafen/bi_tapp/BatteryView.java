/*
 * Draws a battery icon with three shapes: a rounded outline, a small filled nib centered on its
 * right edge, and an inner fill bar whose width follows a 0–100 level and whose color follows a
 * mode code. init reads XML attributes once, storing sizes and colors in fields and building three
 * Paint objects that onDraw reuses on every frame. setLevel clamps the level, recolors the fill
 * paint and calls invalidate, so the next onDraw paints the new state.
 */
package com.evtafen.bi_tapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {

    /**
     * Mode codes for setLevel. Each code picks one fill color, and any value outside 0–4 falls
     * back to the normal level color.
     */
    public final static int battery_mode_disconnected = 0;
    public final static int battery_mode_normal = 1;
    public final static int battery_mode_update_wait = 2;
    public final static int battery_mode_updating = 3;
    public final static int battery_mode_ble_off = 4;

    private int level;
    private int borderColor;
    private float batteryWidth;
    private float borderRadius;
    private float borderWidth;
    private int levelColor;
    private int disconnectedColor;
    private int updatingColor;
    private int updateWaitColor;
    private int bleOffColor;

    private Paint borderStrokePaint;
    private Paint nibStrokePaint;
    private Paint levelRectPaint;

    public BatteryView(Context context) {
        super(context);
        init(null, 0);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Every constructor calls this. When attrs is null, each default below applies, so the level
     * starts at 100 and the maximum battery width is 1000 pixels.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.BatteryView, defStyle, 0);

        level = a.getInteger(
                R.styleable.BatteryView_batteryLevel,
                100);

        borderColor = a.getColor(
                R.styleable.BatteryView_batteryBorderColor,
                Color.BLACK);

        batteryWidth = a.getDimension(
                R.styleable.BatteryView_batteryWidth,
                1000);

        borderRadius = a.getDimension(
                R.styleable.BatteryView_batteryBorderRadius,
                getResources().getDimension(R.dimen.battery_view_border_corner_radius));

        borderWidth = a.getDimension(
                R.styleable.BatteryView_batteryBorderWidth,
                getResources().getDimension(R.dimen.battery_view_border_width));

        // set color for battery levels
        levelColor = a.getColor(
                R.styleable.BatteryView_batteryLevelColor,
                Color.GREEN);

        disconnectedColor = a.getColor(
                R.styleable.BatteryView_batteryDisconnectedColor,
                Color.GRAY);

        updatingColor = a.getColor(
                R.styleable.BatteryView_batteryUpdatingColor,
                Color.RED);

        updateWaitColor = a.getColor(
                R.styleable.BatteryView_batteryUpdateWaitColor,
                Color.YELLOW);

        bleOffColor = a.getColor(
                R.styleable.BatteryView_batteryBleOffColor,
                Color.BLUE);

        // The TypedArray is recycled only after every attribute has been copied into a field,
        // because it cannot be read after recycling.
        a.recycle();

        this.setBackgroundColor(Color.TRANSPARENT);

        // The outline and nib share the border color and stroke width. Only levelRectPaint's color
        // changes later, through setLevel.
        borderStrokePaint = new Paint();
        borderStrokePaint.setStyle(Paint.Style.STROKE);
        borderStrokePaint.setStrokeWidth(borderWidth);
        borderStrokePaint.setColor(borderColor);
        borderStrokePaint.setAntiAlias(true);

        nibStrokePaint = new Paint();
        nibStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        nibStrokePaint.setStrokeWidth(borderWidth);
        nibStrokePaint.setColor(borderColor);
        nibStrokePaint.setAntiAlias(true);

        levelRectPaint = new Paint();
        levelRectPaint.setStyle(Paint.Style.FILL);
        levelRectPaint.setColor(levelColor);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // When the view is wider than batteryWidth, half of the surplus is added to each side's
        // padding so the battery stays centered. For example, a width of 1200 with a batteryWidth
        // of 1000 adds 100 on each side. The compound assignment truncates each half to an int.
        float width = getWidth();
        if(width > batteryWidth) {
            paddingLeft += (width - batteryWidth) / 2;
            paddingRight += (width - batteryWidth) / 2;
        }

        float contentWidth = width - paddingLeft - paddingRight;
        float contentHeight = getHeight() - paddingTop - paddingBottom;

        float nibWidth = getResources().getDimension(R.dimen.battery_view_nib_width);
        float levelOffset = getResources().getDimension(R.dimen.battery_view_fill_offset);

        // The body leaves nibWidth free on the right, where the nib rectangle begins.
        RectF rect = new RectF(
                paddingLeft,
                paddingTop,
                paddingLeft + contentWidth -nibWidth,
                paddingTop + contentHeight);

        // The fill is inset by levelOffset on every side, and its width is the inner width scaled
        // by level/100. For example, a body 300 wide with an offset of 10 and a level of 50 has an
        // inner width of 280, so the fill is 140 wide and ends 150 from the body's left edge.
        RectF levelRect = new RectF(
                rect.left + levelOffset,
                rect.top + levelOffset,
                rect.left + levelOffset + ((rect.right - rect.left - 2 * levelOffset) * level / 100),
                rect.bottom - levelOffset);

        // The nib fills the last nibWidth of the content width. It is vertically centered and one
        // third of the content height tall, spanning from h/2 − h/6 to h/2 + h/6.
        RectF nibRect = new RectF(
                paddingLeft + contentWidth - nibWidth,
                paddingTop + contentHeight / 2 - contentHeight / 6,
                paddingLeft + contentWidth,
                paddingTop + contentHeight / 2 + contentHeight / 6
                );
        // The fill is drawn first so the stroked outline paints over its edges.
        canvas.drawRect(levelRect, levelRectPaint);
        canvas.drawRoundRect(rect, borderRadius, borderRadius, borderStrokePaint);
        canvas.drawRoundRect(nibRect, borderRadius / 2, borderRadius / 2, nibStrokePaint);
    }

    /**
     * The level is clamped to 0..100 before it is stored, so 130 becomes 100 and −5 becomes 0.
     * invalidate then schedules a redraw, so this must run on the UI thread.
     */
    public void setLevel(int mode, int level) {
        if (level > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }

        this.level = level;
        switch (mode) {
            case battery_mode_disconnected:
                levelRectPaint.setColor(disconnectedColor);
                break;
            case battery_mode_update_wait:
                levelRectPaint.setColor(updateWaitColor);
                break;
            case battery_mode_updating:
                levelRectPaint.setColor(updatingColor);
                break;
            case battery_mode_ble_off:
                levelRectPaint.setColor(bleOffColor);
                break;
            // The normal mode and any unknown mode code both use levelColor.
            case battery_mode_normal:
            default:
                levelRectPaint.setColor(levelColor);
        }

        invalidate();
    }
}
