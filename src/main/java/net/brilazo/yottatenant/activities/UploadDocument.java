/*
 * onCreate loads the document types for the lease and keeps the whole result in typesResult. That
 * result later supplies the spinner names, allowed formats, size limit, S3 upload path, resident
 * name and address. Choosing a file opens the system picker, and the picked content is copied into
 * an app file, setting selectedFile and extension. Upload checks the form against typesResult,
 * sends the file to S3 on a worker thread, then posts the document record from the UI thread. The
 * one pd field holds whichever progress dialog is showing, and each request callback closes it
 * through cancelProgress.
 */
package net.brilazo.yottatenant.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.DocumentTypeResult;
import net.brilazo.yottatenant.aws.AwsS3Provider;
import net.brilazo.yottatenant.events.UploadCompleteEvent;
import net.brilazo.yottatenant.model.APIError;
import net.brilazo.yottatenant.model.DocumentTypes;
import net.brilazo.yottatenant.model.NewDocument;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.MediaUtils;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads a picked file as a new document of a chosen type. A file of a format not allowed or
 * over maxFileSize (megabytes) is refused before the upload. The copy goes to S3 under
 * uploadPath + a unique id + "." + extension, then uploadNewDocument records it (fileName = the
 * stored name, documentTitle = title) and an UploadCompleteEvent lets the documents list reload.
 */
