/*
 * Supplies a pager with one zoomable image page per file path, decoding the file when its page is
 * created and removing that page's view when the pager discards it.
 */
package vim.lab.gallery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import vim.lab.beautycamera.R;
import vim.lab.beautycamera.TouchImageView;

public class ImagePagerAdapter extends PagerAdapter {
    private List<String> paths = null;
    private Context context = null;
    public ImagePagerAdapter (Context context, List<String> paths) {
        this.paths = paths;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null path list gives zero pages rather than failing.
        return paths != null ? paths.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = LayoutInflater.from(context).inflate(R.layout.viewpager_item, container, false);
        TouchImageView itemView = (TouchImageView)view.findViewById(R.id.imageView);
        // The file is decoded at full size each time the page is created; if decoding fails the
        // page shows no image.
        itemView.setImageBitmap(BitmapFactory.decodeFile(paths.get(position)));
        container.addView(view);
        return view;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the pager matches pages by comparing
        // the view with that object.
        return view.equals(object);
    }
}
