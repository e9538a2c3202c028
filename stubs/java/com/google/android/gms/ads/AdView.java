// Stand-in in stubs/: replaces the Google Play services banner ad view, which is not available
// in this build. It loads nothing and draws a thin grey bar labelled "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (textPaint.getTextSize() * 1.5f);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f;
		canvas.drawText("Ad", getPaddingLeft() + textPaint.getTextSize() / 2f, y, textPaint);
	}
}
