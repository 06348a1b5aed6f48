/*
 * Displays one image, from a local file path or an http(s) URL, in an ImageView that is the
 * layout's root. create stores the path in the arguments, and onCreate reads it back and marks it
 * local unless it starts with "http". That flag decides both how setImage loads the image and
 * whether the edit menu appears. Choosing edit opens ImageEditActivity with the path, and because
 * onResume reloads with the memory cache skipped, the file is read again on return.
 */
package net.brilazo.yottatenant.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.ImageEditActivity;
import net.brilazo.yottatenant.utils.YLog;

public class ImagePreviewFragment extends BaseFragment {

    public static final String ARG_PAGE = "page";
    private String mImagePath;
    private static final String TAG = ImagePreviewFragment.class.getSimpleName();

    private ImageView rootView;
    private boolean isLocal;

    public static ImagePreviewFragment create(String imagePath) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImagePath = getArguments().getString(ARG_PAGE);
        if (mImagePath != null) {
            isLocal = !mImagePath.startsWith("http");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setImage();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout itself is the ImageView, so it is cast directly rather than looked
        // up by id.
        rootView = (ImageView) inflater.inflate(R.layout.image_preview_item, container, false);

        setHasOptionsMenu(true);

        setImage();

        return rootView;
    }

    private void setImage() {
        YLog.i(TAG, "Imagepath :: " + mImagePath);
        if (isLocal) {
            File f = new File(mImagePath);
            // A missing local file loads nothing, leaving the view empty rather than showing an
            // error.
            if (f.exists()) {
                Picasso.get()
                        .load(f)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fit()
                        .into(rootView);
            }
        } else {
            Picasso.get()
                    .load(mImagePath)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .fit()
                    .into(rootView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only local images get the edit menu item; remote ones show no options from this
        // fragment.
        if (isLocal) {
            inflater.inflate(R.menu.image_preview_options_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void editImage() {
        Intent i = new Intent(getActivity(), ImageEditActivity.class);
        i.putExtra("IMAGE_PATH", mImagePath);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The home button closes the whole host activity, not just this fragment.
            getActivity().finish();
            return true;
        } else if (id == R.id.edit_preview_image) {
            editImage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            double height = source.getHeight();
            double width = source.getWidth();

            // width * (height / width) is the height, up to rounding when cast to int, so the
            // result is height by height: a 400x300 source becomes 300x300.
            int widthWanted = (int) (width * (height / width));
            Bitmap result = Bitmap.createScaledBitmap(source, widthWanted, widthWanted, false);
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square()";
        }
    }
}
