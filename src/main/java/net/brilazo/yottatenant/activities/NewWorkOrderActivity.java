/*
 * Shows one work order, either as an editable form for submitting it or read-only for viewing it,
 * and sends the result to a background service. onCreate takes the current order and profile from
 * the app, sets the title and which controls are shown, and updateData fills the spinners from the
 * master table. In VIEW state, updateData also fills and locks the fields and rebuilds the media
 * lists from the order's attachments. Submitting checks the two text fields and may first show a
 * COVID dialog, whose callback leads to submitWorkOrder. That method stamps the order with profile
 * data, stores it back in the app, starts the service and closes the screen. Leaving a NEW or
 * EDITED order asks for confirmation and deletes its local "before" media files.
 */
package net.brilazo.yottatenant.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.CategoriesListAdapter;
import net.brilazo.yottatenant.adapters.PermissionsListAdapter;
import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.enums.FeedbackSurveyType;
import net.brilazo.yottatenant.enums.MediaState;
import net.brilazo.yottatenant.enums.WorkOrderAttachmentState;
import net.brilazo.yottatenant.enums.WorkOrderAttachmentType;
import net.brilazo.yottatenant.enums.WorkOrderState;
import net.brilazo.yottatenant.fragments.SubmitWorkOrderFragment;
import net.brilazo.yottatenant.model.Audio;
import net.brilazo.yottatenant.model.Image;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.Video;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.model.WorkOrderAttachments;
import net.brilazo.yottatenant.model.WorkOrderMedia;
import net.brilazo.yottatenant.service.SubmitWorkOrderService;
import net.brilazo.yottatenant.utils.Utils;

