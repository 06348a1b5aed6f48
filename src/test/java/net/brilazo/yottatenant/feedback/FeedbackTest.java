/*
 * Exercises the resident feedback flow under Robolectric: the pending list on the home screen, a
 * survey screen built from a template, and submission to the stub server. pending and form poll
 * until the list's adapter or the form's question views exist. type and submit act as the user
 * would, and survey starts the survey activity directly with template and reference extras. Tests
 * check the screen against the server: serverPending asks the API for the same list the screen
 * shows, and tenancy finds the session for the saved token so submitted feedback can be inspected
 * in the stub store.
 */
package net.brilazo.yottatenant.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.FeedbackActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.model.feedback.Feedback;
import net.brilazo.yottatenant.model.feedback.FeedbackEssentials;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.PrefManager;

/** Jobs 6-7: pending feedback and surveys (jane's seeded "Move-In Survey" has every question type). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    static ListView pending(ResidentHomeActivity home) {
        // Returning null keeps waitFor polling, because the list view may not be attached yet and
        // its adapter comes only after the request returns.
        return TestEnv.waitFor(() -> {
            ListView list = home.findViewById(R.id.feedback_list);
            return list != null && list.getAdapter() != null ? list : null;
        });
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's items, not from rows on screen, so items scrolled out of
        // view still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((FeedbackEssentials) list.getAdapter().getItem(i)).title);
        return titles;
    }

    static TenantStore.Tenancy tenancy(Context context) {
        // The token saved under "TOKEN" at sign-in is the session key, so this only finds a
        // tenancy after a sign-in has stored one.
        return TestEnv.server().store().sessions.get(PrefManager.getString(context, "TOKEN", "")).tenancy;
    }

    static List<String> serverPending(Context context) throws Exception {
        List<String> titles = new ArrayList<>();
        // execute() makes the call synchronously on the test thread, giving the server's own
        // ordered list to compare with the screen.
        for (FeedbackEssentials e : net.brilazo.yottatenant.api.APIUtils.getAPIService()
                .getPendingFeedbacks("bearer " + PrefManager.getString(context, "TOKEN", "")).execute().body().data) {
            titles.add(e.title);
        }
        return titles;
    }

    static ViewGroup form(Activity survey) {
        return TestEnv.waitFor(() -> {
            ViewGroup form = survey.findViewById(R.id.feedback_container);
            // An empty container means the template has not loaded yet, so this polls until at
            // least one question view has been added.
            return form.getChildCount() > 0 ? form : null;
        });
    }

    static void type(ViewGroup question, String text) {
        EditText field = question.findViewById(R.id.wo_text_answer);
        field.requestFocus();
        field.setText(text);
    }

    /** Taps Submit and confirms. */
    static void submit(Activity survey) {
        // The confirmation is an AlertDialog whose positive button sends the answers; the
        // always-true wait only gives queued work a turn before the caller asserts.
        shadowOf(survey).clickMenuItem(R.id.feedback_submit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> true);
    }

    static Activity survey(String templateId, String referenceId) {
        // The stub server is started before setup(), because creating the activity already sends
        // its requests.
        TestEnv.server();
        // The survey id extra is fixed at "2"; only the template and reference ids vary between
        // tests.
        return Robolectric.buildActivity(FeedbackActivity.class, new Intent().putExtra("feedback_template_id", templateId)
                .putExtra("feedback_reference_id", referenceId).putExtra("feedback_survey_id", "2")).setup().get();
    }

    @Test
    public void pendingRequestsAreListed() throws Exception {
        ResidentHomeActivity home = TestEnv.home("jane.doe@example.com", "Tenant#2024", -1);
        TestEnv.open(home, NavigationDrawerOptions.FEEDBACK);
        ListView list = pending(home);
        // The screen must match the server's list in the same order, not just hold the same
        // titles.
        assertEquals(serverPending(home), titles(list));
        List<String> texts = TestEnv.visibleTexts(home);
        assertTrue(texts.containsAll(List.of("Community Survey", "General", "Work Order Feedback", "Service request",
                "WO #WO-8001", "Kitchen sink is leaking under the cabinet")));
    }

    @Test
    public void surveyWithEveryQuestionTypeIsSubmitted() throws Exception {
        ResidentHomeActivity home = TestEnv.home("jane.doe@example.com", "Tenant#2024", -1);
        TestEnv.open(home, NavigationDrawerOptions.FEEDBACK);
        ListView list = pending(home);
        // The survey's position is found by title, so the test does not depend on where the server
        // puts it in the list.
        shadowOf(list).performItemClick(titles(list).indexOf("Move-In Survey"));
        Activity survey = TestEnv.next(home);
        // The form holds one child per question in template order: two text answers, a choice, a
        // checkbox list, a dropdown, a scale, a date, a time and a rating, as the expected answers
        // below show.
        ViewGroup form = form(survey);
        assertTrue(TestEnv.visibleTexts(survey).contains(home.getString(R.string.feedback_movein)));
        type((ViewGroup) form.getChildAt(0), "Maria from the office");
        type((ViewGroup) form.getChildAt(1), "Smooth and quick");
        form.getChildAt(2).findViewById(1000).performClick();
        ((ViewGroup) form.getChildAt(3).findViewById(R.id.wo_checkbox_question_options)).getChildAt(0).performClick();
        ((Spinner) form.getChildAt(4).findViewById(R.id.wo_dropdown_options)).setSelection(1);
        ((SeekBar) form.getChildAt(5).findViewById(R.id.wo_scale_answer)).setProgress(8);
        // The date is picked twice, so the stored answer must reflect the last pick;
        // DatePickerDialog counts months from zero, so month 2 shows and is stored as "03".
        for (int day : new int[]{14, 15}) {
            form.getChildAt(6).findViewById(R.id.update_date).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(2025, 2, day);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestEnv.waitFor(() -> true);
        }
        form.getChildAt(7).findViewById(R.id.update_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> true);
        View rating = form.getChildAt(8).findViewById(R.id.wo_scale_answer);
        // Each right-arrow key moves the rating one step, and the answers expect it to end at "4".
        for (int i = 0; i < 4; i++) rating.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        List<String> texts = TestEnv.visibleTexts(survey);
        // SeekBar progress 8 shows as "Scale: 9/10" and is stored as "9", so the scale counts one
        // above the progress.
        assertTrue(texts.containsAll(List.of("Scale: 9/10", "15", "03", "2025", "9", "30")));

        submit(survey);
        // Finishing shows the survey closed itself after a successful submit; the failing cases in
        // the next test keep it open.
        TestEnv.waitFor(survey::isFinishing);
        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
        TenantStore.Tenancy jane = tenancy(home);
        // The newest submission is the last entry in submittedFeedback.
        Feedback sent = jane.submittedFeedback.get(jane.submittedFeedback.size() - 1);
        assertEquals("MI-7001", sent.referenceId);
        List<String> answers = new ArrayList<>();
        for (TemplateQuestion q : sent.questions) {
            // How an answer is read depends on the question type: types 3 and 5 keep free text in
            // answer, type 4 the value of its first possible answer, and any other type that
            // answer's text.
            answers.add(q.questionTypeId == 3 || q.questionTypeId == 5 ? q.answer : q.questionTypeId == 4
                    ? String.valueOf(q.possibleAnswers.get(0).value) : q.possibleAnswers.get(0).answer);
        }
        assertEquals(List.of("Maria from the office", "Smooth and quick", "Yes", "true", "Maintenance", "9", "03/15/2025 00:00",
                "9:30", "4"), answers);
        // The date answer must keep the possible-answer id the test expects for it, 13.
        assertEquals(13, sent.questions.get(6).possibleAnswers.get(0).managementFeedbackPossibleAnswerId);

        // The home screen started the survey for a result; handing back RESULT_OK with that intent
        // makes it reload the pending list, which must then match the server without the survey.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ListView reloaded = pending(home);
        assertFalse(titles(reloaded).contains("Move-In Survey"));
        assertEquals(serverPending(home), titles(reloaded));
    }

    @Test
    public void requiredAnswersNetworkAndServerErrorsKeepTheSurvey() throws Exception {
        ResidentHomeActivity home = TestEnv.home("omar.reed@example.com", "Submitted#2024", -1);
        TestEnv.open(home, NavigationDrawerOptions.FEEDBACK);
        // This resident has no pending feedback, so the empty view is awaited and surveys are
        // opened directly.
        TestEnv.waitFor(() -> home.findViewById(R.id.no_data_view).getVisibility() == View.VISIBLE);

        // Template "99" is unknown to the server, so the screen shows the error toast and finishes
        // itself.
        Activity unknown = survey("99", "MI-7005");
        TestEnv.waitFor(unknown::isFinishing);
        assertEquals(home.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(unknown).clickMenuItem(R.id.feedback_submit);
        // Submit on the finished screen must open no new dialog: the latest dialog is still the
        // same object.
        assertSame(shown, ShadowDialog.getLatestDialog());

        Activity survey = survey("3", "MI-7005");
        ViewGroup form = form(survey);
        submit(survey);
        // Submitting the untouched form shows the mandatory_string alert, so required answers are
        // checked before any request.
        assertEquals(home.getString(R.string.mandatory_string),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        type((ViewGroup) form.getChildAt(0), "Front desk");
        ((SeekBar) form.getChildAt(5).findViewById(R.id.wo_scale_answer)).setProgress(4);
        form.getChildAt(8).findViewById(R.id.wo_scale_answer).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Clicking the first checkbox twice leaves it unchecked, so the next submit still fails
        // the required check; the third click checks it again.
        View kitchen = ((ViewGroup) form.getChildAt(3).findViewById(R.id.wo_checkbox_question_options)).getChildAt(0);
        kitchen.performClick();
        kitchen.performClick();
        submit(survey);
        assertEquals(home.getString(R.string.mandatory_string),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        kitchen.performClick();
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so it can be put back after the offline check.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(survey);
        assertEquals(home.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back the request goes out but fails: the survey stays open, the error
        // toast shows, and nothing is recorded for this resident.
        submit(survey);
        TestEnv.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(survey.isFinishing());
        assertEquals(home.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(tenancy(home).submittedFeedback.isEmpty());
    }

    @Test
    public void savedScaleAndRatingAnswersAreShown() {
        TestEnv.home("jane.doe@example.com", "Tenant#2024", -1);
        Activity saved = survey("4", "MI-7001");
        ViewGroup form = form(saved);
        assertTrue(TestEnv.visibleTexts(saved).contains("Scale: 7/10"));
        // The saved rating reads back as exactly 4 (zero delta), and the saved scale shows as
        // 7/10.
        assertEquals(4, ((RatingBar) form.getChildAt(1).findViewById(R.id.wo_scale_answer)).getRating(), 0);
    }
}
