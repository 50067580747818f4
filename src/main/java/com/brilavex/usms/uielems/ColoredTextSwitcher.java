/*
 * Shows an on/off state as text in a TextSwitcher whose background is a chosen color when on and
 * the disabled color when off. init builds the two centered white TextViews and the in and out
 * animations, and the view starts in the off state. setSwitch changes state instantly, while
 * animateSwitch fades the background between the two colors and animates the text. Both return
 * early when the requested state equals the current one.
 */
package com.brilavex.usms.uielems;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.brilavex.usms.R;

public class ColoredTextSwitcher extends TextSwitcher {
    /**
     * Read when a view is built, for its text animations, and on each animateSwitch call for the
     * color fade, so changing it affects later views and later fades.
     */
    public static long ANI_DURATION = 300;

    private boolean activated;
    private int bgColor = 0xffffff;
    private String onString = "ON", offString = "OFF";

    private static final int DISABLED_COLOR = 0xff888888;

    public ColoredTextSwitcher(final Context context) {
        super(context);
        init(context, null);
    }

    public ColoredTextSwitcher(final Context context, final AttributeSet as) {
        super(context, as);
        init(context, as);
    }

    private void init(Context context, AttributeSet as) {
        // These are the two child TextViews that animate in and out.
        final TextView t1 = new TextView(context);
        final TextView t2 = new TextView(context);
        t1.setGravity(Gravity.CENTER);
        t2.setGravity(Gravity.CENTER);
        t1.setTextColor(0xffffffff);
        t2.setTextColor(0xffffffff);

        if (as != null) {
            final TypedArray tArray = context.getTheme().obtainStyledAttributes(as, R.styleable.ColoredTextSwitcher, 0, 0);
            try {
                // Styleable indices 0 to 2 are the text size in pixels (15 px when absent), the on
                // text and the off text; the two strings replace the ON/OFF defaults.
                final int textSize = tArray.getDimensionPixelSize(0, 15);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                onString = tArray.getString(1);
                offString = tArray.getString(2);
            } finally {
                tArray.recycle();
            }
        }

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
        addView(t1, layoutParams);
        addView(t2, layoutParams);

        // Set up our in and out animations
        final Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.switch_in);
        inAnimation.setDuration(ANI_DURATION);
        final Animation outAnimation = AnimationUtils.loadAnimation(context, R.anim.switch_out);
        outAnimation.setDuration(ANI_DURATION);
        setInAnimation(inAnimation);
        setOutAnimation(outAnimation);

        // activated starts false, so the first child shows the off text and setActivatedColor
        // paints the disabled color.
        t1.setText(offString);
        setActivatedColor(bgColor);
    }

    /**
     * The new color shows at once only while activated; when off it is stored and used at the next
     * switch on.
     */
    public void setActivatedColor(int color) {
        bgColor = color;
        setBackgroundColor(activated ? bgColor : DISABLED_COLOR);
    }

    /**
     * TextView.setTextSize(float) takes scaled pixels, unlike the raw pixels used for the
     * attribute size in init.
     */
    public void setTextSize(int size) {
        for (int i = 0, max = getChildCount(); i < max; ++i)
            ((TextView)getChildAt(i)).setTextSize(size);
    }

    public void setSwitch(boolean isActivated) {
        if (activated != isActivated) {
            activated = isActivated;
            setBackgroundColor(activated ? bgColor : DISABLED_COLOR);
            // setCurrentText replaces the text without running the in and out animations.
            setCurrentText(activated ? onString : offString);
        }
    }

    public void animateSwitch(boolean isActivated) {
        if (activated != isActivated) {
            activated = isActivated;
            final int startColor;
            final int endColor;
            if (activated) {
                startColor = DISABLED_COLOR;
                endColor = bgColor;
            } else {
                startColor = bgColor;
                endColor = DISABLED_COLOR;
            }
            final String curText = activated ? onString : offString;
            // Example: switching on animates the background from DISABLED_COLOR to bgColor over
            // ANI_DURATION ms, ArgbEvaluator blending each channel; switching off runs the
            // reverse.
            final ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    setBackgroundColor((Integer)animator.getAnimatedValue());
                }
            });
            valueAnimator.setDuration(ANI_DURATION);
            valueAnimator.start();
            // setText brings the next child in with the switch animations while the color fade
            // runs.
            setText(curText);
        }
    }

    public boolean isSwitchActivated() {
        return activated;
    }
}
