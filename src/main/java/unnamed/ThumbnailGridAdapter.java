/*
 * Feeds a list where each item is a row of photos shown in three ImageViews. getView reuses a
 * ThumbHolder, hides all three views, then sizeThumbnails gives each photo a provisional size from
 * its aspect ratio, fitThumbnails scales the row so it fits availableWidth, and bindClicks shows
 * the used views, loads their images and wires clicks. Sizing must run before fitting, since
 * fitting scales whatever the layout params hold. Each ImageView carries an ImageTag naming its
 * current photo and request, so a recycled view skips a repeat load or cancels the old one. Each
 * item must hold at most three photos, since only three views exist.
 */
package unnamed;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import me.everything.mole.R;

public class ThumbnailGridAdapter extends ArrayAdapter<ArrayList<ImageData>> {

    /**
     * Starts as 1 dip and the constructor converts it to pixels, so after construction it holds
     * pixels; at density 2.0 it becomes 2.
     */
    private int padding = 1;  // dip
    /**
     * Row width in pixels that fitThumbnails divides among the photos.
     */
    private int availableWidth;
    private RequestQueue requestQueue;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private OnPhotoClickListener listener;
    private LayoutInflater inflater;
    private int itemLayoutId;

    public ThumbnailGridAdapter(Context context, int itemLayoutId, int parentWidth) {
        super(context, itemLayoutId);

        this.padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources().getDisplayMetrics());
        this.availableWidth = parentWidth;
        this.itemLayoutId = itemLayoutId;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each adapter creates its own request queue and image loader backed by a BitmapCache.
        this.requestQueue = Volley.newRequestQueue(context);
        this.imageLoader = new com.android.volley.toolbox.ImageLoader(requestQueue, new BitmapCache());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ThumbHolder holder;
        View row = convertView;

        if (null == convertView) {
            holder = new ThumbHolder();
            row = inflater.inflate(itemLayoutId, null);
            holder.thumb1 = (ImageView) row.findViewById(R.id.thumb1);
            holder.thumb2 = (ImageView) row.findViewById(R.id.thumb2);
            holder.thumb3 = (ImageView) row.findViewById(R.id.thumb3);
            row.setTag(holder);
        } else {
            holder = (ThumbHolder) row.getTag();
        }

        // remove any images that might be left from the recycle
        holder.thumb1.setVisibility(View.GONE);
        holder.thumb2.setVisibility(View.GONE);
        holder.thumb3.setVisibility(View.GONE);

        ArrayList<ImageData> data = getItem(position);

        // Photo i always goes to thumb i+1; the three sizing and binding passes rely on this
        // shared order.
        ArrayList<ImageView> holders = new ArrayList<ImageView>();
        holders.add(holder.thumb1);
        holders.add(holder.thumb2);
        holders.add(holder.thumb3);

        sizeThumbnails(data, holders); // size by aspect ratio
        fitThumbnails(data, holders); // scale to fit the available width

        bindClicks(data, holders);

