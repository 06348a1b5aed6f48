/*
 * Fetches the tenant's pending feedback items from the API and shows them in a list or a no-data
 * message, and opens FeedbackActivity for a tapped item. getPendingFeedbackList runs when the view
 * is created and again when FeedbackActivity returns RESULT_OK for FEEDBACK_LAUNCH_REQUEST, so a
 * completed item drops out of the reloaded list. The adapter field is set only by a successful
 * non-empty load, and onItemClick reads items from it.
 */
package net.brilazo.yottatenant.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.FeedbackActivity;
import net.brilazo.yottatenant.adapters.FeedbackListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.PendingFeedbackResult;
import net.brilazo.yottatenant.model.feedback.FeedbackEssentials;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener {

    private ListView feedbackList;
    private TextView noDataView;
    private ProgressBar progressBar;

    private FeedbackListAdapter adapter;
    /**
     * Request code matched in onActivityResult; results from any other launch leave the list
     * untouched.
     */
    private final int FEEDBACK_LAUNCH_REQUEST = 2001;

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pending_feedback_layout, container, false);

        getSupportActionBar().setTitle(R.string.feedback);

        progressBar = (ProgressBar) root.findViewById(R.id.feedback_progress);
        noDataView = (TextView) root.findViewById(R.id.no_data_view);
        setHasOptionsMenu(true);

        feedbackList = (ListView) root.findViewById(R.id.feedback_list);
        feedbackList.setOnItemClickListener(this);

        getPendingFeedbackList();

        return root;
    }

    private void getPendingFeedbackList() {
        // The no-data view is hidden while loading and is shown again only on an empty list or a
        // non-401 error, so after a 401 or a network failure both the list area and the message
        // stay blank.
        noDataView.setVisibility(View.GONE);
        manageProgressBar(View.VISIBLE);

        String token = PrefManager.getString(requireContext(), "TOKEN", "");

        Call<PendingFeedbackResult> call = APIUtils.getAPIService().getPendingFeedbacks(
                String.format("bearer %s", token));
        call.enqueue(new Callback<PendingFeedbackResult>() {
            @Override
            public void onResponse(
                    Call<PendingFeedbackResult> call, Response<PendingFeedbackResult> response) {
                manageProgressBar(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    List<FeedbackEssentials> feedbackEssentials = response.body().data;
                    // A successful response with a null or empty data list counts as no data
                    // rather than an error, so no toast is shown.
                    if (feedbackEssentials != null && feedbackEssentials.size() > 0) {
                        adapter = new FeedbackListAdapter(
                                getActivity(), feedbackEssentials);
                        feedbackList.setAdapter(adapter);
                        noDataView.setVisibility(View.GONE);
                    } else {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                } else if (response.code() == 401) {
                    // A 401 is passed to checkIfTokenExpired instead of showing the error toast.
                    checkIfTokenExpired();
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                    shortToast(R.string.error);
                }
            }

            @Override
            public void onFailure(Call<PendingFeedbackResult> call, Throwable t) {
                manageProgressBar(View.GONE);
                shortToast(R.string.error);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows exist only after a non-empty load has set adapter, so position indexes the same
        // list the adapter was built from.
        startFeedback(adapter.getItem(position));
    }

    private void startFeedback(FeedbackEssentials feedbackEssential) {
        // Offline taps only show a toast, and FeedbackActivity is not launched.
        if (Utils.isConnectedToNetwork(requireContext())) {
            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            // Formatting with "%s" turns the id into its string form, for example 42 becomes "42",
            // whereas the survey type id below is passed unchanged as its own type.
            intent.putExtra(
                    "feedback_template_id",
                    String.format(Locale.ENGLISH, "%s", feedbackEssential.managementFeedbackModelId));
            intent.putExtra(
                    "feedback_reference_id",
                    String.format(Locale.ENGLISH, "%s", feedbackEssential.referenceId));
            intent.putExtra(
                    "feedback_survey_id",
                    feedbackEssential.feedbackSurveyTypeId);
            // Both work order extras are added only when a work order number exists, so the
            // description is never sent without it.
            if (feedbackEssential.workOrderNumber != null) {
                intent.putExtra("feedback_workorder_id", feedbackEssential.workOrderNumber);
                intent.putExtra(
                        "feedback_workorder_description",
                        feedbackEssential.workOrderDescription);
            }
            startActivityForResult(intent, FEEDBACK_LAUNCH_REQUEST);
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    public void manageProgressBar(int state) {
        progressBar.setVisibility(state);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FEEDBACK_LAUNCH_REQUEST && resultCode == Activity.RESULT_OK) {
            // Detaching the adapter clears the old rows right away, so the finished item is
            // neither shown nor tappable while the reload runs.
            feedbackList.setAdapter(null);
            feedbackList.invalidate();
            getPendingFeedbackList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
