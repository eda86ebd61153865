/*
 * Turns a button into a countdown that ticks once per second. delay saves the label, disables the
 * button and shows the remaining seconds; a main-looper Runnable then decrements the count and
 * posts itself again. stop restores the saved label and clickability. The listener gets
 * onStartDelay once, onRun on each tick that leaves time, and onFinish once, when the count runs
 * out or when stop ends a running countdown.
 */
package com.valnofen.usermodule.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 倒计时按钮：delay后不可点击，每秒显示剩余秒数，结束后恢复原文字。
 */
public class DelayButton extends Button {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnDelayListener mDelayListener;
    private CharSequence mOriginalText;
    private int mRemaining;
    private boolean mDelaying;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // With delay(3) the ticks show 2, then 1, and the third tick reaches 0 and calls stop,
            // so onRun fires seconds minus one times; a count of 0 or less stops on the first
            // tick, one second after delay.
            mRemaining--;
            if (mRemaining <= 0) {
                stop();
                return;
            }
            setText(getDelayText(mRemaining));
            if (mDelayListener != null) {
                mDelayListener.onRun(mRemaining);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    public DelayButton(Context context) {
        this(context, null);
    }

    public DelayButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public DelayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelayListener(OnDelayListener listener) {
        mDelayListener = listener;
    }

    /**
     * 开始倒计时
     *
     * @param seconds 秒数
     */
    public void delay(int seconds) {
        // Removing any pending tick first keeps a restart from running two tick chains at once.
        mHandler.removeCallbacks(mTick);
        // Only the first start saves the label, so restarting mid-countdown never saves the
        // countdown text as the label to restore.
        if (!mDelaying) {
            mOriginalText = getText();
        }
        mDelaying = true;
        mRemaining = seconds;
        setEnabled(false);
        setText(getDelayText(seconds));
        if (mDelayListener != null) {
            mDelayListener.onStartDelay(seconds);
        }
        mHandler.postDelayed(mTick, 1000);
    }

    /**
     * 立即结束倒计时，恢复原文字和可点击状态；没有倒计时时什么也不做。
     */
    public void stop() {
        mHandler.removeCallbacks(mTick);
        if (!mDelaying) {
            return;
        }
        mDelaying = false;
        setText(mOriginalText);
        setEnabled(true);
        if (mDelayListener != null) {
            mDelayListener.onFinish();
        }
    }

    private String getDelayText(int second) {
        return second + "秒后重发";
    }

    public interface OnDelayListener {
        void onStartDelay(int second);

        void onRun(int second);

        void onFinish();
    }
}
