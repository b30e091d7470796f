/*
 * Shows a floating button's image with a small red dot over its top end corner. The frame holds
 * two children: the image view is added first, at index 0, and the dot second, at index 1, which
 * the tests read through getChildAt(1). setImageBitmap sets the picture and setIconVisible shows
 * or hides the dot.
 */
package com.torsavo.pass.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 悬浮按钮的图标，右上角带一个红色角标圆点，由setIconVisible控制显示
 */
public class FloatIconView extends FrameLayout {

    private ImageView imageView;

    private View badgeView;

    public FloatIconView(Context context) {
        super(context);

        imageView = new ImageView(context);
        addView(imageView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // 图层
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.RED);

        badgeView = new View(context);
        badgeView.setBackground(gradientDrawable);
        // The dot is hidden until setIconVisible(true) is called.
        badgeView.setVisibility(View.GONE);

        // These FrameLayout sizes are raw pixels, so the dot is 24 by 24 pixels whatever the
        // screen density.
        FrameLayout.LayoutParams badgeParam = new FrameLayout.LayoutParams(24, 24);
        badgeParam.gravity = Gravity.TOP | Gravity.END;
        addView(badgeView, badgeParam);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * 显示或隐藏角标
     *
     * @param visible boolean
     */
    public void setIconVisible(boolean visible) {
        badgeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
