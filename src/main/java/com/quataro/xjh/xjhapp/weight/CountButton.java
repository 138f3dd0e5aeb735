/*
 * Countdown button: each click disables it and counts down from the setDefaultTime milliseconds,
 * showing whole seconds left, then shows the finish text and enables it again. The constructor
 * installs an internal click handler, and setOnClickListener is overridden only to store the
 * caller's listener, which that handler runs after starting the count. RinitView cancels any
 * running count and restores the default text.
 */
package com.quataro.xjh.xjhapp.weight;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class CountButton extends Button {

    private String defaultText;
    private String finishText;
    private long defaultTime;
    private CountDownTimer timer;
    private OnClickListener listener;

    public CountButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super because the override below only stores a listener and would not install this
        // handler.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startCount();
                listener.onClick(view);
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void setDefaultText(String text) {
        defaultText = text;
        setText(text);
    }

    public void setDefaultTime(long time) {
        defaultTime = time;
    }

    public void setFinishText(String text) {
        finishText = text;
    }

    private void startCount() {
        setEnabled(false);
        timer = new CountDownTimer(defaultTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 4500 ms left shows 4s.
                setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                setText(finishText);
                setEnabled(true);
            }
        }.start();
    }

    public void RinitView() {
        if (timer != null) {
            timer.cancel();
        }
        setText(defaultText);
        setEnabled(true);
    }
}
