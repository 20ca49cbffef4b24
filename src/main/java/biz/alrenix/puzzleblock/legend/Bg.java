/*
 * Fills the view with the bitmap held by the shared AppController when it has one, and otherwise
 * with the solid color packed in backgroundColor.
 */
package biz.alrenix.puzzleblock.legend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Bg extends View {

  public Integer backgroundColor = 0;

  public Bg(Context context) {
    super(context);
  }

  public Bg(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Bg(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    if (canvas == null)
      return;
    if (AppController.instance==null || AppController.instance.background==null)
    {
      // Splits a packed 0xRRGGBB value into channels; e.g. 0x336699 gives red 51, green 102 and
      // blue 153. Any alpha bits are ignored.
      canvas.drawRGB((backgroundColor & 0xff0000) >> 16, (backgroundColor & 0xff00) >> 8, backgroundColor & 0xff);
      return;          
    }
    
    Paint paint = new Paint();
   // The bitmap is drawn unscaled at the top-left corner, so any area it does not cover is left
   // undrawn.
   canvas.drawBitmap(AppController.instance.background, 0, 0, paint);
  }   
}
