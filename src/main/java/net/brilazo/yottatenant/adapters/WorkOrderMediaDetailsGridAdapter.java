/*
 * Fills a grid with thumbnails for a work order's media and tracks which cells the user has
 * selected. getView picks a loader by media type. Pictures come through Picasso from the local
 * file when localPath is set and the file exists, and from awsPath when localPath is empty. Video
 * and voice items show fixed icons. add files new media into the application's current work order,
 * sorted by type and by before/after state. The selection map, keyed by grid position, is changed
 * through setNewSelection, removeSelection and clearSelection, and each of these redraws the grid.
 */
package net.brilazo.yottatenant.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.enums.MediaState;
import net.brilazo.yottatenant.enums.MediaType;
import net.brilazo.yottatenant.enums.WorkOrderState;
import net.brilazo.yottatenant.model.Audio;
import net.brilazo.yottatenant.model.Image;
import net.brilazo.yottatenant.model.Media;
import net.brilazo.yottatenant.model.Video;

public class WorkOrderMediaDetailsGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Media> list;
    private YottaApplication app;
    /**
     * Selected media keyed by adapter position; keys are not remapped when the list changes, so an
     * entry refers to whatever item sits at that index.
     */
    private HashMap<Integer, Media> mSelection = new HashMap<>();

    /**
     * The list is cast to List<Media> without a check, so an element that is not a Media fails
     * only when getItem reads it; the activity's application must be a YottaApplication.
     */
    public <T> WorkOrderMediaDetailsGridAdapter(Activity activity, List<T> list) {

        Context context = activity.getApplicationContext();
        app = (YottaApplication) activity.getApplication();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = (List<Media>) list;
    }

    public void add(Media media) {

        // A NEW order stays NEW; an order in any other state becomes EDITED so the change is
        // recorded.
        if (app.getCurrentWorkOrder().state != WorkOrderState.NEW)
            app.getCurrentWorkOrder().state = WorkOrderState.EDITED;

        // Media is written into the current work order's typed collections, not into list. A type
        // or state outside the handled ones is ignored, and each cast assumes the object's class
        // matches its type field.
        if (media.type == MediaType.PICTURE) {
            if (media.state == MediaState.BEFORE)
                app.getCurrentWorkOrder().media.images.beforeImages.add((Image) media);
            else if (media.state == MediaState.AFTER)
                app.getCurrentWorkOrder().media.images.afterImages.add((Image) media);
        } else if (media.type == MediaType.VIDEO) {
            if (media.state == MediaState.BEFORE)
                app.getCurrentWorkOrder().media.videos.beforeVideos.add((Video) media);
            else if (media.state == MediaState.AFTER)
                app.getCurrentWorkOrder().media.videos.afterVideos.add((Video) media);
        } else if (media.type == MediaType.VOICE) {
            if (media.state == MediaState.BEFORE)
                app.getCurrentWorkOrder().media.audios.beforeAudios.add((Audio) media);
            else if (media.state == MediaState.AFTER)
                app.getCurrentWorkOrder().media.audios.afterAudios.add((Audio) media);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Media getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public List<Media> getList() {
        return list;
    }

    /**
     * A recycled convertView is reused as is, and every part of it is set again below.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.work_order_media_detail_grid_item, parent, false);

        ImageView thumbnail = view.findViewById(R.id.media_thumbnail);
        CheckBox thumbnailSelected = view.findViewById(R.id.media_thumbnail_selected);

        Media media = getItem(position);

        if (media.type == MediaType.PICTURE)
            loadPicture(media, thumbnail);
        else if (media.type == MediaType.VIDEO)
            loadVideo(thumbnail);
        else if (media.type == MediaType.VOICE)
            loadVoice(thumbnail);

        // Only a selection with a non-empty localPath shows as checked, so a selected item that
        // has only an AWS path draws as unselected. A checked box is disabled so it can't be
        // unticked in place.
        if (isPositionChecked(position)) {
            thumbnailSelected.setChecked(true);
            thumbnailSelected.setEnabled(false);

            thumbnailSelected.setVisibility(View.VISIBLE);
        } else {
            thumbnailSelected.setChecked(false);
            thumbnailSelected.setEnabled(true);

            thumbnailSelected.setVisibility(View.GONE);
        }

        return view;
    }

    private void loadVoice(ImageView thumbnail) {

        Picasso.get().load(R.drawable.icn_voice_enable).fit().into(thumbnail);
    }

    private void loadVideo(ImageView thumbnail) {

        Picasso.get().load(R.drawable.icn_video_enable).fit().into(thumbnail);
    }

    private void loadPicture(Media media, ImageView ivThumbnail) {

        // An empty or null localPath means the picture exists only remotely. NO_CACHE makes
        // Picasso skip its memory cache for both lookup and storage.
        if (TextUtils.isEmpty(media.localPath)) {

            Picasso.get().load(media.awsPath)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_loading)
                    .into(ivThumbnail);

        } else {

            File file = new File(media.localPath);
            // When the local file is gone nothing is loaded, and the ImageView keeps whatever it
            // last displayed.
            if (file.exists()) {
                Picasso.get().load(file)
                        .fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_loading)
                        .into(ivThumbnail);
            }
        }
    }

    public void clearSelection() {

        // A new map replaces the old one, so a map returned earlier by getSelection no longer
        // follows the adapter.
        mSelection = new HashMap<>();
        notifyDataSetChanged();
    }

    /**
     * Returns the live map; a caller that changes it directly also changes what getView draws, but
     * no redraw is triggered.
     */
    public HashMap<Integer, Media> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, Media value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    private boolean isPositionChecked(int position) {
        Media item = mSelection.get(position);
        return item != null && !TextUtils.isEmpty(item.localPath);
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }
}
