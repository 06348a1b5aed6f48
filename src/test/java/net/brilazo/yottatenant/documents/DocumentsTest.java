/*
 * Tests the documents screen of a signed-in resident: opening a document through its link,
 * uploading files, and the cases where an upload is refused. The static helpers open the drawer's
 * documents list, tap a row, and bring the upload screen to the point where a file has been
 * picked. They take the place of the system's file picker and link viewer, and check the result
 * against the server's TenantStore, which holds the stored document records and the uploaded
 * bytes.
 */
package net.brilazo.yottatenant.documents;

import static net.brilazo.yottatenant.lease.Resident.JANE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.fragments.DocumentsFragment;
import net.brilazo.yottatenant.lease.Resident;
import net.brilazo.yottatenant.model.Document;
import net.brilazo.yottatenant.stub.TenantStore;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Before
    public void storageAllowed() {
        // The app's storage permission checks pass only when these are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static ListView documents(ResidentHomeActivity home) {
        DocumentsFragment fragment = TestEnv.open(home, NavigationDrawerOptions.DOCUMENTS);
        ListView list = fragment.getView().findViewById(R.id.documents_list);
        // The list gets its adapter after the documents load; waitFor returns once getAdapter is
        // no longer null.
        TestEnv.waitFor(list::getAdapter);
        return list;
    }

    public static void tapDocument(ListView list, String title) {
        // The loop has no bound and ends only on a match, so the title must be in the list.
        for (int i = 0; ; i++) {
            if (((Document) list.getAdapter().getItem(i)).documentTitle.equals(title)) {
                // Builds the row's view and clicks its attach_file view, the control that opens
                // the document.
                list.getAdapter().getView(i, null, list).findViewById(R.id.attach_file).performClick();
                return;
            }
        }
    }

    /** The upload screen with a file picked as the system picker would hand it over. */
    static Activity upload(ResidentHomeActivity home, String title, String fileName, byte[] content) throws Exception {
        shadowOf(home).clickMenuItem(R.id.add_document);
        // The menu item starts the upload screen; TestEnv.next creates that screen.
        Activity upload = TestEnv.next(home);
        // The document types arrive after a request; the title and file are set only once the
        // spinner has its adapter.
        TestEnv.waitFor(((Spinner) upload.findViewById(R.id.document_type_spinner))::getAdapter);
        ((EditText) upload.findViewById(R.id.document_title)).setText(title);
        upload.findViewById(R.id.choose_file).performClick();
        // The app must ask the system for a file with ACTION_GET_CONTENT; the test sends the
        // answer itself.
        Intent pick = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The file goes into the app's external Files directory so FileProvider can give a content
        // URI for it under the app's authority.
        File file = new File(upload.getExternalFilesDir("Files"), fileName);
        Files.write(file.toPath(), content);
        // Comes back to the upload screen as the picker's result, the same way a real picker's
        // answer would.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(upload, "net.brilazo.yottatenant", file)));
        assertEquals(fileName, ((TextView) upload.findViewById(R.id.selected_file)).getText().toString());
        return upload;
    }

    /** Installs an app that views http and https links. */
    public static void viewer(Activity home) {
        // Robolectric's package manager resolves no VIEW intent by default; this registers one
        // activity for http and https links.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(viewer, links);
    }

    @Test
    public void openADocumentThroughItsPresignedLink() throws Exception {
        ResidentHomeActivity home = Resident.home(JANE);
        viewer(home);
        tapDocument(documents(home), "Lease Agreement");
        // The app opens the document by starting a VIEW intent, which the registered viewer
        // accepts.
        Intent view = TestEnv.waitFor(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link's query must carry a signature, so it is a presigned link rather than a bare
        // object URL.
        assertTrue(view.getData().getQuery().contains("Signature"));
        // Fetches the link from the test server to check that it serves the document itself.
        HttpURLConnection link = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
        assertEquals(200, link.getResponseCode());
        try (InputStream in = link.getInputStream()) {
            // ISO-8859-1 maps each byte to one character, so binary PDF bytes can be searched as a
            // string.
            String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF") && pdf.contains("Residential lease agreement"));
        }
    }

    @Test
    public void uploadADocumentAndSeeItListed() throws Exception {
        ResidentHomeActivity home = Resident.home(JANE);
        ListView list = documents(home);
        // nanoTime keeps the title unique, because one server and its store serve every test in
        // the JVM.
        String title = "insurance-" + System.nanoTime();
        byte[] policy = "%PDF-1.4 renters insurance policy".getBytes(StandardCharsets.ISO_8859_1);
        byte[] renewal = "%PDF-1.4 renewed policy".getBytes(StandardCharsets.ISO_8859_1);
        // Uploading the same title twice must store two documents, each with its own content.
        for (byte[] content : new byte[][]{policy, renewal}) { // the same title twice
            Activity upload = upload(home, title, "policy.pdf", content);
            upload.findViewById(R.id.upload_document).performClick();
            // The upload screen finishes when the upload succeeds.
            TestEnv.waitFor(upload::isFinishing);
            assertEquals(upload.getString(R.string.upload_complete), ShadowToast.getTextOfLatestToast());
        }

        TenantStore store = TestEnv.server().store();
        // The newest document is first, so index 1 holds the first upload and index 0 the second.
        TenantStore.Doc doc = Resident.tenancy(JANE).documents.get(1);
        assertEquals(title, doc.title);
        assertEquals("Renters Insurance", doc.type);
        // Uploaded bytes are kept under the bucket name, a slash and the document's key.
        assertArrayEquals(policy, store.s3.get(store.yottaRealAWSBucketName + "/" + doc.key));
        assertArrayEquals(renewal, store.s3.get(store.yottaRealAWSBucketName + "/" + Resident.tenancy(JANE).documents.get(0).key));
        // Both uploads must show in the list's top two rows once it refreshes.
        TestEnv.waitFor(() -> title.equals(((Document) list.getAdapter().getItem(0)).documentTitle)
                && title.equals(((Document) list.getAdapter().getItem(1)).documentTitle));
    }

    @Test
    public void uploadChecksRefusalsAndNoViewer() throws Exception {
        ResidentHomeActivity home = Resident.home(JANE);
        // No viewer is registered in this test, so the link cannot be opened and the app shows
        // invalid_intent.
        tapDocument(documents(home), "Pet Addendum");
        assertEquals(home.getString(R.string.invalid_intent), ShadowToast.getTextOfLatestToast());

        // Kept to check at the end that no refused upload added a document.
        int count = Resident.tenancy(JANE).documents.size();
        Activity upload = upload(home, "", "run.exe", new byte[]{1, 2, 3});
        upload.findViewById(R.id.upload_document).performClick();
        // The empty title is checked first, before the file type.
        assertEquals(upload.getString(R.string.mandatory_string), ShadowToast.getTextOfLatestToast());

        ((EditText) upload.findViewById(R.id.document_title)).setText("tool");
        // The count of stored objects before the refused attempts; the count at the end must match
        // it.
        int stored = TestEnv.server().store().s3.size();
        upload.findViewById(R.id.upload_document).performClick();
        // The same message must appear for the .exe file and for the oversized PDF.
        String refused = "Only pdf, jpg, jpeg, png, doc, docx, txt files of up to 5 MB can be uploaded.";
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // The screen stays open after a refusal so the user can fix the input.
        assertFalse(upload.isFinishing());
        // 5 * 1024 * 1024 + 1 = 5,242,881 bytes, one byte over the 5 MB limit.
        upload = upload(home, "big", "big.pdf", new byte[5 * 1024 * 1024 + 1]);
        upload.findViewById(R.id.upload_document).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        TenantStore store = TestEnv.server().store();
        // Saved so the finally block can put it back; otherwise later tests on the same server
        // would be refused too.
        String key = store.yottaRealAWSAccessKey;
        store.yottaRealAWSAccessKey = "AKIAREVOKEDKEY000000";
        try { // S3 refuses the app's key
            Activity denied = upload(home, "lease copy", "lease.pdf", "%PDF-1.4 lease".getBytes(StandardCharsets.ISO_8859_1));
            denied.findViewById(R.id.upload_document).performClick();
            // The error appears only after the request to S3 fails, so the test waits for it.
            TestEnv.waitFor(() -> denied.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(denied.isFinishing());
        } finally {
            store.yottaRealAWSAccessKey = key;
        }
        // A condition that is true at once still idles the main looper once, so pending callbacks
        // run before the counts are checked.
        TestEnv.waitFor(() -> true);
        assertEquals(stored, TestEnv.server().store().s3.size());
        assertEquals(count, Resident.tenancy(JANE).documents.size());
    }
}
