/*
 * Keeps a clear icon in the right compound-drawable slot of an EditText while it holds text, and
 * empties the field when a touch is released over that icon. Both the TextWatcher and
 * setClearVisible call updateClearMark, which works out from the current length and the visibility
 * flag whether the icon belongs there. onTouchEvent then treats the filled right slot as proof
 * that the icon is showing.
 */
package com.valnofen.usermodule.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.valnofen.usermodule.R;

/**
 * 带清除按钮的输入框：有内容时在右侧显示清除图标，点击图标清空内容。
 */
public class ClearEditText extends EditText {
    private Drawable mClearDrawable;
    /**是否允许显示清除图标，见setClearVisible**/
    private boolean mClearVisible = true;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        // 保留EditText的默认样式
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mClearDrawable = getResources().getDrawable(R.drawable.drw_1_clear);
        // setCompoundDrawables uses the drawable's own bounds, so they are set here once, to its
        // intrinsic size.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText("") from onTouchEvent, so the icon
                // goes away as soon as the field is empty.
                updateClearMark();
            }
        });
        // text from the layout is already set
        updateClearMark();
    }

    /**
     * 显示或隐藏清除图标。隐藏后即使有内容也不显示，直到再次设为true。
     */
    public void setClearVisible(boolean visible) {
        mClearVisible = visible;
        updateClearMark();
    }

    private void updateClearMark() {
        boolean show = mClearVisible && length() > 0;
        // Only the right slot is rewritten; the left, top and bottom drawables are read back and
        // kept, while the right slot is always overwritten by this method.
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], show ? mClearDrawable : null, drawables[3]);
    }

    private boolean isClearMarkShown() {
        return getCompoundDrawables()[2] != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 抬起的位置落在清除图标上（含其右侧的padding）时清空
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled() && isClearMarkShown()
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            // getTotalPaddingRight spans both the icon and the padding, so with a width of 300 and
            // a total right padding of 48, any release at x 252 or more clears the field; the
            // event still goes on to super for normal handling.
            setText("");
        }
        return super.onTouchEvent(event);
    }
}