public class NewWorkOrderActivity extends AppCompactBaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener
        , SubmitWorkOrderFragment.SubmitWorkOrderListener {

    /**
     * Request code for the feedback screen, matched in onActivityResult.
     */
    private static final int REQUEST_FEEDBACK = 2002;

    private TextView performedBy;
    private TextView workPerformed;
    private TextView finishedDate;
    private ImageView images;
    private ImageView audio;
    private ImageView video;
    private Spinner categories;
    private Spinner permissions;
    private EditText description;
    private EditText entryNotes;


    /**
     * Shared with the app: read in onCreate, and written back by submitWorkOrder before the
     * service starts; null means submitWorkOrder builds a fresh order from the spinner choices.
     */
    private WorkOrder workOrder;
    private MasterTable masterTable;
    private CategoriesListAdapter categoryAdapter;
    private PermissionsListAdapter permissonAdapter;
    Profile profile;
    /**
     * Set when the feedback screen returns OK; cancelWorkOrder then reports RESULT_OK to the
     * caller when leaving a non-editable order.
     */
    private boolean feedbackSubmitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the form opens, even though the text fields can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        workOrder = getApp().getCurrentWorkOrder();
        profile = getApp().getProfile();
        if (profile == null) {
            shortToast(R.string.unknown_app_state);
            finish();
        }

        // Supplies the category and permission lists; if it is null, updateData leaves both
        // spinners without adapters.
        masterTable = new MasterTableController(this).getMasterTable();
        setupActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.service_request);
            // Overrides the title set just above: an order in any state other than NEW shows the
            // number label plus its number, and NEW or a missing order shows the create title.
            if (workOrder != null && workOrder.state != WorkOrderState.NEW) {
                getSupportActionBar().setTitle(getString(R.string.wo_no) + workOrder.workOrderNumber);
            } else {
                getSupportActionBar().setTitle(R.string.create_work_order);
            }
        }

        images = (ImageView) findViewById(R.id.work_order_pictures);
        images.setOnClickListener(this);
        audio = (ImageView) findViewById(R.id.work_order_voices);
        audio.setOnClickListener(this);
        video = (ImageView) findViewById(R.id.work_order_videos);
        video.setOnClickListener(this);
        categories = (Spinner) findViewById(R.id.wo_category);
        permissions = (Spinner) findViewById(R.id.wo_entry_permission);
        description = (EditText) findViewById(R.id.wo_desc);
        entryNotes = (EditText) findViewById(R.id.wo_entry_notes);
        // A missing order or VIEW state hides the save button. The completion views are looked up
        // only for a closed order, and updateData reads them only under that same closed check, so
        // they are never used while null.
        if (workOrder == null || workOrder.state == WorkOrderState.VIEW) {
            findViewById(R.id.save_workorder).setVisibility(View.GONE);
            if (workOrder != null && workOrder.workOrderstatusId == WorkOrderState.CLOSED.getIndex()) {
                findViewById(R.id.work_completion_details).setVisibility(View.VISIBLE);
                performedBy = (TextView) findViewById(R.id.work_performedby);
                workPerformed = (TextView) findViewById(R.id.work_performed);
                finishedDate = (TextView) findViewById(R.id.work_finished_date);
            } else {
                findViewById(R.id.work_completion_details).setVisibility(View.GONE);
            }
        } else {
            // In editable states the button runs the same check as the menu's submit item.
            findViewById(R.id.save_workorder).setOnClickListener(this);
        }
        updateData();
    }

    /**
     * Runs once from onCreate, after all views are bound.
     */
    private void updateData() {
        if (masterTable != null) {
            categoryAdapter = new CategoriesListAdapter(this, masterTable.workOrderCategories);
            permissonAdapter = new PermissionsListAdapter(this, masterTable.workOrderPermissions);
            categories.setAdapter(categoryAdapter);
            categories.setOnItemSelectedListener(this);
            permissions.setAdapter(permissonAdapter);
            permissions.setOnItemSelectedListener(this);
        }

        // Read-only mode: fills the fields from the order, selects the matching spinner items,
        // then disables every input.
        if (workOrder != null && workOrder.state == WorkOrderState.VIEW) {
            description.setText(workOrder.description);
            entryNotes.setText(workOrder.entryNotes);
            mapAttachmentsToMedia(workOrder.workOrderAttachments);
            if (null != categoryAdapter && null != permissonAdapter) {
                // A negative position means the id is not in the list; that selection is skipped
                // and the spinner keeps its first item.
                int category = categoryAdapter.getPositionForId(workOrder.workOrderCategoryId);
                int permission = permissonAdapter.getPositionForId(workOrder.workOrderPermissionId);
                if (category >= 0) {
                    categories.setSelection(category);
                }
                if (permission >= 0) {
                    permissions.setSelection(permission);
                }
            }
            description.setEnabled(false);
            entryNotes.setEnabled(false);
            categories.setEnabled(false);
            permissions.setEnabled(false);
            if (workOrder != null && workOrder.workOrderstatusId == WorkOrderState.CLOSED.getIndex()) {
                // A finished date is shown only for positive ticks, e.g. the finished-date label
                // followed by the converted date. Zero or less hides the line.
                if (workOrder.workFinishedDate > 0)
                    finishedDate.setText(String.format(Locale.ENGLISH, "%s %s", getString(R.string.finished_date), Utils.getDateFromTicks(workOrder.workFinishedDate, true)));
                else
                    finishedDate.setVisibility(View.GONE);
                workPerformed.setText(workOrder.describeWorkPerformed);
                // The performed-by line is hidden when no performer is set.
                if (workOrder.workPerformed != null) {
                    performedBy.setText(String.format(Locale.ENGLISH, "%s %s", getString(R.string.work_perfomed), workOrder.workPerformed));
                } else {
                    performedBy.setVisibility(View.GONE);
                }
            }
        }
    }

    private void mapAttachmentsToMedia(List<WorkOrderAttachments> attachments) {
        // Type 1 is an image, 2 is audio and 3 is video. Other types are skipped. Entries go into
        // fresh media lists, so a recreated screen does not add them twice, and only carry the
        // uploaded path, with no local file.
        workOrder.media = new WorkOrderMedia();
        for (WorkOrderAttachments attachment : attachments) {
            int attachmentType = attachment.workOrderAttachmentTypeId;
            // status 1 marks "before" media, anything else "after"
            int attachmentState = attachment.workOrderAttachmentStatusId;
            switch (attachmentType) {
                case WorkOrderAttachmentType.IMAGE:
                    if (attachmentState == WorkOrderAttachmentState.BEFORE) {
                        Image img = new Image(MediaState.BEFORE);
                        img.awsPath = attachment.uploadedAttachment;
                        workOrder.media.images.beforeImages.add(img);
                    } else {
                        Image img = new Image(MediaState.AFTER);
                        img.awsPath = attachment.uploadedAttachment;
                        workOrder.media.images.afterImages.add(img);
                    }
                    break;
                case WorkOrderAttachmentType.AUDIO:
                    if (attachmentState == WorkOrderAttachmentState.BEFORE) {
                        Audio audio = new Audio(MediaState.BEFORE);
                        audio.awsPath = attachment.uploadedAttachment;
                        workOrder.media.audios.beforeAudios.add(audio);
                    } else {
                        Audio audio = new Audio(MediaState.AFTER);
                        audio.awsPath = attachment.uploadedAttachment;
                        workOrder.media.audios.afterAudios.add(audio);
                    }
                    break;
                case WorkOrderAttachmentType.VIDEO:
                    if (attachmentState == WorkOrderAttachmentState.BEFORE) {
                        Video video = new Video(MediaState.BEFORE);
                        video.awsPath = attachment.uploadedAttachment;
                        workOrder.media.videos.beforeVideos.add(video);
                    } else {
                        Video video = new Video(MediaState.AFTER);
                        video.awsPath = attachment.uploadedAttachment;
                        workOrder.media.videos.afterVideos.add(video);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Runs each time the menu is shown or invalidated, so the items are inflated afresh.
        menu.clear();
        menuInflater.inflate(R.menu.new_work_order_options, menu);
        // Submit follows the save button: not offered without a current order or in VIEW state.
        menu.findItem(R.id.save_work_order).setVisible(workOrder != null && workOrder.state != WorkOrderState.VIEW);
        // Feedback is offered only for a closed order that has no feedback yet. Once
        // onActivityResult sets the flag, the next preparation of the menu hides it.
        if (workOrder != null && workOrder.workOrderstatusId == WorkOrderState.CLOSED.getIndex() && !workOrder.isFeedbackSubmitted) {
            menu.findItem(R.id.feedback).setVisible(true);
        } else {
            menu.findItem(R.id.feedback).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onClick(View v) {
        // Modes sent to the media screen are 0 for pictures, 1 for videos and 2 for voices. They
        // differ from the attachment type numbers.
        switch (v.getId()) {
            case R.id.work_order_pictures:
                startMediaActivity(0);
                break;
            case R.id.work_order_voices:
                startMediaActivity(2);
                break;
            case R.id.work_order_videos:
                startMediaActivity(1);
                break;
            case R.id.save_workorder:
                checkToSubmitWorkOrder();
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                cancelWorkOrder();
                break;
            case R.id.save_work_order:
                checkToSubmitWorkOrder();
                break;
            case R.id.feedback:
                launchFeedbackflow();
                break;
            default:
                break;
        }
        // Returns the base result even for items handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the order's ids, number and description to the feedback screen, with the survey id as
     * the text form of the WORKORDER index; the reply comes back to onActivityResult.
     */
    private void launchFeedbackflow() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("feedback_reference_id", workOrder.workOrderId);
        intent.putExtra("feedback_template_id", workOrder.managementFeedbackModelId);
        intent.putExtra("feedback_survey_id", String.valueOf(FeedbackSurveyType.WORKORDER.getIndex()));
        intent.putExtra("feedback_workorder_id", workOrder.workOrderNumber);
        intent.putExtra("feedback_workorder_description", workOrder.description);
        startActivityForResult(intent, REQUEST_FEEDBACK);
    }

    /**
     * TextUtils.isEmpty tests only length, so text made of spaces passes. The profile's COVID flag
     * decides whether the dialog runs before submission.
     */
    private void checkToSubmitWorkOrder() {
        if (!TextUtils.isEmpty(description.getText().toString()) && !TextUtils.isEmpty(entryNotes.getText().toString())) {
            if (profile.showCOVID19Alert)
                showCovidAlert();
            else
                submitWorkOrder();
        } else {
            longToast(R.string.wo_incomplete_data);
        }
    }

    /**
     * The fragment calls back proceedSubmission on this activity with the user's answer.
     */
    private void showCovidAlert() {
        SubmitWorkOrderFragment fragment = new SubmitWorkOrderFragment();
        fragment.setSubmitEssentials(this);
        fragment.show(getSupportFragmentManager(), "SubmitWorkOrder");
    }

    /**
     * At most one submission runs at a time: a running service or no network stops here with a
     * toast. The order reaches the service only through the app's current work order, because the
     * intent carries no extras.
     */
    private void submitWorkOrder() {
        if (!SubmitWorkOrderService.isServiceRunning(this)) {
            if (Utils.isConnectedToNetwork(this)) {
                if (workOrder == null) {
                    // A new order takes its ids from the current spinner positions, which needs
                    // the adapters that updateData creates from the master table.
                    workOrder = new WorkOrder();
                    workOrder.workOrderCategoryId = categoryAdapter.getItem(categories.getSelectedItemPosition()).workOrderCategoryId;
                    workOrder.workOrderPermissionId = permissonAdapter.getItem(permissions.getSelectedItemPosition()).workOrderPermissionId;
                }
                workOrder.dbaId = profile.dBAId;
                workOrder.createdBy = profile.userId;
                workOrder.createdDate = Utils.getCurrentTime();
                workOrder.TenantUnitId = profile.tenantUnitId;
                workOrder.unitId = profile.unitId;
                workOrder.description = description.getText().toString();
                workOrder.entryNotes = entryNotes.getText().toString();
                workOrder.workOrderNumber = "2";
                workOrder.workOrderSourceId = 7;

                getApp().setCurrentWorkOrder(workOrder);


                Intent submitWorkOrderService = new Intent(this, SubmitWorkOrderService.class);
                // From Android O on, a service started from the app must go through
                // startForegroundService; older versions use startService.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(submitWorkOrderService);
                }else {
                    startService(submitWorkOrderService);
                }
                Toast.makeText(this, R.string.submitting_workorder, Toast.LENGTH_SHORT).show();

                // The screen closes at once; the submission continues in the service.
                finish();
            } else {
                longToast(R.string.no_internet_connection_error);
            }
        } else {
            longToast(R.string.error_multiple_work_order_submit);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the media icons on every return, e.g. from the media screen, using the current
        // media lists of the shared order.
        if (workOrder != null) {
            updateMediaDrawables();
        }
    }

    /**
     * Each icon shows its enabled image when the before and after lists together hold at least one
     * item.
     */
    private void updateMediaDrawables() {
        if (workOrder != null && workOrder.media != null) {
            if (getWorkOrderImageCount() > 0) {
                images.setImageResource(R.drawable.icn_camera_enable);
            } else {
                images.setImageResource(R.drawable.icn_camera_disable);
            }
            if (getWorkOrderAudioCount() > 0) {
                audio.setImageResource(R.drawable.icn_voice_enable);
            } else {
                audio.setImageResource(R.drawable.icn_voice_disable);
            }
            if (getWorkOrderVideoCount() > 0) {
                video.setImageResource(R.drawable.icn_video_enable);
            } else {
                video.setImageResource(R.drawable.icn_video_disable);
            }
        }
    }

    /**
     * Started without a result request; changes show up through onResume.
     */
    private void startMediaActivity(int mediaMode) {
        Intent intent = new Intent(this, WorkOrderMediaActivity.class);
        intent.putExtra("WORK_ORDER_MEDIA_MODE", mediaMode);
        startActivity(intent);
    }

    /**
     * NEW and EDITED orders need a confirmation before their media is discarded. Other states
     * close directly, passing RESULT_OK if feedback was sent on this screen.
     */
    private void cancelWorkOrder() {
        if (workOrder.state == WorkOrderState.EDITED || workOrder.state == WorkOrderState.NEW) {
            showAlert();
        } else {
            if (feedbackSubmitted)
                setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, the base handler is skipped and false is returned, so the exit depends only on
        // cancelWorkOrder.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelWorkOrder();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reached only through the dialog's yes button; it sets no result.
     */
    private void closeActivity() {
        deleteContent();
        finish();
    }

    /**
     * Only the "before" lists are cleared; files behind "after" media are left alone.
     */
    private void deleteContent() {
        deleteImages();
        deleteAudio();
        deleteVideo();

    }

    private void deleteImages() {
        // Entries rebuilt from attachments have no local path and are skipped. The result of
        // delete is ignored.
        for (Image image : workOrder.media.images.beforeImages) {
            if (image.localPath != null) {
                File file = new File(image.localPath);
                if (file.exists())
                    file.delete();
            }
        }
    }

    private void deleteAudio() {
        for (Audio audio : workOrder.media.audios.beforeAudios) {
            if (audio.localPath != null) {
                File file = new File(audio.localPath);
                if (file.exists())
                    file.delete();
            }
        }
    }

    private void deleteVideo() {
        for (Video video : workOrder.media.videos.beforeVideos) {
            if (video.localPath != null) {
                File file = new File(video.localPath);
                if (file.exists())
                    file.delete();
            }
        }
    }

    private void showAlert() {
        // Asks whether to discard the work order and its local media
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.cancel_workorder_alert));
        // Not cancelable, so neither back nor an outside touch dismisses it; the user must pick
        // yes or no.
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                closeActivity();
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.setIcon(R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The position indexes the master table lists that the adapters were built from. Spinners also
     * report their first selection once laid out, so an existing order can receive the ids of the
     * items being shown.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (workOrder != null) {
            if (parent.getId() == R.id.wo_category) {
                workOrder.workOrderCategoryId = masterTable.workOrderCategories.get(position).workOrderCategoryId;
            } else if (parent.getId() == R.id.wo_entry_permission) {
                workOrder.workOrderPermissionId = masterTable.workOrderPermissions.get(position).workOrderPermissionId;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Before plus after counts; for example 2 before images and 1 after image give 3, enabling the
     * camera icon.
     */
    private int getWorkOrderImageCount() {
        return workOrder.media.images.beforeImages.size() + workOrder.media.images.afterImages.size();
    }

    private int getWorkOrderAudioCount() {
        return workOrder.media.audios.beforeAudios.size() + workOrder.media.audios.afterAudios.size();
    }

    private int getWorkOrderVideoCount() {
        return workOrder.media.videos.beforeVideos.size() + workOrder.media.videos.afterVideos.size();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK reply to the feedback request marks feedback as done, on both the order and
        // this screen.
        if (requestCode == REQUEST_FEEDBACK && resultCode == Activity.RESULT_OK) {
            workOrder.isFeedbackSubmitted = true;
            feedbackSubmitted = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Layout the base activity inflates for this screen.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.new_work_order_layout;
    }

    /**
     * Toolbar id the base activity uses as the action bar.
     */
    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    public void proceedSubmission(boolean isCOVID) {
        workOrder.IsCOVID19 = isCOVID;
        submitWorkOrder();
    }
}
