/*
 * Shows a feedback survey form and sends the answers to the server. onCreate reads the template
 * id, reference id and survey type from intent extras, sets the header from the survey type, and
 * starts an asynchronous template request. A usable template creates a Feedback object, registers
 * it on the application and hands it to FeedbackLayout. Until that happens, feedback and
 * feedbackLayout stay null, so the submit item is ignored. Submitting asks for confirmation,
 * checks connectivity and required answers, fills in submitter details from the profile, and posts
 * the feedback. The back key and the toolbar home button both ask before closing.
 */
package net.brilazo.yottatenant.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.FeedBackTemplateResult;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.FeedbackSurveyType;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.feedback.Feedback;
import net.brilazo.yottatenant.model.feedback.FeedbackTemplate;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.views.feedbackviews.FeedbackLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends AppCompactBaseActivity {

    /**
     * Null until a template with questions arrives. The submit menu item checks this before doing
     * anything.
     */
    private Feedback feedback;

    /**
     * Assigned only in initUI, together with feedback, so submitFeedback can use it whenever the
     * submit guard passes.
     */
    private FeedbackLayout feedbackLayout;
    /**
     * Comes from the intent and may be null. getFeedbackTemplate replaces null with a fixed
     * default before requesting.
     */
    private String managementTemplateModelId;
    /**
     * Copied into feedback.referenceId once the form is built, and sent unchanged, even when null.
     */
    private String srWorkorderId;
    private YottaApplication app;

    /**
     * Stays null until the first submission, which is why cancelProgress checks it.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        managementTemplateModelId = getIntent().getStringExtra("feedback_template_id");
        srWorkorderId = getIntent().getStringExtra("feedback_reference_id");
        String surveyId = getIntent().getStringExtra("feedback_survey_id");
        app = getApp();

        setupActionBar();
        setTitle(R.string.feedback);
        setFeedbackTitle(surveyId);
        getFeedbackTemplate();
    }

    /**
     * surveyId must be numeric text, because Integer.parseInt throws on anything else. A null,
     * zero or negative value hides the title view instead of filling it.
     */
    private void setFeedbackTitle(String surveyId) {
        if (surveyId != null) {
            int type = Integer.parseInt(surveyId);
            if (type > 0) {
                TextView title = (TextView) findViewById(R.id.feedback_title);
                if (type == FeedbackSurveyType.WORKORDER.getIndex()) {
                    String workOrderNumber = getIntent().getStringExtra("feedback_workorder_id");
                    findViewById(R.id.feedback_description).setVisibility(View.VISIBLE);
                    // The description is made visible first, then hidden again if the extra is
                    // null or empty. Its final visibility depends only on whether that text
                    // exists.
                    if (TextUtils.isEmpty(getIntent().getStringExtra("feedback_workorder_description"))) {
                        findViewById(R.id.feedback_description).setVisibility(View.GONE);
                    } else {
                        ((TextView) findViewById(R.id.feedback_description)).setText(getIntent().getStringExtra("feedback_workorder_description"));
                    }
                    // For a work order, the title joins two string resources and the number, for
                    // example "<feedback_workorder> <service_request>: 123". A missing number
                    // extra prints as "null".
                    title.setText(String.format(Locale.ENGLISH, "%s %s: %s", getString(R.string.feedback_workorder), getString(R.string.service_request), workOrderNumber));
                } else if (type == FeedbackSurveyType.MOVEIN.getIndex()) {
                    title.setText(String.format(Locale.ENGLISH, "%s", getString(R.string.feedback_movein)));
                } else if (type == FeedbackSurveyType.MOVEOUT.getIndex()) {
                    title.setText(String.format(Locale.ENGLISH, "%s", getString(R.string.feedaback_moveout)));
                } else if (type == FeedbackSurveyType.GENERAL.getIndex()) {
                    title.setText(String.format(Locale.ENGLISH, "%s", getString(R.string.feedback_general)));
                } else {
                    // Any other positive type falls back to the general title.
                    title.setText(String.format(Locale.ENGLISH, "%s", getString(R.string.feedback_general)));
                }
            } else {
                findViewById(R.id.feedback_title).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.feedback_title).setVisibility(View.GONE);
        }
    }

    /**
     * Loads the template asynchronously. On a response, initUI runs only when the template has at
     * least one question. Every other outcome shows a toast and closes the activity, so the form
     * is never shown without questions.
     */
    private void getFeedbackTemplate() {
        if (managementTemplateModelId == null) managementTemplateModelId = "1";
        String token = PrefManager.getString(this, "TOKEN", "");
        // The stored token goes into a "bearer" authorization header. Without a stored token, the
        // header carries only the prefix.
        Call<FeedBackTemplateResult> call = APIUtils.getAPIService().getFeedbackModel(String.format("bearer %s", token), managementTemplateModelId);
        call.enqueue(new Callback<FeedBackTemplateResult>() {
            @Override
            public void onResponse(Call<FeedBackTemplateResult> call, Response<FeedBackTemplateResult> response) {
                if (response.isSuccessful() && response.body() != null) {
                    FeedbackTemplate feedbackTemplate = response.body().data;
                    if (feedbackTemplate != null && feedbackTemplate.questions != null && feedbackTemplate.questions.size() > 0) {
                        initUI(feedbackTemplate);
                    } else {
                        shortToast(getString(R.string.feedback_template_undefined));
                        finish();
                    }
                } else {
                    // Covers a non-2xx status and a successful response without a body.
                    shortToast(R.string.error);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<FeedBackTemplateResult> call, Throwable t) {
                shortToast(R.string.error);
                finish();
            }
        });
    }

    /**
     * Creates a new Feedback for each loaded template and stores that same instance on the
     * application object.
     */
    private void initFeedbackFlow(FeedbackTemplate template) {
        feedback = new Feedback();
        feedback.setFeedbackTemplate(template);
        app.setCurrentFeedback(feedback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initUI(FeedbackTemplate template) {
        initFeedbackFlow(template);
        feedback.referenceId = srWorkorderId;
        // The source id is a fixed value sent with every submission from this screen.
        feedback.feedbackSourceId = 7;

        try {
            // Reports the installed versionName. If the package lookup throws, the version falls
            // back to "1" so the field is never left unset.
            feedback.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            feedback.appVersion = "1";
        }

        updateData();
        feedbackLayout = (FeedbackLayout) findViewById(R.id.feedback_container);
        // The layout gets the same Feedback instance that submitFeedback later reads, including
        // its questions list used by the required check.
        feedbackLayout.setFeedback(feedback);
        feedbackLayout.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button asks for confirmation the same way as the back key. Submit does
        // nothing until the template has built the form.
        if (item.getItemId() == android.R.id.home) {
            showCloseAlert();
        } else if (item.getItemId() == R.id.feedback_submit && feedback != null) {
            showFeedbackSubmitAlert();
        }
        // The base implementation still runs after either action, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be dismissed by touching outside it or pressing back. Only "yes" closes
     * the activity, and "no" just cancels the dialog.
     */
    private void showCloseAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cancel);
        builder.setMessage(getString(R.string.cancel_feedback));
        builder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setIcon(R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for confirmation before submitting the feedback.
     */
    private void showFeedbackSubmitAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.feedback);
        builder.setMessage(R.string.feedback_alert_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The dialog is dismissed before submission starts, so the progress dialog in
                // submitFeedback is the only one showing.
                submitFeedback();
            }
        });
        // Add the negative button to the alert builder
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void submitFeedback() {

        // Each later step is skipped when there is no network, and the user only sees a toast.
        if (Utils.isConnectedToNetwork(this)) {
            Profile currentProfile = getApp().getProfile();
            // When the application holds no profile, it is looked up through ProfileController by
            // the stored user id. That lookup may also return null, which the branch below
            // handles.
            if (currentProfile == null)
                currentProfile = new ProfileController(this).getProfile(PrefManager.getString(this, "USERID", "test"));

            feedbackLayout.clearFocus();

            if (checkIfAllRequiredQuestionsAnswered(feedback.questions)) {
                if (currentProfile != null) {
                    // The unit id is formatted as decimal text, so 42 becomes "42".
                    feedback.tenantUnitId = String.format(Locale.ENGLISH, "%d", currentProfile.tenantUnitId);
                    feedback.submittedBy = currentProfile.firstName;
                } else {
                    // Without any profile, fixed placeholder values are sent instead of leaving
                    // the fields unset.
                    feedback.tenantUnitId = "test";
                    feedback.submittedBy = "Anonymous";
                }

                // Indeterminate and not cancelable, so the form stays blocked until one of the
                // callbacks calls cancelProgress.
                pd = ProgressDialog.show(this, "", getString(R.string.feedback_submission), true, false);
                String token = PrefManager.getString(this, "TOKEN", "");
                // The feedback object is the request body, sent with an explicit JSON content
                // type.
                Call<BaseResult> call = APIUtils.getAPIService().submitFeedback(String.format("bearer %s", token), "application/json", feedback);
                call.enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        cancelProgress();
                        // Only a successful response returns RESULT_OK and closes the form; the
                        // server's message is shown only when a body exists. Any other status
                        // keeps the form and shows the error.
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                shortToast(response.body().message);
                            }
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            shortToast(R.string.error);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        // A transport failure keeps the form open with its answers, so the user
                        // can submit again.
                        cancelProgress();
                        shortToast(R.string.error);
                    }
                });
            } else {
                showRequiredAlert();
            }
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    private void showRequiredAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.feedback);
        builder.setMessage(R.string.mandatory_string);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void cancelProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the close confirmation instead of super.onKeyDown. Other keys keep
        // their default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            showCloseAlert();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutResource() {
        // Layout and toolbar ids are supplied to the base activity through these overrides.
        return R.layout.activity_feedback;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    /**
     * Returns false if any question marked required is not answered, and true otherwise. The loop
     * checks every question without stopping early. An empty list returns true. Example: three
     * questions where only the second is required and unanswered gives false.
     */
    private boolean checkIfAllRequiredQuestionsAnswered(List<TemplateQuestion> questions) {
        boolean allAnswered = true;

        for (TemplateQuestion question : questions) {
            if (question.isRequired) {
                if (!question.isAnswered) {
                    allAnswered = false;
                }
            }
        }

        return allAnswered;
    }

    private void updateData() {
    }

}
