/*
 * Shows a period's statements as a list that grows by pages of up to 12 on each "load more" tap,
 * lets a primary account holder switch paperless enrollment on or off, and downloads a chosen
 * statement as a PDF to open in a viewer app. Creating the view reads the profile and starts the
 * statements request. Its response fills completeList, and each paging step copies the next slice
 * into currentList, which the adapter displays. The adapter reports a tapped statement back
 * through downloadStatement, and that response is decoded to a file and handed to a viewer through
 * a content URI. Storage access is requested each time the fragment attaches, read first and then
 * write, and a denial at either step finishes the host activity.
 */
package net.brilazo.yottatenant.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.YubsDetailsAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.PaperlessSubscriptionResult;
import net.brilazo.yottatenant.api.result.YubsStatementResult;
import net.brilazo.yottatenant.api.result.YubsStatementsResult;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.interfaces.DownloadYubsStatmentListener;
import net.brilazo.yottatenant.model.PaperlessEnrollmentModel;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.YubsDetails;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class YubsDetailsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, DownloadYubsStatmentListener {
    protected static final String TAG = YubsDetailsFragment.class.getSimpleName();
    /**
     * Number of items already copied into currentList. It is kept equal to currentList.size()
     * after each paging step, so it is also the index in completeList where the next page starts.
     */
    private int currentCount = 0;
    /**
     * Copy of the latest non-empty statements response; null until one arrives.
     */
    private ArrayList<YubsDetails> completeList;
    private Button moreButton;
    private YubsDetailsAdapter adapter;
    private ProgressBar yubsProgress;
    private TextView noData;
    private SwitchCompat enrolled;
    /**
     * Blocking progress dialog shared by the subscription and download requests; each request
     * assigns a new one, and cancelProgress dismisses whichever was shown last.
     */
    private ProgressDialog pd;
    private RelativeLayout paperlessContainer;
    private ListView yubsList;
    private ArrayList<YubsDetails> currentList;
    private Profile profile;

    /**
     * Builds a page for one period; getStatementsForSelection reads period_id back to choose which
     * statements to request.
     */
    public static Fragment getInstance(int id, String description){
        Fragment fragment = new YubsDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("period_id", id);
        args.putString("period_description", description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs on every attach, so a user who denied access is asked again the next time this page
        // is opened.
        checkStoragePermission();
    }

    private void checkStoragePermission() {
        // Below API 23 permissions are granted at install, so there is nothing to ask.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckRead = checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
                YLog.d("Read Permission", "Granted");
            } else {
                // The dialog path is taken when the platform reports that no rationale is needed,
                // which is true before the first request and after the user chose not to be asked
                // again. The dialog can't be cancelled and its one button makes the request, whose
                // result arrives in onRequestPermissionsResult with code 101.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.permission_media_storage);
                    builder.setNeutralButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {requestPermissionAccess(
                                        Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                                }
                            }
                    );
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.yubs_details_layout, container, false);
        yubsList = (ListView) view.findViewById(R.id.yubs_details_list);
        yubsProgress = (ProgressBar) view.findViewById(R.id.yubs_progress);
        noData = (TextView) view.findViewById(R.id.no_data_view);
        enrolled = (SwitchCompat) view.findViewById(R.id.enroll_paperless);
        enrolled.setOnCheckedChangeListener(this);
        // A view made again (a detached page attached anew) starts its list from the first item.
        currentList = new ArrayList<>();
        currentCount = 0;
        adapter = null;
        // The footer button is added before any adapter is set, as older ListView versions only
        // accept footers before setAdapter.
        moreButton = new Button(requireActivity());
        moreButton.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.payment_drawable));
        moreButton.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
        moreButton.setText(R.string.load_more);
        yubsList.addFooterView(moreButton);
        // Each tap appends the next page; updateItemsInList removes this footer once every item is
        // shown.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateItemsInList();
            }
        });
        paperlessContainer = (RelativeLayout) view.findViewById(R.id.paperless_container);
        getSupportActionBar().setTitle(R.string.yubs);
        updateData();
        return view;
    }

    private void showProgress() {
        yubsProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        yubsProgress.setVisibility(View.GONE);
    }

    /**
     * If no profile is cached, the stored one is read. Without either, the paperless switch is
     * hidden, as enrollment needs the profile's applicant. Statements load either way.
     */
    private void updateData() {
        profile = getApplication().getProfile();
        if(profile == null) {
            // The user id saved in preferences selects the stored profile, with an empty id when
            // none was saved.
            profile = new ProfileController(requireActivity()).getProfile(PrefManager.getString(requireActivity(), "USERID", ""));
        }
        if (profile != null) {
            updatePaperless(profile);
        } else {
            paperlessContainer.setVisibility(View.GONE);
        }
        getStatementsForSelection();
    }

    private void updatePaperless(Profile profile) {
        if (profile.isPrimary) {
            // setChecked fires onCheckedChanged, but the switch is not pressed during this call,
            // so no confirmation dialog opens.
            enrolled.setChecked(profile.enrollmentStatus);
        } else {
            // Only a primary account holder can change enrollment, so the switch is hidden for
            // other profiles.
            paperlessContainer.setVisibility(View.GONE);
        }
    }

    private void getStatementsForSelection(){
        showProgress();
        // A page made by getInstance asks for its own period; the drawer's page has no arguments
        // and asks for 0.
        APIUtils.getAPIService().getYubsForPeriod(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")),
                getArguments() != null ? getArguments().getInt("period_id") : 0).enqueue(new Callback<YubsStatementsResult>() {
            @Override
            public void onResponse(Call<YubsStatementsResult> call, Response<YubsStatementsResult> response) {
                // This request shows no dialog of its own. The call only dismisses one left from
                // an earlier subscription or download, and cancelProgress tolerates pd being null.
                cancelProgress();
                if(response.isSuccessful() && response.body() != null){
                    populateData(response.body().data);
                    hideProgress();
                }else if(response.code() == 401){
                    checkIfTokenExpired();
                }
            }

            @Override
            public void onFailure(Call<YubsStatementsResult> call, Throwable t) {
                hideProgress();
            }
        });
    }

    private void populateData(List<YubsDetails> list){
        // A response arriving after the fragment has left its activity is dropped here.
        if(getActivity() == null) {
            return;
        }
        // A null or empty list only shows the no-data view and leaves completeList as it was.
        if(list != null && list.size() > 0){
            noData.setVisibility(View.GONE);
            completeList = new ArrayList<>(list);
            updateItemsInList();
        }else{
            noData.setVisibility(View.VISIBLE);
        }
    }

    private void updateItemsInList(){
        // Example with 30 statements: the first call adds items 0 to 11 and sets currentCount to
        // 12, and the second adds 12 to 23. The third finds a remainder of 6, adds those, reaches
        // 30 and removes the footer. With 12 or fewer statements the footer goes after the first
        // call.
        int remainder = completeList.size() - currentCount;
        if(remainder > 0){
            addItemsToList(remainder);
            // Set from the list size rather than incremented, so it cannot drift from what is
            // actually shown.
            currentCount = currentList.size();
            updateList();
        }
        if(currentList.size() >= completeList.size()){
            yubsList.removeFooterView(moreButton);
        }
    }

    private void updateList() {
        // The first page creates the adapter and registers this fragment to receive download taps.
        // Later pages hand the grown list to the existing adapter.
        if(adapter == null) {
            adapter = new YubsDetailsAdapter(requireActivity(), currentList);
            adapter.setDownloadListener(this);
            yubsList.setAdapter(adapter);
        }else {
            adapter.setList(currentList);
            yubsList.invalidate();
        }
    }

    // Loads at most 12 further items per page.
    private void addItemsToList(int remainder) {
        int toShow = remainder;
        if(toShow > 12){
            toShow = 12;
        }
        for(int i = 0; i < toShow; i++){
            // Reads from currentCount, so this must run before the caller advances currentCount to
            // the new size.
            currentList.add(completeList.get(currentCount + i));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 101 is the read request; once it is granted, write access is asked with 102, so the
        // two prompts come in sequence. A denied read, or an empty result from an interrupted
        // request, closes the activity.
        if(requestCode == 101) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
            } else {
                Toast.makeText(getActivity(), R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                requireActivity().finish();
            }
        }
        else if(requestCode == 102) {
            // For the write request only an explicit denial closes the activity; an empty result
            // leaves it open.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                requireActivity().finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void requestPermissionAccess(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The result is delivered to this fragment's onRequestPermissionsResult with the same
            // request code.
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    public int checkPermission(Context context, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the given context.
        return ContextCompat.checkSelfPermission(context, permission);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed is true only during a user's tap. Changes made through setChecked in code,
        // including the reverts done by the dialog buttons, therefore open no dialog.
        if (buttonView.isPressed() && !isChecked) {
            showCancelPaperlessSubscription();
        } else if (buttonView.isPressed() && isChecked) {
            showEnrolPaperlessAlert();
        }
    }

    private void showEnrolPaperlessAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.subscribe);
        builder.setMessage(R.string.subscribe_paperless);
        // The dialog can't be cancelled, so the user must pick a button: Yes sends the enrollment,
        // and No puts the switch back to unchecked.
        builder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribePaperless(true);
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enrolled.setChecked(false);
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showCancelPaperlessSubscription() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cancel_paperless_subscription);
        // OK sends the cancellation, and Cancel puts the switch back to checked, undoing the tap.
        builder.setCancelable(false).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribePaperless(false);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enrolled.setChecked(true);
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void subscribePaperless(final boolean enroll){
        // profile must be non-null here; updateData hides the paperless container when it found
        // none.
        if (Utils.isConnectedToNetwork(requireActivity())) {
            PaperlessEnrollmentModel model = new PaperlessEnrollmentModel();
            model.applicantId = profile.applicantId;
            model.sourceId = "4";
            model.enrollmentSubscription = enroll;
            // The user can't cancel this dialog; the callbacks below dismiss it.
            pd = ProgressDialog.show(getActivity(), "", "Updating Subscription", true, false);
            APIUtils.getAPIService().postPaperLessSubscription(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")), "application/json", model).enqueue(new Callback<PaperlessSubscriptionResult>() {
                @Override
                public void onResponse(Call<PaperlessSubscriptionResult> call, Response<PaperlessSubscriptionResult> response) {
                    cancelProgress();
                    if(response.isSuccessful() && response.body() != null) {
                        PaperlessSubscriptionResult result = response.body();
                        shortToast(result.message);
                        Profile profileSubscription = result.data;
                        // Only the enrollment fields of the returned profile are copied onto the
                        // cached one, so its other fields keep their local values. The result is
                        // then stored, set on the application and shown in the switch.
                        profile.isAllowedToSubscribeForPaperless = profileSubscription.isAllowedToSubscribeForPaperless;
                        profile.enrollmentStatus = profileSubscription.enrollmentStatus;
                        // Saving needs a context, so it is skipped when the fragment has been
                        // detached.
                        if (getActivity() != null) {
                            new ProfileController(getActivity()).saveProfile(profile);
                        }
                        getApplication().setProfile(profile);
                        pd.cancel();
                        updatePaperless(profile);
                    }else if (response.code() == 401) {
                        checkIfTokenExpired();
                    }else {
                        shortToast(R.string.error);
                    }
                }

                @Override
                public void onFailure(Call<PaperlessSubscriptionResult> call, Throwable t) {
                    cancelProgress();
                }
            });
        }else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    @Override
    public void onClick(View v) {
        // Runs the same paging step as the footer button, for a view with id text_cont.
        if(v.getId() == R.id.text_cont){
            updateItemsInList();
        }
    }

    @Override
    public void downloadStatement(int key) {
        // updateList registers this fragment as the adapter's download listener; key identifies
        // the statement to fetch.
        if(Utils.isConnectedToNetwork(requireActivity())) {
            getSingleYubsStatement(key);
        }else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    private void getSingleYubsStatement(int key){
        pd = ProgressDialog.show(requireActivity(), "", getString(R.string.loading), true, false);
        APIUtils.getAPIService().getSingleStatement(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")),
                key).enqueue(new Callback<YubsStatementResult>() {
            @Override
            public void onResponse(Call<YubsStatementResult> call, Response<YubsStatementResult> response) {
                // Dismissed on every outcome. On success the decoded file is written and opened,
                // and a 401 here only shows a message rather than checking the token.
                pd.cancel();
                if(response.isSuccessful() && response.body() != null){
                    saveAndShow(response.body().fileContent);
                }else if(response.code() == 401){
                    shortToast(R.string.unknown_app_state);
                }
            }

            @Override
            public void onFailure(Call<YubsStatementResult> call, Throwable t) {
                pd.cancel();
            }
        });
    }

    private void saveAndShow(String content){
        try {
            // Files go in the app's own external files directory under a fixed name, so each
            // download replaces the previous statement.
            File folder = new File(requireActivity().getExternalFilesDir("Files"), "/YottaTennentRecords");
            if(!folder.exists()){
                folder.mkdirs();
            }
            File file = new File(requireActivity().getExternalFilesDir("Files") + "/YottaTennentRecords/Yubsstatement.pdf");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            // The response carries the PDF as Base64 text.
            byte[] pdfAsBytes = Base64.decode(content.getBytes(), Base64.DEFAULT);
            bos.write(pdfAsBytes);
            bos.flush();
            bos.close();
            openPdf(file);
        }   catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both paths so the progress dialog is always dismissed.
            cancelProgress();
        }
    }

    private void openPdf(File file) {
        if(file.exists()){
            // The viewer gets a content URI rather than a file path. The authority passed to
            // getUriForFile must match the app's FileProvider, or it throws
            // IllegalArgumentException.
            Uri path = getContentUriFromFilePath(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            // setFlags replaces all flags, so no read grant travels with the intent;
            // grantPermissionForIntent supplies it instead.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            grantPermissionForIntent(intent, path);
            try {
                startActivity(intent);
            }catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.no_pdfviewer_avaialable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void grantPermissionForIntent(Intent intent, Uri path) {
        // Grants read and write on the URI to every package whose activity resolves the intent, so
        // whichever viewer the user picks can open the file.
        List<ResolveInfo> resInfoList = requireActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            requireActivity().grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    private Uri getContentUriFromFilePath(File file) {
        return FileProvider.getUriForFile(requireActivity(), "net.brilazo.yottatenant", file);
    }

    private void cancelProgress() {
        // pd stays null until a subscription or download first shows a dialog, but the statements
        // callback calls this in every case.
        if(pd != null) {
            pd.cancel();
        }
    }
}
