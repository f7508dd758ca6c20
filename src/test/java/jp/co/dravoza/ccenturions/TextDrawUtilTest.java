/*
 * Tests that TextDrawUtil.createTextBitmap sizes its bitmap to the text when the given size is too
 * small and keeps the given size when it is large enough, and that it draws some ink. Drawing runs
 * in Robolectric's native graphics mode, so pixels can be read back.
 */
package jp.co.dravoza.ccenturions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextDrawUtilTest {
    /**
     * Counts the pixels whose alpha is not zero, that is, those the text drew on.
     */
    int inkedPixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) count++;
            }
        }
        return count;
    }

    @Test
    public void severalLinesGiveABitmapSizedToFitWithTheTextDrawn() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        Bitmap bitmap = TextDrawUtil.createTextBitmap("ab\nthe longest line\nc", 1, 1, paint);
        // A width of 1 is too small, so the width comes from the longest of the three lines: its
        // measured width plus 4.5, cut to an int.
        assertEquals((int) (paint.measureText("the longest line") + 4.5f), bitmap.getWidth());
        // Each line is the text size plus 4 high: (20 + 4) × 3 = 72 for three lines.
        assertEquals((20 + 4) * 3, bitmap.getHeight());
        assertNotEquals(0, inkedPixels(bitmap));
        // A new Paint is black, so the call leaves the paint it is given set to white.
        assertEquals(Color.WHITE, paint.getColor());
    }

    @Test
    public void oneLineKeepsTheGivenSize() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        // 50 × 30 fits one line of size 20, so the given size is kept.
        Bitmap bitmap = TextDrawUtil.createTextBitmap("ab", 50, 30, paint);
        assertEquals(50, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        assertNotEquals(0, inkedPixels(bitmap));
    }
}
