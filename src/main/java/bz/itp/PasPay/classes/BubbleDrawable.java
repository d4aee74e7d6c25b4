/*
 * Draws a rounded rectangle with a triangular arrow on one side, filled with a solid colour or a
 * scaled bitmap. Instances come only from BubbleDrawableBuilder, which passes its settings to the
 * private constructor. draw sets up the fill in drawFill, drawArrow picks one of four path
 * builders by ArrowPosition, and the resulting path is painted. All geometry comes from the RectF
 * given to the builder, not from the Drawable's own bounds, so a new size needs a new instance,
 * which BubbleTextView builds on each layout.
 */
package bz.itp.PasPay.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class BubbleDrawable extends Drawable
{
    /**
     * Outline produced by the path methods and painted by drawFill.
     */
    private Path path = new Path();
    /**
     * Antialiased so the arcs and the arrow's slopes get smooth edges; setAlpha and setColorFilter
     * act on this paint.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Used as the side length of each corner's arc oval, so the visible corner radius is half of
     * this value.
     */
    private float radius;
    private float arrowHeight;
    private float arrowWidth;
    /**
     * Distance from the left edge to the arrow's base for top and bottom arrows, or the arrow's
     * vertical position for left and right arrows; overwritten at draw time when
     * autoAdjustArrowPos is set.
     */
    private float arrowOffset;
    private int color;
    private FillType fillType;
    private RectF bounds;
    private Bitmap bitmap;
    /**
     * Created on the first BITMAP draw and reused after that.
     */
    private BitmapShader shader;
    private ArrowPosition arrowPosition;
    private boolean autoAdjustArrowPos;

    private BubbleDrawable(BubbleDrawableBuilder builder)
    {
        this.bounds = builder.bounds;
        this.radius = builder.radius;
        this.arrowHeight = builder.arrowHeight;
        this.arrowWidth = builder.arrowWidth;
        this.arrowOffset = builder.arrowOffset;
        this.color = builder.color;
        this.bitmap = builder.bitmap;
        this.arrowPosition = builder.arrowPosition;
        this.fillType = builder.fillType;
        this.autoAdjustArrowPos = builder.autoAdjustArrowPos;
    }

    @Override
    public void setAlpha(int i)
    {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        // Reported as translucent because the corners and the area beside the arrow are left
        // unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        // Only defers to super: the path is built from the builder's RectF, so Drawable.setBounds
        // does not move or resize the bubble.
        super.onBoundsChange(bounds);
    }

    private void drawFill(Canvas canvas)
    {

        switch (fillType)
        {
            case COLOR:
            {
                paint.setColor(color);
            }
            break;
            case BITMAP:
            {
                // A BITMAP fill with no bitmap draws nothing at all, not even the outline.
                if (null == bitmap)
                {
                    return;
                }
                if (null == shader)
                {
                    shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                }
                paint.setShader(shader);
                updateShaderMatrix();
            }
            break;
        }

        // The outline is built only at draw time, after the paint is set up.
        this.path.reset();
        drawArrow(arrowPosition, this.path);

        canvas.drawPath(path, paint);
    }

    private void pathBottomArrow(RectF rectF, Path path)
    {
        // Centres the arrow horizontally. For example, width 200 and arrowWidth 25 give an offset
        // of 87.5, a base from x 87.5 to 112.5 and the tip at x 100 on the bottom edge.
        if (autoAdjustArrowPos)
            arrowOffset = ((rectF.right - rectF.left) / 2) - arrowWidth / 2;

        // Top-left arc
        path.moveTo(rectF.left + radius, rectF.top);

        path.lineTo(rectF.width() - radius, rectF.top);

        // top-right arc
        path.arcTo(new RectF(rectF.right - radius, rectF.top, rectF.right, rectF.top + radius), 270, 90);
        // The body stops arrowHeight above the bottom, so the arrow fills the strip below it.
        path.lineTo(rectF.right, rectF.bottom - arrowHeight - radius);

        // bottom-right arc
        path.arcTo(new RectF(rectF.right - radius, rectF.bottom - radius - arrowHeight, rectF.right, rectF.bottom - arrowHeight), 0, 90);
        path.lineTo(rectF.left + arrowWidth + arrowOffset, rectF.bottom - arrowHeight);

        // Arrow
        path.lineTo(rectF.left + arrowOffset + arrowWidth / 2, rectF.bottom);
        path.lineTo(rectF.left + arrowOffset, rectF.bottom - arrowHeight);

        // bottom left arc
        path.lineTo(rectF.left + Math.min(radius, arrowOffset), rectF.bottom - arrowHeight);
        path.arcTo(new RectF(rectF.left, rectF.bottom - radius - arrowHeight, radius + rectF.left, rectF.bottom - arrowHeight), 90, 90);
        path.lineTo(rectF.left, rectF.top + radius);

        // top-left arc
        path.arcTo(new RectF(rectF.left, rectF.top, radius + rectF.left, radius + rectF.top), 180, 90);
        path.close();
    }

    private void pathLeftArrow(RectF rectF, Path path)
    {
        // Centres the arrow vertically. For example, height 100 and arrowHeight 25 give an offset
        // of 37.5; the base runs from y 37.5 to 62.5 and the tip sits at y 50
        // on the left edge.
        if (autoAdjustArrowPos)
            arrowOffset = ((rectF.bottom - rectF.top) / 2) - arrowHeight / 2;
        // Top-left arc
        path.moveTo(rectF.left + arrowWidth + radius, rectF.top);
        path.lineTo(rectF.width() - radius, rectF.top);

        // top-right arc
        path.arcTo(new RectF(rectF.right - radius, rectF.top, rectF.right, rectF.top + radius), 270, 90);
        path.lineTo(rectF.right, rectF.bottom - radius);

        // bottom-right arc
        path.arcTo(new RectF(rectF.right - radius, rectF.bottom - radius, rectF.right, rectF.bottom), 0, 90);
        path.lineTo(rectF.left + arrowWidth + radius, rectF.bottom);

        // bottom left arc
        path.arcTo(new RectF(rectF.left + arrowWidth, rectF.bottom - radius, radius + rectF.left + arrowWidth, rectF.bottom), 90, 90);


        // Arrow
        path.lineTo(rectF.left + arrowWidth, arrowHeight + arrowOffset);
        path.lineTo(rectF.left, arrowHeight / 2 + arrowOffset);
        path.lineTo(rectF.left + arrowWidth, arrowOffset);
        path.lineTo(rectF.left + arrowWidth, rectF.top + radius);

        // top-left arc
        path.arcTo(new RectF(rectF.left + arrowWidth, rectF.top, radius + rectF.left + arrowWidth, radius + rectF.top), 180, 90);
        path.close();
    }

    private void pathRightArrow(RectF rectF, Path path)
    {
        // Same vertical centring as the left arrow, using the bounds height.
        if (autoAdjustArrowPos)
            arrowOffset = ((rectF.bottom - rectF.top) / 2) - arrowHeight / 2;

        // Top-left arc
        path.moveTo(rectF.left + radius, rectF.top);
        // The body ends arrowWidth short of the right edge, so only the arrow tip reaches
        // rectF.right.
        path.lineTo(rectF.width() - radius - arrowWidth, rectF.top);

        // top-right arc
        path.arcTo(new RectF(rectF.right - radius - arrowWidth, rectF.top, rectF.right - arrowWidth, rectF.top + radius), 270, 90);

        // Arrow
        path.lineTo(rectF.right - arrowWidth, arrowOffset);
        path.lineTo(rectF.right, arrowOffset + arrowHeight / 2);
        path.lineTo(rectF.right - arrowWidth, arrowOffset + arrowHeight);
        path.lineTo(rectF.right - arrowWidth, rectF.bottom - radius);

        // bottom-right arc
        path.arcTo(new RectF(rectF.right - radius - arrowWidth, rectF.bottom - radius, rectF.right - arrowWidth, rectF.bottom), 0, 90);
        path.lineTo(rectF.left + arrowWidth, rectF.bottom);

        // bottom left arc
        path.arcTo(new RectF(rectF.left, rectF.bottom - radius, radius + rectF.left, rectF.bottom), 90, 90);

        // Top-left arc
        path.arcTo(new RectF(rectF.left, rectF.top, radius + rectF.left, radius + rectF.top), 180, 90);

        path.close();
    }

    private void updateShaderMatrix()
    {
        // Stretches the bitmap to the bubble's size and moves it to the bubble's corner; for
        // example, a 100x50 bitmap on 200x100 bounds is scaled by 2 in both directions.
        Matrix matrix = new Matrix();
        matrix.set(null);

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The intrinsic sizes are the bounds truncated to int, so fractional bounds lose up to one
        // pixel in the scale.
        float scaleX = getIntrinsicWidth() / (float) bitmapWidth;
        float scaleY = getIntrinsicHeight() / (float) bitmapHeight;

        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(bounds.left, bounds.top);


        shader.setLocalMatrix(matrix);
    }

    private void pathTopArrow(RectF rectF, Path path)
    {
        // Centres the arrow horizontally in the same way as the bottom arrow.
        if (autoAdjustArrowPos)
            arrowOffset = ((rectF.right - rectF.left) / 2) - arrowWidth / 2;

        // Top-left arc
        path.moveTo(rectF.left + Math.min(arrowOffset, radius), rectF.top + arrowHeight);
        path.lineTo(rectF.left + arrowOffset, rectF.top + arrowHeight);


        //arrow top of talk box
        path.lineTo(arrowWidth / 2 + arrowOffset + rectF.left, rectF.top);
        path.lineTo(arrowWidth + arrowOffset + rectF.left, rectF.top + arrowHeight);


        path.lineTo(rectF.right - radius, rectF.top + arrowHeight);


        // Top-right points
        path.arcTo(new RectF(rectF.right - radius, rectF.top + arrowHeight, rectF.right, rectF.top + radius + arrowHeight), 270, 90);
        path.lineTo(rectF.right, rectF.bottom - radius);

        // bottom-right points
        path.arcTo(new RectF(rectF.right - radius, rectF.bottom - radius, rectF.right, rectF.bottom), 0, 90);
        path.lineTo(rectF.left + radius, rectF.bottom);

        // bottom-left points
        path.arcTo(new RectF(rectF.left, rectF.bottom - radius, radius + rectF.left, rectF.bottom), 90, 90);
        path.lineTo(rectF.left, rectF.top + arrowHeight + radius);

        // Top-left points
        path.arcTo(new RectF(rectF.left, rectF.top + arrowHeight, radius + rectF.left, radius + rectF.top + arrowHeight), 180, 90);
        path.close();
    }

    private void drawArrow(ArrowPosition arrowPosition, Path path)
    {
        // Each case sets the arrow's side and also builds the whole outline, so every bubble shape
        // has an arrow.
        switch (arrowPosition)
        {
            case LEFT:
            {
                pathLeftArrow(bounds, path);
            }
            break;
            case TOP:
            {
                pathTopArrow(bounds, path);
            }
            break;
            case RIGHT:
            {
                pathRightArrow(bounds, path);
            }
            break;
            case BOTTOM:
            {
                pathBottomArrow(bounds, path);
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        drawFill(canvas);
    }

    @Override
    public int getIntrinsicHeight()
    {
        // Both intrinsic sizes come from the builder's RectF, truncated to whole pixels.
        return (int) bounds.height();
    }

    @Override
    public int getIntrinsicWidth()
    {
        return (int) bounds.width();
    }

    public enum FillType
    {
        COLOR,
        BITMAP
    }

    /**
     * The numeric values are the integers that BubbleTextView reads from its attribute and passes
     * to fromValue.
     */
    public enum ArrowPosition
    {
        LEFT(0), RIGHT(1), TOP(2), BOTTOM(3);
        private int value = 0;

        ArrowPosition(int value)
        {
            this.value = value;
        }

        public static ArrowPosition defaultPosition()
        {
            return LEFT;
        }

        public static ArrowPosition fromValue(int value)
        {
            // Linear search over the four constants; any value outside 0..3, such as 7, falls back
            // to LEFT.
            for (ArrowPosition position : ArrowPosition.values())
            {
                if (value == position.getValue())
                    return position;
            }
            return defaultPosition();
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Collects settings, starting from defaults, and produces one BubbleDrawable; only bounds is
     * required.
     */
    public static class BubbleDrawableBuilder
    {
        /**
         * Public static defaults, also read by BubbleTextView as fallbacks for missing attributes.
         * Each new builder copies them when it is created, so changing them affects only builders
         * made afterwards.
         */
        public static float defaultArrowWidth = 25.f;
        public static float defaultArrowHeight = 25.f;
        public static float defaultRadius = 20.f;
        public static float defaultArrowOffset = 50.f;
        public static int defaultColor = Color.RED;

        private float radius = defaultRadius;
        private float arrowHeight = defaultArrowHeight;
        private float arrowWidth = defaultArrowWidth;
        private float arrowOffset = defaultArrowOffset;

        private int color = defaultColor;
        private FillType fillType = FillType.COLOR;
        private ArrowPosition arrowPosition = ArrowPosition.defaultPosition();

        private RectF bounds;
        private Bitmap bitmap;
        private boolean autoAdjustArrowPos;

        public BubbleDrawableBuilder()
        {
        }

        public BubbleDrawableBuilder setRadius(float radius)
        {
            // Stored doubled because the path methods use this value as the oval side;
            // setRadius(20) stores 40 and draws corners of radius 20.
            this.radius = radius * 2;
            return this;
        }

        public BubbleDrawableBuilder setAutoAdjustArrowPos(boolean autoAdjustArrowPos) {
            this.autoAdjustArrowPos = autoAdjustArrowPos;
            return this;
        }

        public BubbleDrawableBuilder setArrowHeight(float arrowHeight)
        {
            this.arrowHeight = arrowHeight;
            return this;
        }

        public BubbleDrawableBuilder setArrowPosition(ArrowPosition position)
        {
            this.arrowPosition = position;
            return this;
        }

        public BubbleDrawableBuilder setArrowOffset(float offset)
        {
            this.arrowOffset = offset;
            return this;
        }

        public BubbleDrawableBuilder setArrowWidth(float arrowWidth)
        {
            this.arrowWidth = arrowWidth;
            return this;
        }

        public BubbleDrawableBuilder setColor(int color)
        {
            this.color = color;
            // Also switches the fill to a solid colour, as setBitmap switches it to BITMAP.
            setFillType(FillType.COLOR);
            return this;
        }

        public BubbleDrawableBuilder setBitmap(Bitmap bitmap)
        {
            this.bitmap = bitmap;
            setFillType(FillType.BITMAP);
            return this;
        }

        public BubbleDrawableBuilder setFillType(FillType fillType)
        {
            this.fillType = fillType;
            return this;
        }

        public BubbleDrawable build()
        {
            // A missing RectF fails here rather than at draw time, because every path method and
            // both intrinsic sizes read it.
            if (null == bounds)
            {
                throw new IllegalArgumentException("BubbleDrawable Rect can not be null");
            }
            return new BubbleDrawable(this);
        }

        public BubbleDrawableBuilder setBounds(RectF bounds)
        {
            this.bounds = bounds;
            return this;
        }
    }
}
