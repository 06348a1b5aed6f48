/*
 * Shows each attribute of the current move-in area as a row with a good or report-a-problem
 * choice, a comments button and a media button, and writes the tenant's choices back into the
 * move-in held by YottaApplication. Each onResume restores the saved scroll position and posts a
 * delayed message whose handler clears and rebuilds every row in setAreaAttributes. Each row
 * carries its attribute object as a view tag, so the click and check listeners edit that object
 * directly. A rating change, an added comment or a return from the media screen starts a
 * background task that recomputes the area's completion flag, saves the move-in and refreshes the
 * checklist fragment. The scroll offset is stored per room type id in onPause.
 */
package net.brilazo.yottatenant.fragments.movein;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.movein.MoveInMediaActivity;
import net.brilazo.yottatenant.enums.MoveInAttributeState;
import net.brilazo.yottatenant.fragments.BaseFragment;
import net.brilazo.yottatenant.interfaces.AttributeImageSelectedListener;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;

public class MoveInAreaDetailsFragment extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener,CompoundButton.OnCheckedChangeListener,View.OnClickListener,AddCommentFragment.CommentsListener
{
    private static final String TAG = MoveInAreaDetailsFragment.class.getSimpleName();
    /**
     * Request code used to recognise the return from MoveInMediaActivity in onActivityResult.
     */
    private static final int MEDIA_UPDATE = 993;

