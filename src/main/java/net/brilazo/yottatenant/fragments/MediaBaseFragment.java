/*
 * Base class for fragments that handle media files. It offers toast helpers and access to the
 * application object. It also has routines that copy a picked file into a new file from
 * MediaUtils.createFile, resolve a content Uri to a file path, copy a content Uri's data into a
 * given path, remove selected media and their files from a grid adapter, and build a progress
 * dialog. The copy routines report failure by returning null rather than throwing, so callers
 * check the returned path. profile is declared here but is not assigned anywhere in this class.
 */
package net.brilazo.yottatenant.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.adapters.WorkOrderMediaDetailsGridAdapter;
import net.brilazo.yottatenant.model.Media;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.MediaUtils;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.utils.YLog;

public abstract class MediaBaseFragment extends Fragment implements FragmentLifeCycle {


    private static final String TAG = MediaBaseFragment.class.getSimpleName();

    /**
     * Returns the hosting activity's platform ActionBar rather than an AppCompat one; the platform
     * returns null when the activity has none.
     */
    protected ActionBar getActionBar() {
        return requireActivity().getActionBar();
    }

    /**
     * The cast holds only while YottaApplication is the application class the app runs with.
     */
    protected YottaApplication getApplication() {
        return (YottaApplication) requireActivity().getApplication();
    }


    protected void shortToast(int msgId) {
        Toast.makeText(requireActivity(), getString(msgId), Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int msgId) {
        Toast.makeText(requireActivity(), getString(msgId), Toast.LENGTH_LONG).show();
    }

    protected void shortToast(String msg) {
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(String msg) {
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show();
    }

    protected Profile profile;


    /**
     * Copies in 1024-byte chunks until read returns a non-positive count, then closes both
     * streams, including the caller's input stream, and returns true; any exception is printed and
     * reported as false.
     */
    private boolean copyInputStreamToFile(InputStream in, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //Copy a browsed file from the shared file path in the device to the app folder
    protected String copyBrowsedFile(InputStream inputStream, int type) {
        if (inputStream != null) {
            // MediaUtils.createFile chooses the destination from type; a null stream skips file
            // creation entirely.
            File createdFile = MediaUtils.createFile(requireActivity(), type);
            if (copyInputStreamToFile(inputStream, createdFile))
                return createdFile.getAbsolutePath();
            else return null;
        } else return null;
    }

    //Copy a browsed file from local memory to the app folder
    protected String copyBrowsedFile(String path, int type) {
        YLog.i(TAG, "SOURCE PATH :: " + path);
        // A null or empty path, a missing source file or an I/O error each return null; on success
        // the new file's absolute path is returned.
        if (!TextUtils.isEmpty(path)) {
            File destination = MediaUtils.createFile(requireActivity(), type);
            File sourceFile = new File(path);

            YLog.i(TAG, "PATh " + path + ".. Dest  " + destination.getAbsolutePath());
            FileInputStream inputStream;
            FileOutputStream outputStream;
            if (sourceFile.exists()) {
                try {
                    inputStream = new FileInputStream(sourceFile);
                    outputStream = new FileOutputStream(destination);
                    FileChannel src = inputStream.getChannel();
                    FileChannel dst = outputStream.getChannel();
                    // transferTo copies the whole source in a single call, from offset 0 through
                    // src.size() bytes.
                    src.transferTo(0, src.size(), dst);
                    inputStream.close();
                    outputStream.close();
                    return destination.getAbsolutePath();
                } catch (FileNotFoundException e) {
                    YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
                    return null;
                }

            } else return null;

        } else return null;
    }



    protected void deleteMedia(HashMap<Integer, Media> selection, WorkOrderMediaDetailsGridAdapter adapter) {
        try {
            // Each selected media's localPath is compared, ignoring case, with every adapter item;
            // a match removes that item and deletes its file if the file still exists.
            for (Map.Entry<Integer, Media> entry : selection.entrySet()) {
                Media media = entry.getValue();
                String localPath = null;
                if (media != null) {
                    localPath = media.localPath;
                }
                // Selected entries with no Media or no localPath match nothing.
                for (int i = 0; i <= adapter.getList().size() - 1; i++) {
                    String workOrderMedia = adapter.getList().get(i).localPath;
                    if (localPath != null && workOrderMedia != null) {
                        if (workOrderMedia.equalsIgnoreCase(localPath)) {
                            adapter.getList().remove(i);
                            File file = new File(workOrderMedia);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan and is only logged.
            YLog.e(TAG, "deleteMedia() :: " + e.toString());
        }

        // Called after the try block, so the selection is cleared whether or not the scan
        // finished.
        adapter.clearSelection();
    }

    /**
     * Reads the DATA column of the first row for this content Uri. Returns null when the resolver
     * gives no cursor, no row or no such column; the cursor is always closed.
     */
    String getPath(Uri contentUri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = requireActivity().getContentResolver().query(contentUri, projection, null, null, null);
        if(cursor == null) return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // The column index is checked before moveToFirst, so a missing column returns null without
        // touching any row.
        String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return path;
    }

    /**
     * Copies the content behind data into the file at path through a read-only file descriptor. A
     * null Uri, a null descriptor or an IOException from the copy each show the not_local_file
     * toast, and other exceptions are only printed.
     */
    protected void processFileSelected(Uri data,String path){
        try {
            if (data != null) {
                File dest=new File(path);
                ParcelFileDescriptor parcelFileDescriptor;
                FileDescriptor fileDescriptor;
                // A FileNotFoundException thrown here falls to the outer catch, which shows no
                // toast.
                parcelFileDescriptor = requireActivity().getContentResolver().openFileDescriptor(data, "r");
                if (parcelFileDescriptor != null) {
                    fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    try {
                        Utils.copyExternalFile(fileDescriptor,dest);
                    } catch (IOException e) {
                        shortToast(getString(R.string.not_local_file));
                    }
                } else {
                    shortToast(getString(R.string.not_local_file));
                }
            } else {
                shortToast(getString(R.string.not_local_file));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the dialog but does not show it; setCancelable(false) stops the back key from closing
     * it, so the caller must dismiss it.
     */
    protected AlertDialog getProgressDialog(Context context,String message){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        View progressView=getLayoutInflater().inflate(R.layout.fragment_progress,null);
        builder.setCancelable(false);
        ((TextView)progressView.findViewById(R.id.progress_text)).setText(message);
        builder.setView(progressView);
        return builder.create();
    }
}
