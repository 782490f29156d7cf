/*
 * A view that draws either a reader illustration built from a bitmap and rounded boxes, when named
 * "reader", or a stroked line icon chosen by name from path strings on a 24-unit grid. Any unknown
 * name gets a default framed shape. Both branches scale the canvas to the view's size, so the
 * drawing stretches to any width and height.
 */
package ink.pinkos.installer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.graphics.PathParser;

/** Draws a named line icon in the given color, or the reader illustration. */
final class Mark extends View {
    private final String name;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Loaded only for the "reader" name; in onDraw, its presence rather than the name selects the
     * illustration.
     */
    private Bitmap brand;

    Mark(Context context, String name, int color) {
        super(context);
        this.name = name;
        this.color = color;
        if (name.equals("reader")) {
            brand = BitmapFactory.decodeResource(getResources(), R.drawable.brand);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (brand != null) {
            reader(canvas);
            return;
        }
        String data;
        switch (name) {
        case "up": data = "M6,18 L18,6 M7,6 H18 V17"; break;
        case "layers": data = "M3,8 L12,3 L21,8 L12,13 Z M3,12 L12,17 L21,12 M3,16 L12,21 L21,16"; break;
        case "backup": data = "M12,2 V12 M8,8 L12,12 L16,8 M5,12 L2,18 V21 H22 V18 L19,12 M6,17 H8"; break;
        case "restore": data = "M4,8 H20 V21 H4 Z M2,3 H22 V8 H2 Z M8,15 H15 M11,12 L8,15 L11,18"; break;
        case "back": data = "M19,12 H4 M10,5 L3,12 L10,19"; break;
        case "next": data = "M9,5 L16,12 L9,19"; break;
        case "check": data = "M3,12 L9,18 L21,5"; break;
        // The arc ends at 11.99 rather than at its start, because under SVG path rules an arc
        // whose endpoints coincide draws nothing. The closing h0.1 leaves a dot once round caps
        // are applied.
        case "help": data = "M12,2 A10,10 0,1 1,11.99 2 M9,9 C9,5 16,5 16,9 C16,12 12,11 12,15 M12,18 h0.1"; break;
        case "undo": data = "M4,4 V10 H10 M5,9 C10,-1 23,7 19,16 C17,21 10,22 6,18"; break;
        default: data = "M4,5 H20 V19 H4 Z M8,9 H16 M8,14 H13"; break;
        }
        // Maps the 24-unit grid onto the view: a 48×48 view scales by 2, so the 1.65 stroke
        // becomes 3.3 pixels. Unequal width and height stretch the icon.
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.65f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(PathParser.createPathFromPathData(data), paint);
    }

    /**
     * Fills rather than strokes, because the paint is only set to STROKE on the icon branch, which
     * a reader view never takes.
     */
    private void box(Canvas canvas, int tone, float left, float top, float right, float bottom, float radius) {
        paint.setColor(tone);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    private void reader(Canvas canvas) {
        // Illustration space is 125×142 units, rotated 10 degrees about (65, 73). The boxes below
        // are painted in order, starting with a translucent offset layer, so later layers cover
        // earlier ones.
        canvas.scale(getWidth() / 125f, getHeight() / 142f);
        canvas.rotate(10f, 65f, 73f);
        box(canvas, 0x1B593747, 26f, 11f, 111f, 137f, 9f);
        box(canvas, 0xFF494347, 21f, 5f, 106f, 132f, 9f);
        box(canvas, 0xFFD6CFD0, 23f, 7f, 104f, 130f, 7f);
        box(canvas, 0xFFF6F4E9, 29f, 15f, 98f, 108f, 3f);
        paint.setColor(0xFFF2A661);
        canvas.drawRoundRect(104f, 27f, 108f, 43f, 2f, 2f, paint);
        paint.setFilterBitmap(true);
        // Bitmap drawing uses the paint's alpha, so an opaque color draws the bitmap at full
        // strength.
        paint.setColor(0xFFFFFFFF);
        // The bitmap is stretched into a 27×27-unit square whatever its own size.
        canvas.drawBitmap(brand, null, new Rect(50, 42, 77, 69), paint);
        paint.setColor(0xFF43383D);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(9f);
        canvas.drawText("PinkOS", 48f, 81f, paint);
        box(canvas, 0xFFA69DA1, 48f, 117f, 62f, 120f, 2f);
        box(canvas, 0xFFA69DA1, 66f, 117f, 80f, 120f, 2f);
    }
}
