package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the strokes of a finger or pen, used for signatures and for marking up photos. Each
 * stroke keeps the colour that was set when it was drawn. The background is the view's own
 * background, e.g. white for signatures or transparent over a photo.
 */
public class MeasureFormSignatureView extends View {

    private static final float STROKE_WIDTH_DP = 3f;

    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private Path currentPath;
    private int color = Color.BLACK;
    private final float strokeWidth;

    public MeasureFormSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density;
    }

    public int getColor() {
        return color;
    }

    /**
     * Applies to the strokes drawn from now on.
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * True while nothing was drawn since the view was created or last cleared.
     */
    public boolean isEmtpy() {
        return paths.isEmpty();
    }

    public void clear() {
        paths.clear();
        paints.clear();
        currentPath = null;
        invalidate();
    }

    /**
     * Renders the given view (usually the layout holding this view, so that e.g. a photo beneath
     * the strokes is included) into a new bitmap of the view's size.
     */
    public Bitmap save(View view) {
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                currentPath = new Path();
                currentPath.moveTo(x, y);
                // A tap without movement still leaves a dot.
                currentPath.lineTo(x + 0.1f, y + 0.1f);
                paths.add(currentPath);
                paints.add(createPaint());
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        currentPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    currentPath.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                }
                currentPath = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private Paint createPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }
}
