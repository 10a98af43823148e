package com.elvalia.lyrebirdlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import vim.lab.beautycamera.R;

/**
 * Shows the filters by name and applies the tapped one to its bitmap. Filter 0 is no filter and
 * filter k (1..49) is HdrLightHelper preset k - 1. The first tap keeps an unfiltered snapshot of
 * the bitmap, so every tap filters the original and not the previous result.
 */
public class EffectFragment extends Fragment {

    /**
     * Receives the fragment's bitmap after a filter was drawn into it or the filter was reset.
     */
    public interface BitmapReadyListener {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * The filter selected in the fragment. It counts as modified from a tap until a reset.
     */
    public static class Parameter {
        /**
         * Position of the selected button; 0 is no filter.
         */
        int filterIndex;
        boolean modified;

        public boolean isModified() {
            return modified;
        }

        public void reset() {
            filterIndex = 0;
            modified = false;
        }
    }

    /**
     * One swatch colour per filter, index 0 being no filter. Null until initFilterColors builds it.
     */
    public static int[] filterColors;

    // Created once, from the first context the fragment is attached to.
    static HdrLightHelper hdrLightHelper;

    Parameter parameter = new Parameter();
    Bitmap bitmap;
    /**
     * An unfiltered, immutable copy taken at the first tap. It is null until then and after
     * setBitmap or a reset.
     */
    Bitmap snapshot;
    BitmapReadyListener bitmapReadyListener;
    /**
     * Kept so that a visibility set before the view exists is applied in onCreateView.
     */
    boolean headerVisible = true;
    View header;
    HorizontalScrollView scrollView;
    Button[] filterButtons;

    /**
     * 50 colours: index 0 plus the 49 filters.
     */
    public static void initFilterColors() {
        filterColors = new int[]{
                0xFFFFFFFF, 0xFFE08A3C, 0xFFB0BEC5, 0xFF8D6E63, 0xFF81C784, 0xFFFFB74D,
                0xFF4FC3F7, 0xFFA1887F, 0xFFF48FB1, 0xFFBCAAA4, 0xFF90A4AE, 0xFF37474F,
                0xFF4DD0E1, 0xFF1565C0, 0xFFFF7043, 0xFF42A5F5, 0xFF9575CD, 0xFFF06292,
                0xFF795548, 0xFFFFD54F, 0xFFD7CCC8, 0xFF43A047, 0xFFAB47BC, 0xFFA1663A,
                0xFFFF5722, 0xFF26A69A, 0xFF7E57C2, 0xFFD4A373, 0xFFC5A880, 0xFF212121,
                0xFFB08D57, 0xFFA58B6F, 0xFF9E8E7E, 0xFF8C7B6B, 0xFF8D6E4C, 0xFF9E9E9E,
                0xFF616161, 0xFFBDBDBD, 0xFF757575, 0xFF8E8E8E, 0xFF424242, 0xFF707070,
                0xFFE0E0E0, 0xFF303030, 0xFFCE93D8, 0xFFFFCC80, 0xFFEF5350, 0xFFFFEB3B,
                0xFF00BCD4, 0xFF76FF03
        };
    }

    /**
     * Applies filter filterIndex to the bitmap in place. 0, or no fragment attached yet, leaves it
     * as it is.
     */
    public static void applyFilter(int filterIndex, Bitmap bitmap) {
        // Before any attach there is no helper, and the bitmap is left unfiltered.
        if (filterIndex > 0 && hdrLightHelper != null) {
            hdrLightHelper.applyPresetByIndex(bitmap, filterIndex - 1);
        }
    }

