/*
 * Shows move-in attachment images in a grid, keeping only attachments whose image can still be
 * reached, and tracks selected cells by position. updateList rebuilds the list from its input.
 * getView wraps each ImageView in a CheckableLayout and loads the image with Picasso, taking the
 * remote URL before the local file. Selection works through a position-keyed map that is redrawn
 * after each change, and only entries with a local image path count as checked. The class also
 * holds a bounds-based bitmap sampler and a centre-square Picasso transformation.
 */
package net.brilazo.yottatenant.adapters.movein;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.movein.ImageAttachments;
import net.brilazo.yottatenant.views.CheckableLayout;

public class MoveInGalleryAdapter extends BaseAdapter {

    private static final String TAG = MoveInGalleryAdapter.class.getSimpleName();
    private List<ImageAttachments> list;
    private LayoutInflater inflater;
    private Context mContext;
    private HashMap<Integer, ImageAttachments> mSelection = new HashMap<>();

    public MoveInGalleryAdapter(Context context, List<ImageAttachments> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        updateList(list);
    }

    /**
     * Always builds a new list, so the caller's list is never shared. It does not call
     * notifyDataSetChanged, so the grid reflects the new list only after the caller notifies.
     */
    public void updateList(List<ImageAttachments> passedList) {
        this.list = new ArrayList<>();
        // Filter the file which is already been deleted.
        if (passedList != null && passedList.size() > 0) {
            for (ImageAttachments attachment : passedList) {
                String filePath = attachment.attributeImagePath;
                try {
                    // An entry with no local path is kept only if it has a remote URL.
                    if (filePath == null) {
                        if (attachment.awsImageUrl != null) {
                            this.list.add(attachment);
                        } else {
                            continue;
                        }
                    } else {
                        // An entry with a local path is kept only if that file exists, even when
                        // it also has a remote URL. An empty path names a file that does not
                        // exist, so that entry is dropped.
                        if (new File(filePath).exists()) {
                            this.list.add(attachment);
                        }
                    }
                } catch (Exception ex) {
                    // A failure on one entry is logged and that entry is skipped; the remaining
                    // entries are still processed.
                    Log.e(TAG, "MoveInGalleryAdapter() :: " + ex.toString());
                }
            }
        }
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public ImageAttachments getItem(int i) {
        return list == null ? null : list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void clearSelection() {
        mSelection = new HashMap<>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, ImageAttachments> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, ImageAttachments value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    /**
     * An entry with only a remote URL never reads as checked, even when it is in the map.
     */
    public boolean isPositionChecked(int position) {
        ImageAttachments item = mSelection.get(position);
        return item != null && !TextUtils.isEmpty(item.attributeImagePath);
    }

    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        CheckableLayout checkableLayout;
        // A new cell wraps the inflated ImageView in a CheckableLayout; a recycled cell is assumed
        // to be that wrapper with the image at child 0.
        if (convertView == null) {
            imageView = (ImageView) inflater.inflate(R.layout.move_out_gallery_grid_item, parent, false);
            checkableLayout = new CheckableLayout(mContext);
            checkableLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            checkableLayout.addView(imageView);
        } else {
            checkableLayout = (CheckableLayout) convertView;
            imageView = (ImageView) checkableLayout.getChildAt(0);
        }
        ImageAttachments attachment = getItem(position);
        loadPicture(attachment, imageView);
        return checkableLayout;
    }

    /**
     * Decodes the file twice: first only its bounds, then its pixels at a sample size that keeps
     * both sides at about 200 or more. For a 1000x800 image, scale = min(5, 4) = 4, which gives
     * 250x200. A side under 200 gives scale 0, and BitmapFactory treats that as 1.
     */
    private void getImage(ImageView imageView, File file) {
        BitmapFactory.Options bitMapOption = new BitmapFactory.Options();
        bitMapOption.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bitMapOption);
        int currentWidth = bitMapOption.outWidth;
        int currentHeight = bitMapOption.outHeight;
        int scale = Math.min(currentWidth / 200, currentHeight / 200);
        bitMapOption.inJustDecodeBounds = false;
        bitMapOption.inSampleSize = scale;
        bitMapOption.inPurgeable = true;
        Bitmap bitmapImage = BitmapFactory.decodeFile(file.getAbsolutePath(),
                bitMapOption);
        imageView.setImageBitmap(bitmapImage);
    }


    private void loadPicture(ImageAttachments attachment, ImageView imageView) {
        // Prefer the AWS URL, fall back to the local file.
        if (!TextUtils.isEmpty(attachment.awsImageUrl)) {
            Picasso.get().load(attachment.awsImageUrl)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_loading)
                    .into(imageView);
        } else {
            // With neither a URL nor a path nothing is loaded, and the cell keeps whatever image
            // it showed before.
            if (TextUtils.isEmpty(attachment.attributeImagePath))
                return;
            File file = new File(attachment.attributeImagePath);
            if (file.exists()) {
                Picasso.get().load(file)
                        .fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_loading)
                        .into(imageView);
            }
        }
    }

    /**
     * Crops the centre square of a bitmap. For a 400x300 source, size is 300, x is 50 and y is 0.
     */
    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when no crop is needed; Picasso's
            // Transformation contract asks for the source to be recycled only when a different
            // bitmap is returned.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        /**
         * Picasso uses this key to tell transformed results apart in its cache.
         */
        @Override
        public String key() {
            return "square()";
        }
    }
}
