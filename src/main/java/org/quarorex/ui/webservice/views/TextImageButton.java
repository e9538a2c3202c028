/*
 * An ImageButton that draws an optional bold text label centred over its normal image. setText
 * creates the paint and requests a redraw, and onDraw draws only non-empty text, so the paint
 * always exists when it is used.
 */
package org.quarorex.ui.webservice.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

public class TextImageButton extends ImageButton {

	public TextImageButton(Context context)
	{
		super(context);
	}
	public TextImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public TextImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}	

	private void init() {
		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.parseColor("#CC000000"));
		// 21 dp converted to pixels for the screen density.
		paint.setTextSize((int) TypedValue.applyDimension(
		        TypedValue.COMPLEX_UNIT_DIP, 21, getResources().getDisplayMetrics()));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
	}

    @Override
    protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	if (text != null && text.length() > 0)
    	{
    		int x = getWidth()/2;
        	// Drops the baseline by half of ascent plus descent to centre the glyphs vertically;
        	// e.g. height 100, ascent -20, descent 6 gives 50 - (-7) = 57.
        	int y = (int) (getHeight()/2 - ((paint.descent() + paint.ascent()) / 2)) ;
    		canvas.drawText(text, x, y, paint);
    	}
    }
	private String text = null;
	private Paint paint = null;
	public void setText(String text)
	{
		this.text = text;
		init();
		invalidate();
	}
}
