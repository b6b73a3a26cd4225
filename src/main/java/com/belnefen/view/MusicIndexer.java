package com.belnefen.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.belnefen.audio.R;
import com.belnefen.utils.StringUtils;

import java.util.ArrayList;

/**
 * The section bar beside a library list: one letter per section of the list's cursor, from top to
 * bottom. Touching a letter reports the first row of its section. It stays hidden until
 * setShown(true), then fades out again a moment after the last touch.
 */
public class MusicIndexer extends View {

	public interface OnIndexerListener {
		/** section is the cursor row where the touched section starts. */
		public void onPositionChanged(int section);
	}

	private static final long SHOW_TIME = 1500;

	private final ArrayList<String> mSections = new ArrayList<String>();
	private final ArrayList<Integer> mFirstRows = new ArrayList<Integer>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnIndexerListener mListener;
	private int mTouched = -1;

	private final Runnable mHide = new Runnable() {
		@Override
		public void run() {
			if (getVisibility() == VISIBLE) {
				startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadeout));
				setVisibility(INVISIBLE);
			}
		}
	};

	public MusicIndexer(Context context) {
		this(context, null);
	}

	public MusicIndexer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MusicIndexer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setColor(context.getResources().getColor(R.color.item_text_color));
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
				context.getResources().getDisplayMetrics()));
		setVisibility(INVISIBLE);
	}

	public void setOnIndexerListener(OnIndexerListener listener) {
		mListener = listener;
	}

	/**
	 * Builds the sections from the column's text in cursor order, by the rule of the list's
	 * section headers. A column index below 0 leaves no sections.
	 */
	public void updateCursor(int columnIndex, Cursor cursor) {
		mSections.clear();
		mFirstRows.clear();
		if (cursor != null && columnIndex >= 0) {
			final int saved = cursor.getPosition();
			final String unknown = getContext().getString(R.string.media_unknown);
			String previous = null;
			for (int row = 0; cursor.moveToPosition(row); row++) {
				String text = cursor.getString(columnIndex);
				if (text == null || text.length() == 0) {
					text = unknown;
				}
				if (previous == null || !StringUtils.isInTheSameSection(previous, text)) {
					mSections.add(String.valueOf(StringUtils.getSectionCharacter(text)));
					mFirstRows.add(row);
				}
				previous = text;
			}
			cursor.moveToPosition(saved);
		}
		invalidate();
	}

	/** Shows the bar (fading in) and hides it after a while; false hides it at once. */
	public void setShown(boolean shown) {
		removeCallbacks(mHide);
		if (!shown) {
			mHide.run();
		} else if (!mSections.isEmpty()) {
			if (getVisibility() != VISIBLE) {
				setVisibility(VISIBLE);
				startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadein));
			}
			postDelayed(mHide, SHOW_TIME);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mSections.isEmpty()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				removeCallbacks(mHide);
				int height = getHeight() - getPaddingTop() - getPaddingBottom();
				int index = height <= 0 ? 0
						: (int) ((event.getY() - getPaddingTop()) * mSections.size() / height);
				index = Math.max(0, Math.min(mSections.size() - 1, index));
				if (index != mTouched) {
					mTouched = index;
					invalidate();
					if (mListener != null) {
						mListener.onPositionChanged(mFirstRows.get(index));
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTouched = -1;
				invalidate();
				postDelayed(mHide, SHOW_TIME);
				return true;
			default:
				return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int count = mSections.size();
		if (count == 0) {
			return;
		}
		final float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) count;
		final float x = getWidth() / 2f;
		final float center = (mPaint.descent() + mPaint.ascent()) / 2;
		for (int i = 0; i < count; i++) {
			mPaint.setFakeBoldText(i == mTouched);
			canvas.drawText(mSections.get(i), x, getPaddingTop() + cell * i + cell / 2 - center, mPaint);
		}
	}
}
