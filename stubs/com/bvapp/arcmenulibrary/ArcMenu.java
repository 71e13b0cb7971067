package com.bvapp.arcmenulibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bvapp.arcmenulibrary.util.Util;
import com.bvapp.arcmenulibrary.widget.FloatingActionButton;
import com.zenrilor.messages.improved.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the com.bvapp arc menu library (not served by the registries here): a central
 * round button, in a container with id layArcMenu, and a set of items. Clicking the menu (or its
 * central button) toggles it. Opening spreads the items, each with an optional text tooltip, over
 * an arc around the central button's centre; closing draws them back into it and hides them.
 */
public class ArcMenu extends FrameLayout {

    /** Menu gravity code that puts the central button, and so the arc's centre, mid-menu. */
    private static final int MENU_GRAVITY_CENTER = 3849;
    /** Tooltip side code that puts each tooltip above its item; any other side is below it. */
    private static final int TOOLTIP_SIDE_TOP = 3873;

    private static final long ANIMATION_DURATION = 300;
    private static final int HUB_SIZE_DP = 56;
    private static final int DEFAULT_MIN_RADIUS_DP = 100;
    private static final int TOOLTIP_GAP_DP = 2;

    private final FrameLayout hubLayout;
    private final FloatingActionButton hubButton;
    private final ArcLayout arcLayout;
    private final List<View> items = new ArrayList<>();
    private final List<TextView> tooltips = new ArrayList<>();

    private Drawable closedIcon;
    private Drawable openedIcon;
    private boolean open;

    private int childSize;
    private int minRadius = Util.dpToPx(DEFAULT_MIN_RADIUS_DP);
    // Degrees clockwise from the right-hand side; the default arc is the full circle from the top.
    private float fromDegrees = -90f;
    private float toDegrees = 270f;

    private boolean tooltipShown = true;
    private int tooltipSide;
    private int tooltipBackColor = 0xCC000000;
    private int tooltipTextColor = Color.WHITE;
    private int tooltipCornerDp = 4;
    private int tooltipTextSizeSp = 12;
    private int tooltipPaddingDp = 4;

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        hubButton = new FloatingActionButton(context);
        hubButton.setSize(Util.dpToPx(HUB_SIZE_DP));
        hubButton.setOnClickListener(v -> performClick());

