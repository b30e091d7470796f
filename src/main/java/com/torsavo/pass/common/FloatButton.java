/*
 * Shows a draggable icon on top of an activity's content FrameLayout, the view found under
 * android.R.id.content. The constructor scales the bitmap and wraps it in a DraggableFloatView,
 * but nothing appears until attachTo or setShown adds that view. Dragging moves the view by touch
 * deltas. On release a PositionAnimator slides it to the nearer side edge, and a press shorter
 * than 150 ms sends PassCommon.MSG_FLOAT_CLICK to the handler given at construction. When a snap
 * finishes, a fade waits 2000 ms, dims the icon to half alpha and slides it half off screen.
 */
package com.torsavo.pass.common;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

public class FloatButton {

    private DraggableFloatView floatView;
    private FloatIconView iconView;
    private static final int iconSize = 45;
    //容器
    private FrameLayout container ;
    private Activity activity;

    /**
     * container starts as the activity's content layout, but floatView is not added to it here.
     * mainHandler is passed on and receives the click messages.
     */
    public FloatButton(Activity activity, Bitmap iconBitmap,Handler mainHandler) {
        this.activity = activity;
        container = findContentLayout(this.activity);
        initViews(iconBitmap,mainHandler);
    }

    /**
     * Looks up the content layout of the activity passed here, which may not be the constructor's
     * activity. attachTo removes the view from any earlier parent before adding it.
     */
    public void setShown(Activity activity, boolean shown) {
        FrameLayout contentLayout = findContentLayout(activity);
        if (shown) {
            attachTo(contentLayout);
        } else {
            detachFrom(contentLayout);
        }
    }

    public void setIconVisible(boolean visible) {
        if (iconView != null) {
            iconView.setIconVisible(visible);
        }
    }

    private void initViews(Bitmap iconBitmap,Handler handler) {
        // The icon is scaled to iconSize by iconSize before it is set on the image view.
        Bitmap bitmap = PassCommon.scaleBitmap(iconSize, iconSize, iconBitmap);
        iconView = new FloatIconView(activity);
        iconView.setImageBitmap(bitmap);

        floatView = new DraggableFloatView(this.activity,handler);
        floatView.addView(iconView);
        // These params only place the view at the start edge, vertically centred; later positions
        // come from setX and setY.
        floatView.setLayoutParams(createLayoutParams());
    }

    /**
     * Holds all drag, snap and fade state. settling is true from release until a slide finishes,
     * and edgeSnapped is true once the fade has started the half-off-screen slide.
     */
    private class DraggableFloatView extends FrameLayout {
        private Handler handler;
        private float viewStartX;//悬浮视图原始位置
        private float viewStartY;
        private float touchStartRawX;//触摸时的原始位置
        private float touchStartRawY;
        private static final int CLICK_MAX_DURATION = 150;//点击间隔
        private long touchDownTime;
        protected PositionAnimator mover;//位置调整
        protected int maxX;//X轴最大能移动到距离
        private ValueAnimator fadeAnimator;//渐变动画
        private int screenHeight;//屏幕高度
        private int topBound;//最上方高度
        private boolean edgeSnapped = false;//是否已经调整到贴边
        private boolean settling = false;//是否在调整中

        public DraggableFloatView(Context context,Handler handler) {
            super(context);
            this.handler = handler;
            initView();
        }

        public void snapIfSettling() {
            if (settling) {
                snapToEdge();
            }
        }

        private FrameLayout parentLayout;

        public void setParentLayout(FrameLayout parentLayout) {
            this.parentLayout = parentLayout;
        }

        private void updateLayoutParams() {
            if (parentLayout != null) {
                parentLayout.updateViewLayout(this, createLayoutParams());
            }
        }

        private void initView() {
            mover = new PositionAnimator();
            // topBound keeps drags out of the status bar area.
            topBound = PassCommon.getStatusBarHeight(this.getContext());
            this.setClickable(true);
            // Before the first layout getWidth() is 0, so maxX equals the full screen width here;
            // ACTION_DOWN recomputes the bounds with the real width.
            updateBounds();
            startFadeAnimation();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    recordTouchDown(event);
                    updateBounds();
                    // A new touch stops any slide in progress, restores full opacity and cancels a
                    // pending fade, which also clears edgeSnapped so the next finished snap can
                    // fade again.
                    mover.cancelMove();
                    setAlpha(1f);
                    cancelFadeAnimation();
                    break;
                case MotionEvent.ACTION_MOVE:
                    onDrag(event);
                    break;
                case MotionEvent.ACTION_UP:
                    // Every release snaps, so a tap also moves the icon to the nearer edge; run()
                    // keeps settling true until the slide ends.
                    snapToEdge();
                    settling = true;
                    if (isClick()) {
                        sendClickMessage();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    snapToEdge();
                    settling = true;
                    break;
            }
            // Consuming every event keeps MOVE and UP events coming to this view after DOWN.
            return true;
        }

        protected void sendClickMessage() {
            Message message = new Message();
            message.what = PassCommon.MSG_FLOAT_CLICK;
            handler.sendMessage(message);
        }

        protected boolean isClick() {
            // Only elapsed time counts: a release within 150 ms of DOWN is a click however far the
            // finger moved.
            return System.currentTimeMillis() - touchDownTime < CLICK_MAX_DURATION;
        }

