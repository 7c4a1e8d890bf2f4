/*
 * Draws the view's text along an arc around the view's center instead of on a straight line. It
 * uses one paint whose color and size come from resources. The arc's box and angles are worked out
 * again on every draw, from two dimensions and the text length.
 */
package com.lorvonor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvonor.utils.TR;

public class CurvedTextView extends TextView {
	private Path arcPath;
	private Paint textPaint;

	public CurvedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, context);
	}

	public CurvedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, context);
	}

	private void init(AttributeSet attrs, Context context) {
		arcPath = new Path();

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(getResources().getColor(TR.color.gg_pb_black));
		textPaint.setTextSize(getResources().getDimension(TR.dimen.gg_fifteen_sp));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is in the view's own coordinates, so the center is the view's middle.
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;

		float oval = getResources().getDimension(TR.dimen.gg_three_dp);
		float ovalR = getResources().getDimension(TR.dimen.gg_seventy_dp);

		// The box is 2*(4*oval+ovalR) wide and reaches 3*oval+ovalR above the center but only
		// ovalR+oval below, so the arc sits a little high.
		RectF rectF = new RectF((int) (centerX - (4.0F * oval + ovalR)), (int) (centerY - (3.0F * oval + ovalR)), (int) (centerX + (4.0F * oval + ovalR)),
				(int) (centerY + (ovalR + oval)));
		int spaceAngle = 2;
		int textLength = getText().length();
		// Odd lengths are rounded up to even: for 5 characters textLength becomes 6, so the arc
		// starts at -102 degrees, just left of the top, and sweeps 106 degrees to end at 4.
		if (textLength % 2 != 0) {
			textLength++;
		}
		arcPath.reset();
		arcPath.addArc(rectF, -90 - spaceAngle * textLength, 100 + textLength);
		canvas.drawTextOnPath((String) getText(), arcPath, 0, 10, textPaint);
	}
}