public class UploadDocument extends AppCompactBaseActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult to recognise the picker's answer.
     */
    private static final int PICK_FILE = 13001;
    private Spinner typeSpinner;
    private EditText titleText;
    private EditText descriptionText;
    private TextView fileText;
    /**
     * Shared by the type load and the upload. It stays up across the S3 step until the record call
     * answers.
     */
    private ProgressDialog pd;
    private Profile profile;
    /**
     * Set only by a successful type load. Upload checks and the record fields read it.
     */
    private DocumentTypeResult typesResult;
    /**
     * Set together with extension by copySelectedFile. A later pick replaces both.
     */
    private File selectedFile;
    private String extension;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_upload_document;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.documents);
        }
        profile = getApp().getProfile();
        typeSpinner = findViewById(R.id.document_type_spinner);
        titleText = findViewById(R.id.document_title);
        descriptionText = findViewById(R.id.document_description);
        fileText = findViewById(R.id.selected_file);
        findViewById(R.id.choose_file).setOnClickListener(this);
        findViewById(R.id.upload_document).setOnClickListener(this);
        getDocumentTypes();
    }

    /**
     * Sent as the authorization header on both API calls.
     */
    private String getAuth() {
        return String.format("bearer %s", PrefManager.getString(this, "TOKEN", ""));
    }

    private void getDocumentTypes() {
        if (Utils.isConnectedToNetwork(this)) {
            // An indeterminate dialog that the user cannot cancel, closed only by the callbacks
            // below.
            pd = ProgressDialog.show(this, "", getString(R.string.loading), true, false);
            APIUtils.getAPIService().getDocumentTypes(getAuth(), profile.leaseId).enqueue(new Callback<DocumentTypeResult>() {
                @Override
                public void onResponse(Call<DocumentTypeResult> call, Response<DocumentTypeResult> response) {
                    cancelProgress();
                    DocumentTypeResult result = response.body();
                    // Requires an HTTP success, a body, the body's successful flag and a type
                    // list. Anything else goes to showError.
                    if (response.isSuccessful() && result != null && result.successful && result.docTypeList != null) {
                        typesResult = result;
                        List<String> names = new ArrayList<>();
                        // Names are added in list order, so the spinner position indexes
                        // docTypeList directly when uploading.
                        for (DocumentTypes type : result.docTypeList) {
                            names.add(type.documentType);
                        }
                        typeSpinner.setAdapter(new ArrayAdapter<>(UploadDocument.this,
                                android.R.layout.simple_spinner_dropdown_item, names));
                    } else {
                        showError(response);
                    }
                }

                @Override
                public void onFailure(Call<DocumentTypeResult> call, Throwable t) {
                    cancelProgress();
                    shortToast(R.string.error);
                }
            });
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    /**
     * The body's message when there is a body, else the APIError message of the error body.
     */
    private void showError(Response<DocumentTypeResult> response) {
        // A 2xx reply whose body says unsuccessful shows the body's message. Otherwise Retrofit
        // leaves body null and the error body is parsed as APIError JSON; an empty error body
        // parses to null and shows nothing.
        if (response.body() != null) {
            longToast(response.body().message);
        } else if (response.errorBody() != null) {
            APIError apiError = new Gson().fromJson(response.errorBody().charStream(), APIError.class);
            if (apiError != null) {
                longToast(apiError.Message);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.choose_file) {
            // Any MIME type is allowed. CATEGORY_OPENABLE limits the picker to content that can be
            // opened as a stream, which openFileDescriptor needs later.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(intent, PICK_FILE);
            } catch (ActivityNotFoundException e) {
                // Shown when no app on the device can handle the picker intent.
                shortToast(R.string.invalid_intent);
            }
        } else if (view.getId() == R.id.upload_document) {
            uploadDocument();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or another request code is ignored, and the previous selection stays.
        if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null) {
            copySelectedFile(data.getData());
        }
    }

    /**
     * Copies the picked content into a new document file; the extension comes from the display
     * name, else from the MIME type.
     */
    private void copySelectedFile(Uri uri) {
        try {
            // Used as the name when the provider gives no display name.
            String name = uri.getLastPathSegment();
            Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
            // dot > 0 makes both a name without a dot and a name starting with one fall back to
            // the MIME type. For example, "lease.PDF" gives "PDF" (lowercased only when checked),
            // while "report" of type application/pdf gives "pdf".
            int dot = name.lastIndexOf('.');
            extension = dot > 0 ? name.substring(dot + 1)
                    : MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
            File dest = MediaUtils.createDocument(this, "upload", "." + extension);
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            // The content is copied through its file descriptor into an app file, so the upload
            // and the size check work on a real path.
            Utils.copyExternalFile(parcelFileDescriptor.getFileDescriptor(), dest);
            parcelFileDescriptor.close();
            selectedFile = dest;
            fileText.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
            shortToast(R.string.not_local_file);
        }
    }

    private void uploadDocument() {
        final String title = titleText.getText().toString().trim();
        // Type, file and a non-blank title are required, but the description is optional.
        if (typeSpinner.getSelectedItem() == null || selectedFile == null || title.isEmpty()) {
            shortToast(R.string.mandatory_string);
        } else if (!typesResult.allowedFileFormats.contains(String.valueOf(extension).toLowerCase(Locale.ENGLISH))
                || selectedFile.length() > Double.parseDouble(typesResult.maxFileSize) * 1024 * 1024) {
            longToast(getString(R.string.document_not_allowed, TextUtils.join(", ", typesResult.allowedFileFormats), typesResult.maxFileSize));
        } else if (Utils.isConnectedToNetwork(this)) {
            // The chosen type is read on the UI thread before the worker starts, because the
            // spinner must not be touched from the worker.
            final DocumentTypes type = typesResult.docTypeList.get(typeSpinner.getSelectedItemPosition());
            pd = ProgressDialog.show(this, "", getString(R.string.upload_inprogress), true, false);
            // S3 is reached off the main thread; the record is posted back on it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The object name is a random UUID with the current milliseconds appended.
                    // This call blocks the worker thread until S3 answers.
                    final String storedName = new AwsS3Provider(1, profile).uploadFile(selectedFile.getAbsolutePath(),
                            typesResult.uploadPath, UUID.randomUUID().toString() + System.currentTimeMillis(), extension);
                    // Toasts, the dialog and the next request start from the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No stored name means S3 did not take the file.
                            if (storedName == null) {
                                cancelProgress();
                                shortToast(R.string.error);
                            } else {
                                // The dialog stays open until postDocument's callback closes it.
                                postDocument(title, storedName, type);
                            }
                        }
                    });
                }
            }).start();
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    /**
     * Builds the record from the form, the chosen type and typesResult. It stores the S3 name
     * returned by the upload, not the picked file's display name.
     */
    private void postDocument(String title, String storedName, DocumentTypes type) {
        NewDocument document = new NewDocument();
        document.fileName = storedName;
        document.documentTitle = title;
        document.fileExtension = extension;
        document.fileDescription = descriptionText.getText().toString();
        document.documentTypeId = type.documentTypeId;
        document.documentType = type.documentType;
        document.residentName = typesResult.residentName;
        document.address = typesResult.address;
        // Marked as uploaded because the file is already in S3 when this runs.
        document.isFileUploaded = true;
        document.transactionSourceId = 7;
        APIUtils.getAPIService().uploadNewDocument(getAuth(), document).enqueue(new Callback<DocumentTypeResult>() {
            @Override
            public void onResponse(Call<DocumentTypeResult> call, Response<DocumentTypeResult> response) {
                cancelProgress();
                // On success the screen closes. Failures use the same message logic as the type
                // load.
                if (response.isSuccessful() && response.body() != null && response.body().successful) {
                    shortToast(R.string.upload_complete);
                    // Posted on the default EventBus so that subscribers can reload the documents
                    // list.
                    EventBus.getDefault().post(new UploadCompleteEvent());
                    finish();
                } else {
                    showError(response);
                }
            }

            @Override
            public void onFailure(Call<DocumentTypeResult> call, Throwable t) {
                cancelProgress();
                shortToast(R.string.error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // After finishing it still falls through to super.
        return super.onOptionsItemSelected(item);
    }

    private void cancelProgress() {
        // pd is null until the first dialog has been shown.
        if (pd != null) {
            pd.cancel();
        }
    }
}
