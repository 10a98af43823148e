/*
 * Binds one row of each adapter into a throwaway RecyclerView parent, clicks it, and records the
 * select and value callbacks in order. For both adapters the select listener runs before the value
 * listener, and both get the bound position. FilterAdapter is also checked for the background it
 * paints on a row before and after that row is selected.
 */
package com.elvalia.beautylib;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * This serves only as a parent for onCreateViewHolder; the list itself never lays out rows.
     */
    final RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
    final List<String> calls = new ArrayList<>();

    @Test
    public void colorAdapterReportsTheTappedPosition() {
        ColorAdapter adapter = new ColorAdapter(ColorType.lipColors, new ColorAdapter.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                calls.add("value " + value);
            }
        }, 100, false);
        adapter.setSelectListener(new ColorAdapter.SelectListener() {
            @Override
            public void onColorSelected(int position) {
                calls.add("select " + position);
            }
        });
        ColorAdapter.Holder holder = adapter.onCreateViewHolder(parent, 0);
        // Position 3 is bound directly, so the click must report the bound position and not the
        // holder's place in a list.
        adapter.onBindViewHolder(holder, 3);
        holder.itemView.performClick();
        assertEquals(List.of("select 3", "value 3"), calls);
    }

    @Test
    public void filterAdapterReportsTheTappedPositionAndMarksIt() {
        FilterAdapter adapter = new FilterAdapter(new int[]{Color.RED, Color.GREEN, Color.BLUE}, new FilterAdapter.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                calls.add("value " + value);
            }
        }, android.R.color.black, android.R.color.white, 100, false);
        adapter.setSelectListener(new FilterAdapter.SelectListener() {
            @Override
            public void onFilterSelected(int position) {
                calls.add("select " + position);
            }
        });
        FilterAdapter.Holder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 2);
        // Nothing is selected yet, so the first colour resource is painted.
        assertEquals(Color.BLACK, ((ColorDrawable) holder.itemView.getBackground()).getColor());
        holder.itemView.performClick();
        assertEquals(List.of("select 2", "value 2"), calls);
        // Rebinding after the click paints the second colour, so the adapter stores the selected
        // position and does not only draw it on click.
        adapter.onBindViewHolder(holder, 2);
        assertEquals(Color.WHITE, ((ColorDrawable) holder.itemView.getBackground()).getColor());
    }
}
