/*
 * Swatch views are built in code, itemSize square, and restyled on every bind from colors and
 * selectedPosition; apart from the listeners, that position is the only state. setSelectedPosition
 * moves the border from outside, and a tap goes through it before any listener runs, so listeners
 * see the new selection already drawn.
 */
package com.elvalia.beautylib;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A strip of colour swatches, one a colour; the selected one has a white border. A tap selects
 * the swatch, then tells the select listener and the value listener its position.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.Holder> {

    public interface ValueListener {
        void onValueChanged(int value);
    }

    public interface SelectListener {
        void onColorSelected(int position);
    }

    private final int[] colors;
    private final ValueListener valueListener;
    private final int itemSize;
    private final boolean circle;
    private SelectListener selectListener;
    /**
     * Defaults to 0, so the first swatch is bordered until another is chosen; a value outside the
     * array borders none.
     */
    private int selectedPosition;

    public ColorAdapter(int[] colors, ValueListener listener, int itemSize, boolean circle) {
        this.colors = colors;
        this.valueListener = listener;
        this.itemSize = itemSize;
        this.circle = circle;
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinds every item so the old border goes and the new one appears in one call.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(itemSize, itemSize));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        // A new drawable on each bind, so a recycled view never keeps a stale border.
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(circle ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        swatch.setColor(colors[position]);
        // The border is itemSize / 12, at least 2 px: itemSize 48 gives 4 px, 18 gives 2.
        if (position == selectedPosition) swatch.setStroke(Math.max(2, itemSize / 12), Color.WHITE);
        holder.itemView.setBackground(swatch);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedPosition(position);
                if (selectListener != null) selectListener.onColorSelected(position);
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
