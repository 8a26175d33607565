/*
 * ImageButton that refuses to be scrolled into view: requestRectangleOnScreen always returns
 * false, so no ancestor is asked to scroll to show it.
 */
package net.raltatia.app_history.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * 画面内へのスクロール要求を行わないImageButton
 *
 */
public class NonScrollImageButton extends AppCompatImageButton {

	/**
	 * コンストラクタ
	 *
	 */
	public NonScrollImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 親ビューへのスクロール要求を行わないようにする
	 *
	 */
	@Override
	public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
		return false;
	}
}
