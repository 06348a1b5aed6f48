/*
 * Lists the voice comment of one attribute in the current move-in area, lets the tenant record one
 * on the recorder screen, play it back and delete it through a multi-select action mode. The area
 * and move-in are read from YottaApplication, and every change is written onto the matching
 * attribute and saved through it. After each change contentList is rebuilt from the attribute and
 * a new adapter is set on the grid. Recording and deletion are offered only while the move-in is
 * editable.
 */
package net.brilazo.yottatenant.fragments.movein;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.VoiceRecorderActivity;
import net.brilazo.yottatenant.adapters.movein.MoveInAudioAdapter;
import net.brilazo.yottatenant.fragments.BaseFragment;
import net.brilazo.yottatenant.fragments.VoicePlayerFragment;
import net.brilazo.yottatenant.fragments.WorkOrderAudioFrament;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;
import net.brilazo.yottatenant.utils.YLog;

public class MoveInAudioFragment extends BaseFragment implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {
    private static final String TAG = MoveInAudioFragment.class.getSimpleName();
    private GridView mGrid;
    private MoveInAudioAdapter adapter;
    private List<String> contentList;
    private YottaApplication application;
    private MoveInRoomType currentArea;

    /**
     * Request code matched in onActivityResult to pick up the recorder's result.
     */
    private static final int CAPTURE_AUDIO_CODE = 1002;
    private TextView captureView;
    private String attributeId;
    private boolean isInPreview;
    private String areaId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_gallery_layout, container,false);
        if (getArguments() != null){
            // This argument value is replaced in init whenever a move-in exists, based on
            // isDataEditable.
            isInPreview = getArguments().getBoolean("IS_IN_PREVIEW_MODE");
            attributeId = getArguments().getString("moveOutAreaUnitAttributeId");
            areaId = getArguments().getString("moveOutAreaUnitId");
        }
        captureView = (TextView)view.findViewById(R.id.capture_picture);
        captureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordVoice();
            }
        });
        // Must run before getAttributeRecordings. It sets currentArea and may switch preview mode on.
        // With no area the adapter gets no list; with no move-in, init has already closed the
        // screen.
        init();

        if (currentArea != null)
            getAttributeRecordings();

        mGrid = (GridView) view.findViewById(R.id.move_out_gallery_grid);
        adapter = new MoveInAudioAdapter(requireActivity(), contentList);
        mGrid.setAdapter(adapter);
        // In preview the grid stays single-tap only, so items can be played but not selected for
        // deletion.
        if (!isInPreview)
        {
            mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            mGrid.setMultiChoiceModeListener(this);
        }
        mGrid.setOnItemClickListener(this);
        return view;
    }

    private void init() {
        application = (YottaApplication) requireActivity().getApplication();
        currentArea = application.getCurrentMOUnitArea();
        MoveIn currentMoveIn = application.getCurrentMoveIn();

        if (currentMoveIn != null){
            isInPreview = !currentMoveIn.isDataEditable;

            // When the application has no current area, the area is looked up by areaId, ignoring
            // case, and stored back on the application for later screens.
            if (currentArea == null){
                for (MoveInRoomType type : currentMoveIn.roomTypes){
                    if (type.roomTypeId.equalsIgnoreCase(areaId)){
                        currentArea = type;
                        application.setCurrentMoveInArea(type);
                    }
                }
            }
        }else {
            shortToast(getString(R.string.unknown_app_state));
            requireActivity().finish();
        }

    }

    private void recordVoice(){
        Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
        // The recorder is started in record mode, and its result carries the new file path in
        // VOICE_PATH.
        intent.putExtra("VOICE_OPERATION_MODE",WorkOrderAudioFrament.AUDIO_RECORD_REQUEST);
        startActivityForResult(intent,CAPTURE_AUDIO_CODE);
    }

    private void getAttributeRecordings() {
        contentList = new ArrayList<>();
        // A local voice path is preferred over awsVoiceUrl, so each matching attribute adds at
        // most one entry.
        for (MoveInRoomTypeAttributes attributes : currentArea.attributes){
            if (attributes.attributeId.equalsIgnoreCase(attributeId)){
                if(!TextUtils.isEmpty(attributes.voiceCommetPath)){
                    contentList.add(attributes.voiceCommetPath);
                }else if (!TextUtils.isEmpty(attributes.awsVoiceUrl)){
                    contentList.add(attributes.awsVoiceUrl);
                }
            }
        }
        // Capture is hidden once a recording exists or in preview, so the screen allows a single
        // recording per attribute.
        if (contentList.size() > 0 || isInPreview){
            captureView.setVisibility(View.INVISIBLE);
        }else {
            captureView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle("Select Items");
        mode.setSubtitle(getString(R.string.one_item_selected));
        requireActivity().getMenuInflater().inflate(R.menu.gallery_view_options_menu,menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.item_delete){
            deleteAttributeRecordings(adapter.getSelection());
            mode.finish();
            shortToast("Deleted");
        }
        return true;
    }
    private void deleteAttributeRecordings(HashMap<Integer, String> selection) {
        try {
            // The selection maps grid positions to paths; entries are removed by matching the path
            // ignoring case, and the position is only logged.
            for (Map.Entry<Integer, String> entry : selection.entrySet()) {
                int pos = entry.getKey();
                String value = entry.getValue();
                Log.d("Path","Position  "+pos);
                for (int i = 0; i<= contentList.size()-1;i ++){
                    if (contentList.get(i).equalsIgnoreCase(value)){
                        Log.d("Path",value);
                        String path = contentList.get(i);
                        contentList.remove(i);
                        File file = new File(path);
                        // Only a path that exists as a local file is deleted from storage.
                        if (file.exists()){
                            file.delete();
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG,"updateAttributeImages() :: "+e.toString());
        }
        // Only voiceCommetPath is cleared, and awsVoiceUrl is left in place, so a remote recording
        // appears again after the rebuild.
        deleteVoiceComment();
        application.saveCurrentMoveIn();
        adapter.clearSelection();
        getAttributeRecordings();
        adapter = new MoveInAudioAdapter(requireActivity(), contentList);
        mGrid.setAdapter(adapter);
    }
    private void deleteVoiceComment() {
        for (MoveInRoomTypeAttributes attributes : currentArea.attributes){
            if (attributes.attributeId.equalsIgnoreCase(attributeId)){
                attributes.voiceCommetPath = null;
                application.saveCurrentMoveIn();
            }
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.clearSelection();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The subtitle shows the count, for example 3 checked items gives "3 " followed by the
        // items_selected string.
        int total = mGrid.getCheckedItemCount();
        if (checked)
        {
            // The adapter records position and path so that deletion can later match entries by
            // path.
            adapter.setNewSelection(position, contentList.get(position));
        }
        else
        {
            adapter.removeSelection(position);
        }

        if (total == 1){
            mode.setSubtitle(getString(R.string.one_item_selected));
        }else {
            mode.setSubtitle(String.format("%s %s",total,getString(R.string.items_selected)));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping plays the item; an empty path is ignored by playAudio.
        playAudio(contentList.get(position));
    }

    private void playAudio(String path){
        if (!TextUtils.isEmpty(path)) {
            YLog.i(TAG, "voice Path " + path);
            VoicePlayerFragment.newInstance(path).show(requireActivity().getFragmentManager(), "voicePlay");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The adapter is created in onCreateView, which runs before onResume, so it exists here.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE_AUDIO_CODE) {
                // Only a successful recorder result is stored; a cancelled one is just logged.
                insertVoiceComment(data.getStringExtra("VOICE_PATH"));
                updateUI();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        }
    }

    private void insertVoiceComment(String path){
        for (MoveInRoomTypeAttributes attributes : currentArea.attributes){
            if (attributes.attributeId.equalsIgnoreCase(attributeId)){
                // The new path replaces any earlier local path and is saved straight away.
                attributes.voiceCommetPath = path;
                application.saveCurrentMoveIn();
            }
        }
    }
    /**
     * getAttributeRecordings builds a new contentList each time, so a fresh adapter is built over it.
     */
    private void updateUI(){
        getAttributeRecordings();
        adapter = new MoveInAudioAdapter(requireActivity(), contentList);
        mGrid.setAdapter(adapter);
    }
}
