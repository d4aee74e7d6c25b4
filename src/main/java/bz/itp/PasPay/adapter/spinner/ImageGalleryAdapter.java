/*
 * Supplies gallery cells built from a list of image views. Each cell is a new 200 by 200 image
 * view that shows the drawable of the matching source view.
 */
package bz.itp.PasPay.adapter.spinner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryAdapter extends BaseAdapter {

    private Context context;
    List<ImageView> imageViews = new ArrayList<>();
    int useDrawables = 0;
    private int[] imageIds;

    /**
     * The only constructor sets useDrawables to 1, so getCount and getView read from the views
     * list rather than from imageIds.
     */
    public ImageGalleryAdapter(Context ctx, List<ImageView> views) {
        context = ctx;
        imageViews = views;
        useDrawables = 1;
    }

    @Override
    public int getCount() {
        if (useDrawables == 0)
            return imageIds.length;
        else
            return imageViews.size();
    }

    @Override
    public Object getItem(int i) {
        // Both getItem and getItemId return the position itself.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new image view is created per call and the recycled view is ignored. The fixed 200 by
        // 200 size is applied through Gallery layout params.
        ImageView imageView = new ImageView(context);
        if (useDrawables == 0)
            imageView.setImageResource(imageIds[i]);
        else
            imageView.setImageDrawable(imageViews.get(i).getDrawable());
        imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));
        return imageView;
    }
}
