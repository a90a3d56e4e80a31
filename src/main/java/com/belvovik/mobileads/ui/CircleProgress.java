/*
 * A FrameLayout that inflates the video_countdown layout and shows a number in a TextView over a
 * circular ProgressBar. Every constructor calls initView, so the view starts with empty text and a
 * progress of 0. setProgress writes one value to both children, so the label shows the raw value,
 * not a percentage of the maximum.
 */
package com.belvovik.mobileads.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvovik.mobileads.R;

public class CircleProgress extends FrameLayout {
    private TextView textView;
    private ProgressBar progressBar;

    public CircleProgress(@NonNull Context context) {
        super(context);
        initView();
    }

    public CircleProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CircleProgress(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleProgress(@NonNull Context context, @Nullable AttributeSet attrs,
                          @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView(){
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.video_countdown, this);

        textView = (TextView) findViewById(R.id.textView);
        progressBar = (ProgressBar) findViewById(R.id.progressBarCircle);

        textView.setText("");
        progressBar.setProgress(0);
    }

    /**
     * With setProgressMax(30), setProgress(12) shows "12" and fills 12/30 of the bar.
     * setProgress(40) shows "40", but ProgressBar clamps its value to 30.
     */
    public void setProgress(int progress) {
        textView.setText(String.valueOf(progress));
        progressBar.setProgress(progress);
    }

    public void setProgressMax(int max) {
        progressBar.setMax(max);
    }

    /**
     * Reads the bar rather than the label, so after clamping it can differ from the number shown.
     */
    public int getProgress() {
        return progressBar.getProgress();
    }
}
