/*
 * Draws a white rectangle inset 5 dp from every edge with a soft dark shadow around it, the inset
 * leaving room so the shadow stays inside the view's bounds.
 */
package valtetec.wischual.com.jt.Support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ShadowView extends View {

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
        paint.setShadowLayer(4, 0, 0, Color.argb(108,0,0,0));
        // Paint shadow layers on shapes are not drawn by hardware acceleration on many Android
        // versions, so this view renders in software.
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int padding = AppSupport.getInstance().pixelsForDP(5);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        canvas.drawRect(padding, padding, w - padding, h - padding, paint);
    }
}