        return row;
    }

    public static class ThumbHolder {
        private ImageView thumb1;
        private ImageView thumb2;
        private ImageView thumb3;
    }

    public void setListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    public interface OnPhotoClickListener {
        void onPhotoClick(ImageData data, View view);
    }

    public void setAvailableWidth(int availableWidth) {
        this.availableWidth = availableWidth;
        // Rebuilds every visible row so thumbnails are refitted to the new width.
        this.notifyDataSetChanged();
    }

    /**
     * Scales all photos by one ratio so widths plus 2 * padding per photo fit the row. With
     * padding 2, widths 2000 and 1125 at height 1500, and width 1080: totalWidth = 3133, ratio =
     * 1072 / 3133 ≈ 0.342, giving 684 and 384 wide, both 513 high. With no photos the division is
     * by zero but no view is touched.
     */
    private void fitThumbnails(ArrayList<ImageData> photos, ArrayList<ImageView> holders) {
        int totalWidth = 0;
        for (int i = 0; i < photos.size(); i++) {
            ImageView holder = holders.get(i);
            // The cast requires each thumb's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getLayoutParams();
            totalWidth += params.width + (2 * this.padding);
        }
        float ratio = (float) (availableWidth - (photos.size() * 2 * this.padding)) / (float) totalWidth;
        for (int i = 0; i < photos.size(); i++) {
            ImageView holder = holders.get(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getLayoutParams();
            // The int cast truncates, so a row can end a few pixels short of availableWidth.
            params.width = (int) (params.width * ratio);
            params.height = (int) (params.height * ratio);
        }
    }

    /**
     * Only the first photos.size() views are made visible; the rest stay GONE from getView.
     */
    private void bindClicks(ArrayList<ImageData> photos, ArrayList<ImageView> holders) {
        int i = 0;

        for (final ImageData photo : photos) {
            final ImageView holder = holders.get(i);
            holder.setVisibility(View.VISIBLE);

            loadImage(photo, holder);
            holder.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener is read at click time, so a later setListener also
                            // applies to rows already bound.
                            if (null != listener)
                                listener.onPhotoClick(photo, view);
                        }
                    });
            i++;
        }
    }

    private void sizeThumbnails(ArrayList<ImageData> photos, ArrayList<ImageView> holders) {

        int i = 0;

        for (ImageData photo : photos) {

            ImageView imageView = holders.get(i);

            // Photos whose index leaves remainder 1 when divided by 3 try width-based sizing
            // first, falling back to height when they are portrait; a 3000x2000 photo gets 1500
            // wide and 1000 high.
            if (photo.index % 3 == 1) {
                if (!sizeFromWidth(imageView, photo))
                    sizeFromHeight(imageView, photo);
            } else {
                sizeFromHeight(imageView, photo);
            }
            i++;
        }
    }

    /**
     * Every photo sized here gets the same provisional height of 1500, so fitThumbnails gives them
     * one common height. A 4000x3000 photo becomes 2000 wide. Always returns true.
     */
    private boolean sizeFromHeight(ImageView imageView, ImageData photo) {
        float aspectRatio = (float) photo.width / (float) photo.height;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.height = 1500;
        params.width = (int) (aspectRatio * params.height);
        return true;
    }

    private boolean sizeFromWidth(ImageView imageView, ImageData photo) {
        // Only strictly taller photos are refused, so a square photo is sized here.
        if (photo.width < photo.height)
            return false;
        float aspectRatio = (float) photo.height / (float) photo.width;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.width = 1500;
        params.height = (int) (aspectRatio * params.width);
        return true;
    }

    // skips the request if the view already shows this photo, otherwise cancels the previous one
    private void loadImage(final ImageData photo, final ImageView view) {

        ImageTag imageTag = (ImageTag) view.getTag();
        if (null == imageTag) {
            imageTag = new ImageTag();
            view.setTag(imageTag);
        }
        else
            if (photo.thumbUrl.equals(imageTag.photo.thumbUrl))
                return;
            else
                imageTag.request.cancelRequest();

        // Errors are ignored, so the view keeps whatever bitmap it already shows.
        final com.android.volley.toolbox.ImageLoader.ImageListener listener = new com.android.volley.toolbox.ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {

                // Volley calls this at once with isImmediate true, with a null bitmap when the
                // image is not cached, which clears the view; the later network call fades and
                // scales the image in over 300 ms.
                if (!isImmediate) {
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(view, "alpha", 0, 1),
                            ObjectAnimator.ofFloat(view, "scaleX", 0.9f, 1),
                            ObjectAnimator.ofFloat(view, "scaleY", 0.9f, 1));
                    set.setDuration(300).start();
                }
                view.setImageBitmap(response.getBitmap());
            }
        };

        // Stored after the request starts so the next bind of this view can compare or cancel it.
        imageTag.request = this.imageLoader.get(photo.thumbUrl, listener);
        imageTag.photo = photo;
    }

    /**
     * One per ImageView, set as its view tag by loadImage.
     */
    public static class ImageTag {
        private com.android.volley.toolbox.ImageLoader.ImageContainer request;
        private ImageData photo;
    }
}
