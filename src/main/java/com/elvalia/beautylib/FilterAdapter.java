/*
 * Each item is a square frame padded by an eighth of itemSize around one child swatch view; the
 * frame's colour, showing in that band, marks the selection. Selection lives only in
 * selectedPosition, starts at 0, and changes only by a tap, which rebinds all items before the
 * select and value listeners run.
 */
package com.elvalia.beautylib;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The filter strip: a swatch a filter colour on the background colour, the selected one on the
 * pressed colour. A tap tells the select listener, then the value listener, its position.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.Holder> {

    public interface ValueListener {
        void onValueChanged(int value);
    }

    public interface SelectListener {
        void onFilterSelected(int position);
    }

    private final int[] colors;
    private final ValueListener valueListener;
    /**
     * Colour resource ids, not colour values; ContextCompat resolves them on each bind.
     */
    private final int backgroundColorRes;
    private final int pressedColorRes;
    private final int itemSize;
    private final boolean circle;
    private SelectListener selectListener;
    private int selectedPosition;

    public FilterAdapter(int[] colors, ValueListener listener, int backgroundColorRes, int pressedColorRes, int itemSize, boolean circle) {
        this.colors = colors;
        this.valueListener = listener;
        this.backgroundColorRes = backgroundColorRes;
        this.pressedColorRes = pressedColorRes;
        this.itemSize = itemSize;
        this.circle = circle;
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(itemSize, itemSize));
        // itemSize 64 gives 8 px on each side: a 48 px swatch inside an 8 px band of frame colour.
        int padding = itemSize / 8;
        frame.setPadding(padding, padding, padding, padding);
        // The swatch must stay child 0, because onBindViewHolder reaches it with getChildAt(0).
        frame.addView(new View(parent.getContext()), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return new Holder(frame);
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        FrameLayout frame = (FrameLayout) holder.itemView;
        // Sets the frame colour on every bind, so a recycled frame loses an old highlight.
        frame.setBackgroundColor(ContextCompat.getColor(frame.getContext(), position == selectedPosition ? pressedColorRes : backgroundColorRes));
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(circle ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        swatch.setColor(colors[position]);
        frame.getChildAt(0).setBackground(swatch);
        // Set on the frame, so the padding band is tappable too; position is the one bound here,
        // and a rebind replaces the listener.
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // Redraws all items, since the previously selected position isn't kept to redraw
                // alone.
                notifyDataSetChanged();
                if (selectListener != null) selectListener.onFilterSelected(position);
                if (valueListener != null) valueListener.onValueChanged(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
