/*
 * Shows a six-digit code as six boxes, while a hidden EditText holds what is actually typed. Text
 * changes from that field update one box at a time, and its delete-key listener clears the box
 * that has just been vacated. Tapping any box focuses the hidden field and toggles the soft
 * keyboard. getText reads the digits from the hidden field, not from the boxes.
 */
package com.galvolin.ui.views;

import app.milevio.DisplayUtil;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvolin.utils.TR;

import java.util.ArrayList;

public class CodeEditView extends LinearLayout implements TextWatcher,
		View.OnClickListener {

	/**
	 * Left gap between boxes, in dp; it is converted to pixels in initViews.
	 */
	private int boxMargin = 10;
	/**
	 * Width and height of each box, in dp.
	 */
	private int boxSize = 35;
	private int inputType;
	private int textColor = Color.parseColor("#FF333333");
	private Context context;

	private EditText editText;

	private ArrayList<TextView> codeViews = new ArrayList<TextView>();
	/**
	 * Box text size in sp, converted to pixels before it is applied.
	 */
	private int textSize = 8;

	public interface InputEndCallBack {

	}

	public CodeEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inputType = InputType.TYPE_CLASS_NUMBER;
		initAttrs(context, attrs);
		initViews(context);
	}

	public CodeEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inputType = InputType.TYPE_CLASS_NUMBER;
		initAttrs(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {

		this.context = context;
		initEditText(context);

		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				DisplayUtil.dp2px(this.context, boxSize),
				DisplayUtil.dp2px(this.context, boxSize));
		// Only a left margin is set, so the first box is offset from the hidden field by the same
		// gap as the other boxes.
		mLayoutParams.setMargins(DisplayUtil.dp2px(this.context, boxMargin), 0,
				0, 0);

		// Six boxes, matching the LengthFilter(6) on the hidden field; the key listener's bounds
		// check depends on this count.
		for (int i = 0; i < 6; i++) {
			TextView textView = new TextView(this.context);
			textView.setBackgroundResource(TR.drawable.gg_shape_border_normal);

			textView.setGravity(Gravity.CENTER);

			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.sp2px(this.context, textSize));
			TextPaint tp = textView.getPaint();
			tp.setFakeBoldText(true);

			// All six boxes share this one LayoutParams object, so changing it changes every box.
			textView.setLayoutParams(mLayoutParams);
			textView.setInputType(inputType);
			textView.setTextColor(textColor);
			textView.setOnClickListener(this);
			codeViews.add(textView);
			this.addView(textView);
		}

		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// The listener does not check the key action, so it runs on both key down and key
				// up, before the field handles the key. With "123" typed, key down sees length 3
				// and clears the empty box 3. The field then becomes "12", and key up sees length
				// 2 and clears box 2, which held "3".
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					// At length 6 the index would be one past the last box, so this case is
					// skipped.
					if (editText.getText().length() >= codeViews.size()) {
						return false;
					}

					codeViews.get(editText.getText().length())
							.setText("");
				}

				// Returning false lets the EditText still delete the character itself.
				return false;
			}
		});
	}

	private void initAttrs(Context context, AttributeSet attrs) {
	}

	private void initEditText(Context context) {
		editText = new EditText(context);
		editText.setBackgroundColor(Color.parseColor("#00000000"));
		editText.setMaxLines(1);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		editText.addTextChangedListener(this);

		// Zero text size and a 1×1 pixel size keep the field effectively invisible while it can
		// still take focus and input.
		editText.setTextSize(0.0F);
		editText.setHeight(1);
		editText.setWidth(1);

		addView(editText);
	}

	@Override
	public void afterTextChanged(Editable editable) {


		// For a length of 0 or 1, box 0 gets the whole text, which also clears box 0 when the last
		// digit is deleted.
		if (editable.length() <= 1) {
			TextView textView = codeViews.get(0);
			textView.setText(editable);
		} else {
			// Only the box for the newest character is written. After deleting from "123" to "12",
			// box 1 is rewritten with "2", and box 2 is left for the key listener to clear.
			TextView textView = codeViews.get(editText.getText()
					.length() - 1);
			textView.setText(editable
					.subSequence(editable.length() - 1, editable.length()));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count,
			int after) {

	}

	public String getText() {
		return editText.getText().toString();
	}

	@Override
	public void onClick(View v) {
		// toggleSoftInput shows or hides the keyboard depending on its current state, so a second
		// tap can hide it.
		editText.requestFocus();
		((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onTextChanged(CharSequence sequence, int start,
			int before, int count) {

	}

	public void setOnInputEndCallBack(InputEndCallBack callBack) {

	}
}
