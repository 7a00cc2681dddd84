/*
 * Draws the view's text along a circular arc in place of the normal TextView drawing, since onDraw
 * never calls the superclass. The paint is set up once at construction, and the path is rebuilt on
 * every draw. The arc's box is centred on the view, and its sweep widens with the text length, so
 * longer text gets more arc.
 */
package com.galvolin.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvolin.utils.TR;

public class CurvedTextView extends TextView {

	private Path path;
	private Paint paint;

	public CurvedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint(attrs,context);
	}

	public CurvedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(attrs,context);
	}

	private void initPaint(AttributeSet attrs,Context context) {
		path = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(getResources().getColor(TR.color.gg_pb_black));
		paint.setTextSize(getResources().getDimension(TR.dimen.gg_fifteen_sp));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// the canvas is already in the view's own coordinates, so the centre is half the size
		int vWidth = this.getWidth() / 2;
		int vHeight = this.getHeight() / 2;

		float withDp = getResources().getDimension(TR.dimen.gg_three_dp);
		float circleDp = getResources().getDimension(
				TR.dimen.gg_seventy_dp);

		// The box is wider than it is tall and sits high: each side is circleDp + 4*withDp from
		// the centre, the top is circleDp + 3*withDp above it and the bottom only circleDp +
		// withDp below.
		RectF rectF = new RectF((int) (vWidth - (circleDp + 4 * withDp)),
				(int) (vHeight - (circleDp + 3 * withDp)), (int) (vWidth
						+ (circleDp + 4 * withDp)), (int) (vHeight
						+ (circleDp + withDp)));

		int add = 100;
		// the arc grows with the text length, rounded up to an even count
		int length = getText().length();
		// Example: 5 characters round up to 6, so the arc starts at -102 degrees (12 degrees left
		// of the top) and sweeps 106 degrees clockwise, ending at 4 degrees.
		if (length % 2 != 0) {
			length += 1;
		}
		// The path field is reused across draws, so without this reset each frame would add
		// another arc to the path.
		path.reset();
		path.addArc(rectF, -90 - length * 2, length + add);
		// A vertical offset of 10 places the glyphs 10 pixels to the right of the path's
		// direction, which on this clockwise arc is toward the centre.
		canvas.drawTextOnPath((String) getText(), path, 0f, 10f, paint);
	}
}
