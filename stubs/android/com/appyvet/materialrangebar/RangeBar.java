/*
 * Stand-in for com.appyvet:materialrangebar, which no registry here serves: a two-pin range bar
 * handed on to material's RangeSlider. Its pins run over the ages 15 to 99 and are reported as
 * RangeBar reports them: index from the start and the pin's value as text.
 */
package com.appyvet.materialrangebar;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.slider.RangeSlider;

import java.util.List;

public class RangeBar extends RangeSlider {

    public interface OnRangeBarChangeListener {
        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);

        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setValueFrom(15f);
        setValueTo(99f);
        setStepSize(1f);
        setValues(15f, 99f);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        addOnChangeListener((slider, value, fromUser) -> {
            List<Float> pins = getValues();
            int left = Math.round(pins.get(0));
            int right = Math.round(pins.get(1));
            listener.onRangeChangeListener(this, left - Math.round(getValueFrom()), right - Math.round(getValueFrom()),
                    String.valueOf(left), String.valueOf(right));
        });
        addOnSliderTouchListener(new OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(RangeSlider slider) {
                listener.onTouchStarted(RangeBar.this);
            }

            @Override
            public void onStopTrackingTouch(RangeSlider slider) {
                listener.onTouchEnded(RangeBar.this);
            }
        });
    }
}
