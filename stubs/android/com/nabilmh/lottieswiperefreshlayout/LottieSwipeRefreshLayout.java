/*
 * Stand-in for com.nabilmh:lottieswiperefreshlayout, which no registry here serves: the pull to
 * refresh layout hands on to androidx's SwipeRefreshLayout (without the Lottie animation).
 */
package com.nabilmh.lottieswiperefreshlayout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class LottieSwipeRefreshLayout extends SwipeRefreshLayout {

    public LottieSwipeRefreshLayout(Context context) {
        super(context);
    }

    public LottieSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