    public static void copyFilterParams(Parameter dst, Parameter src) {
        dst.filterIndex = src.filterIndex;
        dst.modified = src.modified;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (hdrLightHelper == null) {
            // The application context is used so the static helper does not hold on to an
            // activity.
            hdrLightHelper = new HdrLightHelper(context.getApplicationContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lib_fragment_effect, container, false);
        header = view.findViewById(R.id.lib_effect_header);
        header.setVisibility(headerVisible ? View.VISIBLE : View.GONE);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.lib_effect_scroll);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.lib_effect_list);
        String[] names = getResources().getStringArray(R.array.lib_filter_names);
        filterButtons = new Button[names.length];
        for (int i = 0; i < names.length; i++) {
            Button button = (Button) inflater.inflate(R.layout.lib_item_filter, list, false);
            // Generated ids let myClickHandler map a tap back to its position.
            button.setId(View.generateViewId());
            button.setText(names[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myClickHandler(v.getId());
                }
            });
            list.addView(button);
            filterButtons[i] = button;
        }
        // Restores the selection when the view is built again.
        setSelectedTab(parameter.filterIndex);
        return view;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A snapshot belongs to the bitmap it was taken from.
        snapshot = null;
    }

    public void setBitmapReadyListener(BitmapReadyListener listener) {
        bitmapReadyListener = listener;
    }

    public void setHeaderVisible(boolean visible) {
        headerVisible = visible;
        if (header != null) {
            header.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marks the filter button at position as selected and scrolls the list to it.
     */
    public void setSelectedTab(final int position) {
        if (filterButtons == null) {
            return;
        }
        for (int i = 0; i < filterButtons.length; i++) {
            filterButtons[i].setSelected(i == position);
        }
        // Posted so that getLeft is read after layout; before it, every button reports 0.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(filterButtons[position].getLeft(), 0);
            }
        });
    }

    /**
     * Clears the selected filter and the snapshot, and hands the bitmap as it now stands to the
     * listener.
     */
    public void resetParameter() {
        parameter.reset();
        // The bitmap is not restored here, so the next tap snapshots it with the last filter in
        // it. onBackPressed restores it first.
        snapshot = null;
        setSelectedTab(0);
        if (bitmapReadyListener != null) {
            bitmapReadyListener.onBitmapReady(bitmap);
        }
    }

    /**
     * Back with a filter selected puts the unfiltered snapshot back into the bitmap and resets.
     * Returns true when back was consumed.
     */
    public boolean onBackPressed() {
        // With nothing selected, back goes to the host.
        if (!parameter.isModified()) {
            return false;
        }
        if (snapshot != null) {
            new Canvas(bitmap).drawBitmap(snapshot, 0, 0, null);
        }
        resetParameter();
        return true;
    }

    /**
     * Handles a tap on one of the fragment's filter buttons: filters a copy of the snapshot off the
     * UI thread, then draws the result into the bitmap and hands it to the listener.
     */
    public void myClickHandler(int viewId) {
        if (filterButtons == null || bitmap == null) {
            return;
        }
        for (int i = 0; i < filterButtons.length; i++) {
            if (filterButtons[i].getId() == viewId) {
                // One snapshot per bitmap, so every filter starts from the original and not from
                // the last result.
                if (snapshot == null) {
                    snapshot = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                }
                parameter.filterIndex = i;
                parameter.modified = true;
                setSelectedTab(i);
                // execute runs AsyncTasks one at a time in order, so results are drawn in tap
                // order.
                new FilterTask(i, snapshot).execute();
                return;
            }
        }
    }

    class FilterTask extends AsyncTask<Void, Void, Bitmap> {
        final int filterIndex;
        final Bitmap source;

        FilterTask(int filterIndex, Bitmap source) {
            this.filterIndex = filterIndex;
            this.source = source;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // A mutable copy for the in-place filter, so the snapshot stays unfiltered.
            Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
            applyFilter(filterIndex, result);
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Draws into whatever bitmap the fragment holds when the task ends.
            new Canvas(bitmap).drawBitmap(result, 0, 0, null);
            if (bitmapReadyListener != null) {
                bitmapReadyListener.onBitmapReady(bitmap);
            }
        }
    }
}
