/*
 * Lists the tenant's documents from the API, opens a selected one through a pre-signed storage
 * URL, and launches the upload screen from the options menu. Attaching checks storage permission
 * and registers for EventBus events, and detaching unregisters. The permission flow asks for read
 * access first and write access after read is granted, and a denial at either step finishes the
 * activity. Loading toggles the progress bar, the list and a no-data view. An UploadCompleteEvent
 * reloads the list.
 */
package net.brilazo.yottatenant.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.UploadDocument;
import net.brilazo.yottatenant.adapters.DocumentsListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.DocumentsResult;
import net.brilazo.yottatenant.aws.AwsS3Provider;
import net.brilazo.yottatenant.events.UploadCompleteEvent;
import net.brilazo.yottatenant.model.Document;
import net.brilazo.yottatenant.utils.PrefManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DocumentsFragment extends BaseFragment implements DocumentsListAdapter.DocumentSelectedListener {

    /**
     * Class-name tag, which subclasses can also see because it is protected.
     */
    protected static final String TAG = DocumentsFragment.class.getSimpleName();
    private ListView list;
    private TextView noData;
    private ProgressBar documentsProgress;

    @Override
    public void onAttach(Context context) {
        // Runs before super.onAttach. It uses getActivity for the permission check and dialog.
        checkStoragePermission();
        // Registration is paired with the unregister in onDetach, so events reach this fragment
        // only while it is attached.
        EventBus.getDefault().register(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.documents_layout, container, false);
        // Needed so onCreateOptionsMenu is called and the add-document item appears.
        setHasOptionsMenu(true);
        list = (ListView) myView.findViewById(R.id.documents_list);
        getSupportActionBar().setTitle(R.string.documents);
        documentsProgress = (ProgressBar) myView.findViewById(R.id.docs_progress);
        noData = (TextView) myView.findViewById(R.id.no_data_view);
        updateData();
        return myView;
    }

    /**
     * Hides both the list and the no-data view while loading. The response handler then shows
     * exactly one of them.
     */
    private void showProgress() {
        documentsProgress.setVisibility(View.VISIBLE);
        noData.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
    }

    private void hideProgress() {
        documentsProgress.setVisibility(View.GONE);
    }

    private void updateData() {
        getUserDocuments();
    }

    private void getUserDocuments() {
        showProgress();
        String token = PrefManager.getString(requireActivity(), "TOKEN", "");
        APIUtils.getAPIService().getAllDocuments(String.format("bearer %s", token)).enqueue(new Callback<DocumentsResult>() {
            @Override
            public void onResponse(Call<DocumentsResult> call, Response<DocumentsResult> response) {
                hideProgress();
                if (response.isSuccessful() && response.body() != null) {
                    DocumentsResult result = response.body();
                    // A success flag with a null or empty data list is treated the same as no
                    // documents.
                    if (result.successful && result.data != null && result.data.size() > 0) {
                        list.setVisibility(View.VISIBLE);
                        populateData(result.data);
                        noData.setVisibility(View.GONE);
                    } else {
                        noData.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Both branches show the no-data view. A 401 additionally hands token handling
                    // to checkIfTokenExpired.
                    if (response.code() == 401) {
                        noData.setVisibility(View.VISIBLE);
                        checkIfTokenExpired();
                    } else {
                        noData.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<DocumentsResult> call, Throwable t) {
                hideProgress();
                // A network failure leaves the no-data view visible.
                noData.setVisibility(View.VISIBLE);
            }
        });
    }

    private void populateData(List<Document> docs) {
        // Skips building the adapter if the fragment has been detached by the time the response
        // arrives.
        if (getActivity() != null) {
            DocumentsListAdapter adapter = new DocumentsListAdapter(getActivity(), docs, this);
            list.setAdapter(adapter);
        }
    }

    private void checkStoragePermission() {
        // Runtime permission checks apply only from Android M. Older versions get the permission
        // at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When the rationale check returns false, a dialog that cannot be cancelled
                // explains the need before requesting. Otherwise the request is made directly.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(R.string.permission_media_storage);
                    dialog.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 101 marks the read request in
                            // onRequestPermissionsResult.
                            requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (getActivity() != null) {
            if (requestCode == 101) {
                // Granting read leads straight to the write request (code 102), so the two prompts
                // appear one after the other.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
                } else {
                    Toast.makeText(getActivity(), R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                    // A denied or empty result closes the host activity, not just this fragment.
                    getActivity().finish();
                }
            } else if (requestCode == 102) {
                // An empty grantResults array, for example from an interrupted request, is treated
                // as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void requestPermissionAccess(String permission, int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Uses the fragment's requestPermissions, so the result is delivered to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(new String[]{permission}, code);
        }
    }

    private int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.documents_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_document) {
            // Opens the upload screen. The list refreshes later through the UploadCompleteEvent
            // subscriber, not on return.
            Intent upload = new Intent(requireActivity(), UploadDocument.class);
            startActivity(upload);
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onMessageEvent(UploadCompleteEvent event) {
        updateData();
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onDocumentSelected(String document) {
        // A null document key is ignored.
        if (document != null) {
            AwsS3Provider provider = new AwsS3Provider(1, getApplication().getProfile());
            // Builds a viewable link from the storage provider's pre-signed URL for the document
            // key.
            Uri uri = Uri.parse(provider.getPreSignedUrl(document).toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            start(intent);
        }
    }

    private void start(Intent intent) {
        // Starts the intent only if some installed app can handle it. Otherwise it shows a toast
        // instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            shortToast(R.string.invalid_intent);
        }
    }
}
