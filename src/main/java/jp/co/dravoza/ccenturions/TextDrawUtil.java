/*
 * Renders white text outlined in dark grey into a bitmap by drawing each line twice: first as a
 * 2-pixel stroke, then as a fill at the same positions. createTextBitmap splits the text at
 * newlines and, for more than one line, sizes the bitmap to fit. drawMultilineText does the
 * drawing and leaves the Paint set to white fill with stroke width 0.
 */
package jp.co.dravoza.ccenturions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TextDrawUtil {
    /**
     * Extra pixels added to the text size between one line's baseline and the next.
     */
    static float marginHeight = 4;

    public static void drawMultilineText(Canvas canvas, String[] lines, float start_x, float start_y, float width, float height, Paint paint) {
        // y starts at the text size, which is the first line's baseline below start_y; for
        // example, text size 20 puts baselines at 20, 44 and 68.
        float y = calcLineHeight(paint); // 1行の高さ



        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff444444);
        for (String line : lines) {
            // Stops at the first line whose baseline would pass height, so that line and all later
            // ones are not drawn.
            if(y > height)
                break;
            if (line.length() > 0) {
                canvas.drawText(line, 0, line.length(), start_x, start_y + y, paint);
            }
            y += (marginHeight + calcLineHeight(paint));
        }
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        y = calcLineHeight(paint); // 1行の高さ
        for (String line : lines) {
            if(y > height)
                break;
            if (line.length() > 0) {
                canvas.drawText(line, 0, line.length(), start_x, start_y + y, paint);
            }
            y += (marginHeight + calcLineHeight(paint));
        }
    }
    public static Bitmap createTextBitmap(String text, int width, int height, Paint paint){
        String[] lines = text.split("\n");

        // A single line keeps the caller's width and height. More lines resize the bitmap; for
        // example, 3 lines at text size 20 give a height of (20 + 4) * 3 = 72.
        if(lines.length > 1){ // 複数行の場合サイズ変更処理
            float lineWidth = calcLineWidth(paint, lines);
            float lineHeight = calcLineHeight(paint);
            width = (int)lineWidth;
            height = (int)((lineHeight + marginHeight) * lines.length);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawMultilineText(canvas, lines, 0, 0, width, height, paint);
        return bitmap;
    }
    public static float calcLineWidth(Paint paint, String[] lines){
        float width = 0;
        for(String line : lines){
            float l = paint.measureText(line);
            if(width < l){
                width = l;
            }
        }
        // Adds 4 pixels of padding, plus 0.5 so the later int cast rounds instead of truncating;
        // for example, a widest line of 100.7 gives 105.2, which is cast to 105.
        width += 4;
        width += 0.5;
        return width;
    }
    public static float calcLineHeight(Paint paint){
        return paint.getTextSize();
    }
}
