/*
 * Draws a speech-bubble background behind ordinary TextView text. The constructor reads the shape
 * and colour settings from XML attributes and widens the padding so the text clears the arrow.
 * Each layout pass, and each size change to a positive size, then builds a new BubbleDrawable
 * covering the view's own 0..width by 0..height area. onDraw paints that drawable first and the
 * text over it. The drawable is replaced rather than resized, so the settings fields must be
 * filled before the first layout.
 */
package bz.itp.PasPay.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import bz.itp.PasPay_ITP.R;

@SuppressLint("AppCompatCustomView")
public class BubbleTextView extends TextView
{
    /**
     * Rebuilt from the fields below on every layout; null until the first layout or positive size
     * change, which onDraw checks for.
     */
    private BubbleDrawable mBubbleDrawable;
    private BubbleDrawable.ArrowPosition arrowPosition;
    private float radius;
    private float arrowWidth;
    private float arrowHeight;
    private int color;
    private float arrowOffset;
    private boolean autoAdjustArrowPos;

    public BubbleTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Attributes must be read here, before any layout, because applyArrowPadding and
        // createBubble both depend on the fields this fills.
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs)
    {
        if (attrs != null)
        {
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.BubbleView);

            // attribute indices within the BubbleView styleable
            arrowWidth = arr.getDimension(5, BubbleDrawable.BubbleDrawableBuilder.defaultArrowWidth);
            arrowHeight = arr.getDimension(2, BubbleDrawable.BubbleDrawableBuilder.defaultArrowHeight);
            radius = arr.getDimension(0, BubbleDrawable.BubbleDrawableBuilder.defaultRadius);
            arrowOffset = arr.getDimension(4, BubbleDrawable.BubbleDrawableBuilder.defaultArrowOffset);
            color = arr.getColor(6, BubbleDrawable.BubbleDrawableBuilder.defaultColor);
            // Any integer outside 0..3 maps to LEFT through the fallback in fromValue, and the
            // default 0 is LEFT as well.
            arrowPosition = BubbleDrawable.ArrowPosition.fromValue(arr.getInt(3, 0));
            autoAdjustArrowPos = arr.getBoolean(1, false);

            // Recycled only after every value has been read, since a recycled TypedArray must not
            // be read again.
            arr.recycle();
        }
        else
        {
            arrowPosition = BubbleDrawable.ArrowPosition.LEFT;
        }

        applyArrowPadding();
    }

    private void refreshBubble()
    {
        setBubbleSize(getWidth(), getHeight());
    }

    private void setBubbleSize(int width, int height)
    {
        createBubble(0, width, 0, height);
    }

    private void createBubble(int left, int right, int top, int bottom)
    {
        // Bounds start at 0,0 because the canvas passed to onDraw is already in the view's own
        // coordinates.
        RectF rectF = new RectF(left, top, right, bottom);
        mBubbleDrawable = new BubbleDrawable.BubbleDrawableBuilder()
                .setBounds(rectF)
                .setArrowPosition(arrowPosition)
                .setFillType(BubbleDrawable.FillType.COLOR)
                .setRadius(radius)
                .setArrowHeight(arrowHeight)
                .setArrowWidth(arrowWidth)
                .setColor(color)
                .setArrowOffset(arrowOffset)
                .setAutoAdjustArrowPos(autoAdjustArrowPos)
                .build();
    }

    private void applyArrowPadding()
    {
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();

        // A side with zero padding is treated as unset and given 20 pixels, so an explicit padding
        // of 0 cannot be kept.
        if (left == 0)
            left = 20;
        if (right == 0)
            right = 20;
        if (top == 0)
            top = 20;
        if (bottom == 0)
            bottom = 20;

        // The side holding the arrow also gets the arrow's size added. For example, LEFT with no
        // padding and arrowWidth 25 gives a left padding of 45; the compound assignment casts the
        // float sum back to int.
        switch (arrowPosition)
        {
            case LEFT:
                left += arrowWidth;
                break;
            case RIGHT:
                right += arrowWidth;
                break;
            case TOP:
                top += arrowHeight;
                break;
            case BOTTOM:
                bottom += arrowHeight;
                break;
            default:
                break;
        }

        setPadding(left, top, right, bottom);
    }

    @Override
    public void layout(int l, int t, int r, int b)
    {
        // super.layout must run first so that getWidth and getHeight in refreshBubble report the
        // new size.
        super.layout(l, t, r, b);
        refreshBubble();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawing the bubble before super.onDraw keeps the text on top of it.
        if (mBubbleDrawable != null)
        {
            mBubbleDrawable.draw(canvas);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero-sized view would give an empty RectF, so the bubble is built only once both sides
        // are positive.
        if (w > 0 && h > 0)
        {
            setBubbleSize(w, h);
        }
    }
}