        private void onDrag(MotionEvent event) {
            // X follows the finger without limits; the snap on release brings it back inside the
            // screen.
            setX(viewStartX + event.getRawX() - touchStartRawX);
            float newY = viewStartY + event.getRawY() - touchStartRawY;
            // Y is clamped to topBound..screenHeight - height; with topBound 60, height 100 and
            // screenHeight 1920, a computed 20 becomes 60 and 1900 becomes 1820.
            if (newY < topBound) {
                newY = topBound;
            }
            if (newY > screenHeight - getHeight()) {
                newY = screenHeight - getHeight();
            }
            setY(newY);
            updateLayoutParams();
        }

        private void recordTouchDown(MotionEvent event) {
            // Each MOVE is computed from these DOWN positions, not from the previous event.
            viewStartX = getX();
            viewStartY = getY();
            touchStartRawX = event.getRawX();
            touchStartRawY = event.getRawY();
            touchDownTime = System.currentTimeMillis();
        }

        protected void updateBounds() {
            maxX = PassCommon.getScreenWidth(getContext()) - getWidth();
            screenHeight = PassCommon.getScreenHeight(getContext());
        }

        public void snapToEdge() {
            // The left edge is 0 and the right edge is maxX, which is screen width minus view
            // width, so the view ends fully on screen.
            float targetX = isOnLeftHalf() ? 0 : maxX;
            mover.moveTo(targetX, getY());
        }

        protected boolean isOnLeftHalf() {
            // maxX / 2 is integer division; with maxX 981 the split point is 490.
            return getX() < maxX / 2;
        }

        private void startFadeAnimation() {
            cancelFadeAnimation();
            // At half opacity or lower the view has already faded, so no new fade starts.
            if (getAlpha() <= 0.5f) {
                return;
            }
            fadeAnimator = ValueAnimator.ofFloat(1f, 0.5f);
            fadeAnimator.setDuration(300);
            fadeAnimator.setStartDelay(2000);
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The first frame also starts a slide to half off screen: with width 100 and
                    // maxX 980, the left target is -50 and the right one 1030. edgeSnapped stops
                    // later frames from repeating it and keeps the end of that slide from starting
                    // another fade.
                    if (!edgeSnapped) {
                        float targetX = isOnLeftHalf() ? -getWidth() / 2 : maxX + getWidth() / 2;
                        mover.moveTo(targetX, getY());
                        edgeSnapped = true;
                    }
                    setAlpha((float) animation.getAnimatedValue());
                }
            });
            fadeAnimator.start();
        }

        private void cancelFadeAnimation() {
            edgeSnapped = false;
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
        }

        protected class PositionAnimator implements Runnable {
            /**
             * Bound to the main looper, so moves run on the UI thread whatever thread calls
             * moveTo.
             */
            private Handler handler = new Handler(Looper.getMainLooper());
            private float targetX;
            private float targetY;
            private long startTime;

            /**
             * 滑动的目标坐标
             */
            void moveTo(float x, float y) {
                this.targetX = x;
                this.targetY = y;
                startTime = System.currentTimeMillis();
                handler.post(this);
            }

            @Override
            public void run() {
                // A detached view stops here without clearing settling, so attachTo can call
                // snapIfSettling to resume the slide.
                if (getRootView() == null || getRootView().getParent() == null) {
                    return;
                }
                // Each frame moves a fraction t of the remaining distance, with t growing over 400
                // ms. At 200 ms with 100 px left, t is 0.5 and the view moves 50 px; once t
                // reaches 1 it lands exactly on the target.
                float t = Math.min(1f, (System.currentTimeMillis() - startTime) / 400f);
                float dx = t * (targetX - getX());
                float dy = t * (targetY - getY());
                moveBy(dx, dy);
                if (t < 1f) {
                    settling = true;
                    handler.post(this);
                } else {
                    // Only a normal edge snap leads to the fade; the half-off slide has set
                    // edgeSnapped, so it ends without fading again.
                    if (!edgeSnapped) {
                        settling = false;
                        startFadeAnimation();
                    } else {
                        settling = false;
                    }

                }
            }

            private void cancelMove() {
                handler.removeCallbacks(this);
            }
        }
        private void moveBy(float dx, float dy) {
            setX(getX() + dx);
            setY(getY() + dy);
            updateLayoutParams();
        }
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;  // 左侧垂直居中
        return params;
    }

    /**
     * 将图标添加到contentLayout容器
     */
    public void attachTo(FrameLayout contentLayout) {
        // With no layout or no view, only the container reference is updated.
        if (contentLayout == null || floatView == null) {
            container = contentLayout;
        } else {
            // 防止重复添加
            if (floatView.getParent() == contentLayout) {
                return; // 悬浮图标已经添加到contentLayout
            }

            // 从旧容器中移除
            if (floatView.getParent() instanceof ViewGroup) {
                ((ViewGroup) floatView.getParent()).removeView(floatView);
            }

            // 添加到新容器
            container = contentLayout;
            container.addView(floatView );

            //记录父布局，用于更新布局参数
            floatView.setParentLayout(container);

            floatView.snapIfSettling();//如果正在调整中，重新贴边

        }
    }

    /**
     * 将图标从contentLayout中移除
     */
    public void detachFrom(FrameLayout contentLayout) {
        // 从当前contentLayout移除
        if (floatView != null && contentLayout != null) {
            contentLayout.removeView(floatView);
        }
        // container is cleared only when it is the layout the view was removed from.
        if (container == contentLayout) {
            container = null;
        }
        //记录父布局，用于更新布局参数
        floatView.setParentLayout(container);
    }

    private FrameLayout findContentLayout(Activity activity) {
        if (activity == null){
            return null;
        }else {
            try {
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                // Returns null when the activity is null or any lookup step throws.
                return decorView.findViewById(android.R.id.content);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