    private LinearLayout attributeHolder;
    private LayoutInflater inflater;
    private MoveIn currentMoveIn;
    private ProgressBar pb;
    private ScrollView attributeScrollView;
    private YottaApplication application;
    /**
     * Stays null until the first delayed rebuild has run, and onPause and the scroll restore both
     * check for that.
     */
    private MoveInRoomType currentArea;
    private static final int CREATE_UI = 0;
    /**
     * The CREATE_UI message is the only one handled: it removes the old rows before rebuilding, so
     * rows are never added twice.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == CREATE_UI){
                attributeHolder.removeAllViews();
                setAreaAttributes();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept here because rows are inflated later, in setAreaAttributes, outside onCreateView.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The host activity must implement AttributeImageSelectedListener; attaching to any other
        // host throws at once.
        if (!(context instanceof AttributeImageSelectedListener)) {
            throw new IllegalStateException("Activity must implement fragment's AttributeImageSelectedListener.");
        }
        application = (YottaApplication) requireActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.move_in_area_details_layout,container,false);

        attributeScrollView = (ScrollView)root.findViewById(R.id.move_out_area_scroll_view);
        attributeHolder = (LinearLayout)root.findViewById(R.id.move_out_area_attribute_holder);
        pb = (ProgressBar)root.findViewById(R.id.attribute_loader);

        return root;
    }
    @Override
    public void onResume()
    {
        super.onResume();
        setSavedScrollState();
        // Rows are rebuilt on every resume, so changes made on the media screen or in the comment
        // dialog are shown.
        setupAttributeUi();
    }
    private void setupAttributeUi(){
        Message msg = mHandler.obtainMessage(CREATE_UI);
        // Rows are built one second later through the handler, not inside onResume itself.
        mHandler.sendMessageDelayed(msg,1000);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The offset is keyed by roomTypeId, so each area keeps its own position; before the first
        // rebuild nothing is stored.
        if (currentArea != null){
            String id = currentArea.roomTypeId;
            application.setScrollHeight(id,attributeScrollView.getScrollY());
        }
    }

    private void setSavedScrollState(){
        if (currentArea != null){
            String scrollId = currentArea.roomTypeId;
            if (attributeScrollView != null){
                if (application != null){
                    int height = application.getScroolHeight(scrollId);
                    application.setScrollHeight(height);

                }
            }
        }
    }

    private void  setAreaAttributes(){
        pb.setVisibility(View.VISIBLE);
        Bundle bundle = getArguments();
        if (getActivity() != null) {
            application = (YottaApplication) getActivity().getApplication();
            if (bundle != null && application != null){
                String id = bundle.getString("moveOutAreaUnitId","");
                currentArea = application.getCurrentMOUnitArea();
                currentMoveIn = application.getCurrentMoveIn();

                if (currentArea != null && currentMoveIn != null) {
                    // Swaps in the room type object that belongs to currentMoveIn when its id
                    // matches both the argument and the application's area, ignoring case (for
                    // example "A1" and "a1"), so edits to its attributes are part of what
                    // saveCurrentMoveIn writes.
                    for (MoveInRoomType roomType : currentMoveIn.roomTypes) {
                        if (roomType.roomTypeId.equalsIgnoreCase(id)){
                            if (id.equalsIgnoreCase(currentArea.roomTypeId)){
                                currentArea = roomType;
                            }
                        }
                    }
                    for (MoveInRoomTypeAttributes attributes : currentArea.attributes) {
                        View view = inflater.inflate(R.layout.move_in_area_detail_item, attributeHolder, false);
                        TextView tv = (TextView) view.findViewById(R.id.move_out_attribute_name);
                        tv.setText(attributes.description);
                        RadioGroup attributeStateGroup = (RadioGroup) view.findViewById(R.id.move_out_area_detail_item_ratting);
                        // Only GOOD and REPORT_A_PROBLEM preselect a button; any other state
                        // leaves both unchecked.
                        if (attributes.state > 0) {
                            if (attributes.state == MoveInAttributeState.GOOD) {
                                ((RadioButton) attributeStateGroup.findViewById(R.id.move_out_area_detail_item_good)).setChecked(true);
                            } else if (attributes.state == MoveInAttributeState.REPORT_A_PROBLEM) {
                                ((RadioButton) attributeStateGroup.findViewById(R.id.move_out_area_detail_item_report_problem)).setChecked(true);
                            }
                        }
                        if (currentMoveIn.isDataEditable) {
                            attributeStateGroup.setOnCheckedChangeListener(this);
                            // The group's tag is the row and the row's tag is the attribute, which
                            // is how onCheckedChanged finds the attribute to change.
                            attributeStateGroup.setTag(view);
                        }else {
                            // A read-only move-in gets no listener, and every child of the group
                            // is disabled instead.
                            for (int c = 0; c < attributeStateGroup.getChildCount(); c++) {
                                attributeStateGroup.getChildAt(c).setEnabled(false);
                            }
                        }

                        view.setTag(attributes);
                        ImageButton commentsBtn = (ImageButton) view.findViewById(R.id.move_out_area_detail_add_comment);
                        // An empty or null comment shows the active icon; any text shows the
                        // comment-added icon.
                        if (TextUtils.isEmpty(attributes.comments)) {
                            commentsBtn.setBackgroundResource(R.drawable.ic_comments_active);
                        } else {
                            commentsBtn.setBackgroundResource(R.drawable.ic_comments_added);
                        }
                        commentsBtn.setTag(attributes);

                        ImageButton addImageBtn = (ImageButton) view.findViewById(R.id.move_out_area_detail_add_image);
                        addImageBtn.setTag(attributes);
                        boolean imageExists;
                        // The camera icon is enabled when there is at least one image, a video
                        // path or a voice path.
                        if ((attributes.imageAttachments != null && attributes.imageAttachments.size() > 0) || !TextUtils.isEmpty(attributes.videoCommentPath) || !TextUtils.isEmpty(attributes.voiceCommetPath)) {
                           imageExists = true;
                        }else {
                            imageExists = false;
                        }
                        addImageBtn.setBackgroundResource(imageExists ? R.drawable.icn_camera_enable : R.drawable.icn_camera_disable);
                        commentsBtn.setOnClickListener(this);
                        addImageBtn.setOnClickListener(this);

                        attributeHolder.addView(view);
                    }
                }else {
                    // With no area or no move-in the screen closes; the return also skips the
                    // scroll restore below.
                    shortToast(getString(R.string.unknown_app_state));
                    getActivity().finish();
                    return;
                }
            }
        }

        // Posted so that scrollTo runs after the new rows are laid out, using the offset stored
        // for this area in onPause.
        attributeScrollView.post(new Runnable() {
            @Override
            public void run() {
                if (currentArea != null){
                    String id = currentArea.roomTypeId;
                    if (attributeScrollView != null){
                        if (application != null){
                            attributeScrollView.scrollTo(0, application.getScroolHeight(id));
                        }
                    }

                }
            }
        });
        pb.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Only index 2, the state, is used here; the drawable and string ids are ignored.
        List<Integer> resourcesInfo = getResourcesInfo(checkedId);
        View view = (View)group.getTag();
        MoveInRoomTypeAttributes moveInRoomTypeAttributes = (MoveInRoomTypeAttributes) view.getTag();

        // Clearing the group gives View.NO_ID, which sets the state to -1, and completeCurrentArea
        // then counts the area as incomplete.
        moveInRoomTypeAttributes.state = resourcesInfo.get(2);
        updateMoveIn();

    }

    private void updateMoveIn(){
        // Each call starts a new task, so several quick changes produce several saves.
        new SaveMoAsync().execute();
    }

    @Override
    public void commentsAdded(String attributeId, String comment) {
        // The comment is stored first, then the rows are rebuilt so that the comment icon reflects
        // it.
        saveComment(attributeId,comment);
        attributeHolder.removeAllViews();
        setAreaAttributes();
    }

    private void completeCurrentArea() {
        boolean completedSuccessfully = true;
        // The area is complete only if every attribute has a non-negative state that also passes
        // isAreaReportedProperly; one failing attribute is enough to mark it incomplete.
        for (MoveInRoomTypeAttributes attributes : currentArea.attributes) {
            if (attributes.state < 0) {
                completedSuccessfully = false;
            }else if (!isAreaReportedProperly(attributes)) {
                completedSuccessfully = false;
            }
        }
        currentArea.state = completedSuccessfully;
    }

    private boolean isAreaReportedProperly(MoveInRoomTypeAttributes attributes) {
        // GOOD always passes, while REPORT_A_PROBLEM passes only with some answer attached; every
        // other state fails.
        if (attributes.state == MoveInAttributeState.REPORT_A_PROBLEM && hasUserAnswered(attributes)) {
            return true;
        }  else if (attributes.state == MoveInAttributeState.GOOD) {
            return true;
        } else if (attributes.state == MoveInAttributeState.REPORT_A_PROBLEM && !hasUserAnswered(attributes)) {
            return false;
        }
        return false;
    }

    private boolean hasUserAnswered(MoveInRoomTypeAttributes attributes) {
        // Any one of images, a video path, a voice path or a comment counts as an answer.
        return (attributes.imageAttachments != null && attributes.imageAttachments.size() > 0) || !TextUtils.isEmpty(attributes.videoCommentPath) || !TextUtils.isEmpty(attributes.voiceCommetPath) || !TextUtils.isEmpty(attributes.comments);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.move_out_area_detail_add_comment:
                // Both buttons were tagged with their attribute in setAreaAttributes.
                MoveInRoomTypeAttributes attributes = (MoveInRoomTypeAttributes)v.getTag();
                addAttributeComment(attributes);
                break;
            case R.id.move_out_area_detail_add_image:
                addAttributeImageActions(v);
                break;
        }
    }
    private void addAttributeImageActions(View v) {
        MoveInRoomTypeAttributes attributes = (MoveInRoomTypeAttributes)v.getTag();

        Intent intent = new Intent(getActivity(), MoveInMediaActivity.class);
        intent.putExtra("moveOutAreaUnitAttributeId",attributes.attributeId);
        startActivityForResult(intent,MEDIA_UPDATE);

    }

    private void addAttributeComment(MoveInRoomTypeAttributes attributes){
        AddCommentFragment commentFragment = AddCommentFragment.newInstance();
        // This fragment is passed as the listener, so the dialog reports back through
        // commentsAdded.
        commentFragment.setEssentials(attributes,this,currentMoveIn.isDataEditable);
        if (getFragmentManager() != null){
            commentFragment.show(getFragmentManager(),"dialog");
        }
    }

    private List<Integer> getResourcesInfo(int checkedId){
        // The list holds, in order, a drawable id, a string id and the attribute state.
        List<Integer> list = new ArrayList<>();
        switch (checkedId){
            case R.id.move_out_area_detail_item_good:
                list.add(R.drawable.ic_good_active);
                list.add(R.string.good);
                list.add(MoveInAttributeState.GOOD);
                break;
            case R.id.move_out_area_detail_item_report_problem:
                list.add(R.drawable.ic_report_active);
                list.add(R.string.need_cleaning);
                list.add(MoveInAttributeState.REPORT_A_PROBLEM);
                break;
            // Returned when the group has no checked button; the state -1 marks the attribute as
            // unanswered.
            case View.NO_ID:
                list.add(0);
                list.add(0);
                list.add(-1);
                 break;
        }
        return list;
    }


    private class SaveMoAsync extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... params) {
            // Completion is computed before saving, so the saved move-in carries the current area
            // state.
            completeCurrentArea();
            application.setCurrentMoveIn(currentMoveIn);
            application.saveCurrentMoveIn();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (getFragmentManager() != null) {
                    // The container may hold some other fragment; a failed cast is caught and
                    // logged, so a save never crashes here.
                    MoveInCheckListFragment checkListFragment = (MoveInCheckListFragment) getFragmentManager().findFragmentById(R.id.container);
                    if (checkListFragment != null)
                        checkListFragment.refreshList();
                }
            }catch (Exception e){
                Log.e(TAG,"onPostExecute() :: "+e.getMessage());
            }
            super.onPostExecute(aVoid);
        }
    }

    private void saveComment(String attributeId,String comment){
        application.saveComment(attributeId, comment);
        updateMoveIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs whatever the result code is, so returning from the media screen always saves and
        // rebuilds.
        if (requestCode == MEDIA_UPDATE){
                updateMoveIn();
                attributeHolder.removeAllViews();
                setAreaAttributes();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