        hubLayout = new FrameLayout(context);
        hubLayout.setId(R.id.layArcMenu);
        hubLayout.addView(hubButton, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The hub is laid out before the arc layout, which reads its position.
        addView(hubLayout, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        arcLayout = new ArcLayout(context);
        addView(arcLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Toggles the menu, then runs any click listener set on it. */
    @Override
    public boolean performClick() {
        if (open) {
            close();
        } else {
            open();
        }
        super.performClick();
        return true;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isClose() {
        return !open;
    }

    /** The central button's background colour. */
    public void setColorNormal(int color) {
        hubButton.setBackgroundColor(color);
    }

    /** The central button's icon while the menu is closed and while it is open. */
    public void setIcon(Drawable closedIcon, Drawable openedIcon) {
        this.closedIcon = closedIcon;
        this.openedIcon = openedIcon;
        hubButton.setIcon(open ? openedIcon : closedIcon);
    }

    public void setToolTipBackColor(int color) {
        tooltipBackColor = color;
        styleTooltips();
    }

    /** Tooltip corner radius in dp. */
    public void setToolTipCorner(int cornerDp) {
        tooltipCornerDp = cornerDp;
        styleTooltips();
    }

    /** Tooltip text size in sp. */
    public void setToolTipTextSize(int textSizeSp) {
        tooltipTextSizeSp = textSizeSp;
        styleTooltips();
    }

    /** Tooltip padding in dp on every side. */
    public void setToolTipPadding(int paddingDp) {
        tooltipPaddingDp = paddingDp;
        styleTooltips();
    }

    public void setToolTipTextColor(int color) {
        tooltipTextColor = color;
        styleTooltips();
    }

    /** Whether the items' tooltips show while the menu is open. */
    public void showTooltip(boolean show) {
        tooltipShown = show;
        if (open) {
            for (TextView tooltip : tooltips) {
                tooltip.setVisibility(show ? VISIBLE : INVISIBLE);
            }
        }
    }

    /** Which side of its item each tooltip sits on. */
    public void setToolTipSide(int side) {
        tooltipSide = side;
        arcLayout.requestLayout();
    }

    /** The smallest distance, in dp, from the arc's centre to the items' centres. */
    public void setMinRadius(int radiusDp) {
        minRadius = Util.dpToPx(radiusDp);
        requestLayout();
    }

    /** Where the central button sits in the menu, and so the centre of the items' arc. */
    public void setMenuGravity(int menuGravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hubLayout.getLayoutParams();
        params.gravity = menuGravity == MENU_GRAVITY_CENTER ? Gravity.CENTER : Gravity.BOTTOM | Gravity.END;
        hubLayout.setLayoutParams(params);
    }

    /** The arc the items spread over, in degrees clockwise from the right-hand side. */
    public void setArc(float fromDegrees, float toDegrees) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        arcLayout.requestLayout();
    }

    /** Each item's width and height in pixels. */
    public void setChildSize(int size) {
        childSize = size;
        requestLayout();
    }

    /** Adds an item at the end of the arc, with its tooltip text and click listener. */
    public void addItem(View item, String text, OnClickListener listener) {
        item.setOnClickListener(listener);
        TextView tooltip = new TextView(getContext());
        tooltip.setText(text);
        // A tap on an item's label is a tap on the item.
        tooltip.setOnClickListener(v -> item.performClick());
        tooltip.setGravity(Gravity.CENTER);
        styleTooltip(tooltip);
        item.setVisibility(open ? VISIBLE : INVISIBLE);
        tooltip.setVisibility(open && tooltipShown ? VISIBLE : INVISIBLE);
        items.add(item);
        tooltips.add(tooltip);
        arcLayout.addView(item);
        arcLayout.addView(tooltip);
    }

    private void open() {
        open = true;
        hubButton.setIcon(openedIcon);
        for (int i = 0; i < items.size(); i++) {
            expand(items.get(i), true);
            if (tooltipShown) {
                expand(tooltips.get(i), false);
            }
        }
    }

    private void close() {
        open = false;
        hubButton.setIcon(closedIcon);
        for (int i = 0; i < items.size(); i++) {
            collapse(items.get(i), items.get(i));
            collapse(tooltips.get(i), items.get(i));
        }
    }

    /** Moves a view out from the arc's centre to its place, fading it in. */
    private void expand(View view, boolean item) {
        View anchor = item ? view : items.get(tooltips.indexOf(view));
        view.animate().cancel();
        view.setVisibility(VISIBLE);
        view.setTranslationX(arcLayout.centerX() - centerX(anchor));
        view.setTranslationY(arcLayout.centerY() - centerY(anchor));
        view.setAlpha(0f);
        view.animate().translationX(0f).translationY(0f).alpha(1f).setDuration(ANIMATION_DURATION).start();
    }

    /** Draws a view back into the arc's centre, fading it out, then hides it. */
    private void collapse(final View view, View anchor) {
        view.animate().cancel();
        if (view.getVisibility() != VISIBLE) {
            return;
        }
        view.animate()
                .translationX(arcLayout.centerX() - centerX(anchor))
                .translationY(arcLayout.centerY() - centerY(anchor))
                .alpha(0f)
                .setDuration(ANIMATION_DURATION)
                .withEndAction(() -> {
                    view.setVisibility(INVISIBLE);
                    view.setTranslationX(0f);
                    view.setTranslationY(0f);
                    view.setAlpha(1f);
                })
                .start();
    }

    private static int centerX(View view) {
        return (view.getLeft() + view.getRight()) / 2;
    }

    private static int centerY(View view) {
        return (view.getTop() + view.getBottom()) / 2;
    }

    private void styleTooltips() {
        for (TextView tooltip : tooltips) {
            styleTooltip(tooltip);
        }
    }

    private void styleTooltip(TextView tooltip) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(tooltipBackColor);
        background.setCornerRadius(Util.dpToPx(tooltipCornerDp));
        tooltip.setBackground(background);
        tooltip.setTextColor(tooltipTextColor);
        tooltip.setTextSize(TypedValue.COMPLEX_UNIT_SP, tooltipTextSizeSp);
        int padding = Util.dpToPx(tooltipPaddingDp);
        tooltip.setPadding(padding, padding, padding, padding);
    }

    /** Lays the items on the arc around the central button's centre, each tooltip beside its item. */
    private class ArcLayout extends ViewGroup {

        ArcLayout(Context context) {
            super(context);
        }

        /** The arc's centre in this layout's coordinates: the central button's centre. */
        int centerX() {
            return (hubLayout.getLeft() + hubLayout.getRight()) / 2 - getLeft();
        }

        int centerY() {
            return (hubLayout.getTop() + hubLayout.getBottom()) / 2 - getTop();
        }

        private boolean fullCircle() {
            return Math.abs(toDegrees - fromDegrees) >= 360f;
        }

        /** Degrees between neighbouring items. */
        private float step() {
            int count = items.size();
            if (fullCircle()) {
                return (toDegrees - fromDegrees) / count;
            }
            return count > 1 ? (toDegrees - fromDegrees) / (count - 1) : 0f;
        }

        private float angle(int index) {
            if (items.size() == 1 && !fullCircle()) {
                return (fromDegrees + toDegrees) / 2f;
            }
            return fromDegrees + step() * index;
        }

        /** At least the minimum radius, and wide enough that neighbouring items do not touch. */
        private int radius() {
            int radius = minRadius;
            float half = (float) Math.toRadians(Math.abs(step()) / 2f);
            if (items.size() > 1 && Math.sin(half) > 0) {
                int needed = (int) Math.ceil((childSize + Util.dpToPx(TOOLTIP_GAP_DP) * 4) / (2 * Math.sin(half)));
                radius = Math.max(radius, needed);
            }
            return radius;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int itemSpec = childSize > 0
                    ? MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int tooltipWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int maxItem = 0;
            for (int i = 0; i < items.size(); i++) {
                View item = items.get(i);
                item.measure(itemSpec, itemSpec);
                maxItem = Math.max(maxItem, Math.max(item.getMeasuredWidth(), item.getMeasuredHeight()));
                tooltips.get(i).measure(tooltipWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            int desired = 2 * radius() + 2 * maxItem;
            setMeasuredDimension(resolveSize(desired, widthMeasureSpec), resolveSize(desired, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int cx = centerX();
            int cy = centerY();
            int radius = radius();
            int gap = Util.dpToPx(TOOLTIP_GAP_DP);
            for (int i = 0; i < items.size(); i++) {
                View item = items.get(i);
                double angle = Math.toRadians(angle(i));
                int x = cx + (int) Math.round(radius * Math.cos(angle));
                int y = cy + (int) Math.round(radius * Math.sin(angle));
                int w = item.getMeasuredWidth();
                int h = item.getMeasuredHeight();
                int left = x - w / 2;
                int top = y - h / 2;
                item.layout(left, top, left + w, top + h);

                TextView tooltip = tooltips.get(i);
                int tw = tooltip.getMeasuredWidth();
                int th = tooltip.getMeasuredHeight();
                int tooltipLeft = x - tw / 2;
                int tooltipTop = tooltipSide == TOOLTIP_SIDE_TOP ? top - gap - th : top + h + gap;
                tooltip.layout(tooltipLeft, tooltipTop, tooltipLeft + tw, tooltipTop + th);
            }
        }
    }
}
