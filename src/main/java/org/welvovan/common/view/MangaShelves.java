package org.welvovan.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * The grid of the classic library view, drawn as a bookcase: a wooden back and, under each row of
 * covers, a shelf board. The shelves follow the rows while scrolling and go on below the last
 * row down to the bottom of the view.
 */
public class MangaShelves extends GridView {
	private static final int BACK_COLOR = 0xFF4A2E18;
	private static final int BOARD_TOP_COLOR = 0xFFB07A45;
	private static final int BOARD_BOTTOM_COLOR = 0xFF7A4E27;
	private static final int EDGE_COLOR = 0xFFD9A86C;
	private static final int SHADOW_COLOR = 0x80000000;

	// in dp
	private static final float BOARD_HEIGHT = 12f;
	private static final float EDGE_HEIGHT = 2f;
	private static final float SHADOW_HEIGHT = 4f;
	/**
	 * Row height used before any cover is laid out, and when a row reports no height.
	 */
	private static final float DEFAULT_ROW_HEIGHT = 160f;

	private final Paint mBoardPaint = new Paint();
	private final Paint mEdgePaint = new Paint();
	private final Paint mShadowPaint = new Paint();
	private float mBoardHeight;
	private float mEdgeHeight;
	private float mShadowHeight;
	private int mDefaultRowHeight;

	public MangaShelves(Context context) {
		super(context);
		init(context);
	}

	public MangaShelves(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MangaShelves(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		final float density = context.getResources().getDisplayMetrics().density;
		mBoardHeight = BOARD_HEIGHT * density;
		mEdgeHeight = EDGE_HEIGHT * density;
		mShadowHeight = SHADOW_HEIGHT * density;
		// dp to pixels: at density 2, a 160 dp row gives 320 px and a 12 dp board 24 px.
		mDefaultRowHeight = Math.round(DEFAULT_ROW_HEIGHT * density);

		// The gradient spans 0 to mBoardHeight only; drawShelf moves the canvas to each board, so
		// one shader fits every shelf.
		mBoardPaint.setShader(new LinearGradient(0, 0, 0, mBoardHeight,
				BOARD_TOP_COLOR, BOARD_BOTTOM_COLOR, Shader.TileMode.CLAMP));
		mEdgePaint.setColor(EDGE_COLOR);
		// Fades from the shadow color to fully transparent at the shadow's lower end.
		mShadowPaint.setShader(new LinearGradient(0, 0, 0, mShadowHeight,
				SHADOW_COLOR, 0, Shader.TileMode.CLAMP));

		setBackgroundColor(BACK_COLOR);
		// the covers scroll over the shelves, so the cached scroll color would hide them
		setCacheColorHint(0);
	}

	/**
	 * Draws the shelves, then the covers standing on them.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		final int count = getChildCount();
		final int width = getWidth();
		final int height = getHeight();

		// A board's top is at the bottom of a row; rows repeat every rowStep pixels.
		float firstBoard;
		int rowStep;
		if (count > 0) {
			View first = getChildAt(0);
			firstBoard = first.getBottom();
			rowStep = first.getHeight();
			// the first child of the next row gives the height of a row with its spacing
			for (int i = 1; i < count; i++) {
				int top = getChildAt(i).getTop();
				// Children of one row share the first child's top; the first larger top starts the
				// next row. With a single row, rowStep stays the child's height, without spacing.
				if (top > first.getTop()) {
					rowStep = top - first.getTop();
					break;
				}
			}
		} else {
			firstBoard = getPaddingTop() + mDefaultRowHeight;
			rowStep = mDefaultRowHeight;
		}
		// A step of zero would keep the loops below from ever ending.
		if (rowStep <= 0)
			rowStep = mDefaultRowHeight;

		float y = firstBoard;
		// Steps back to the highest board still showing, so rows scrolled above the top keep their
		// shelves. With firstBoard 250, rowStep 200 and a 24 px board, y goes to 50 and stops,
		// since -150 is not above -24.
		while (y - rowStep > -mBoardHeight)
			y -= rowStep;
		// Boards go on below the last row, down to the bottom of the view.
		for (; y < height; y += rowStep) {
			drawShelf(canvas, y, width);
		}

		// Children are drawn after the shelves, so the covers sit over the boards.
		super.dispatchDraw(canvas);
	}

	private void drawShelf(Canvas canvas, float top, int width) {
		canvas.save();
		canvas.translate(0, top);
		canvas.drawRect(0, 0, width, mBoardHeight, mBoardPaint);
		// The edge is a highlight strip over the top of the board.
		canvas.drawRect(0, 0, width, mEdgeHeight, mEdgePaint);
		// The shadow starts right under the board.
		canvas.translate(0, mBoardHeight);
		canvas.drawRect(0, 0, width, mShadowHeight, mShadowPaint);
		canvas.restore();
	}
}
