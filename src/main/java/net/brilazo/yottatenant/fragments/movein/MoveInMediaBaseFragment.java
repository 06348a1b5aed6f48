/*
 * Base class for move-in media fragments that provides toast helpers, access to the activity's
 * action bar and application, and copying of a picked file or stream. The copy methods put the
 * data into a new file that MediaUtils creates for the given media type. They return the new
 * file's absolute path when the copy succeeds and null in every other case.
 */
package net.brilazo.yottatenant.fragments.movein;

import android.app.ActionBar;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.fragments.FragmentLifeCycle;
import net.brilazo.yottatenant.utils.MediaUtils;
import net.brilazo.yottatenant.utils.YLog;

public abstract class MoveInMediaBaseFragment extends Fragment implements FragmentLifeCycle {

    private static final String TAG = MoveInMediaBaseFragment.class.getSimpleName();

    /**
     * These accessors work only while the fragment is attached, because getActivity() returns null
     * otherwise.
     */
    protected ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    protected YottaApplication getApplication() {
        return (YottaApplication) getActivity().getApplication();
    }

    protected void shortToast(int messageStringId) {
        Toast.makeText(getActivity(), getString(messageStringId), Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int messageStringId) {
        Toast.makeText(getActivity(), getString(messageStringId), Toast.LENGTH_LONG).show();
    }

    protected void shortToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Copies in 1 KB chunks until read returns no more bytes. When the copy completes, it closes
     * both streams, including the caller's input stream. Any exception is printed, and the method
     * returns false.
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

    /**
     * A null stream returns null without creating a file; otherwise the destination file is
     * created before the copy starts.
     */
    protected String copyBrowsedFile(InputStream inputStream, int type) {
        if (inputStream != null) {
            File createdFile = MediaUtils.createFile(getActivity(), type);
            if (copyInputStreamToFile(inputStream, createdFile)) {
                return createdFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * A null or empty path returns null before any destination exists. A source that does not
     * exist returns null after the destination file has already been created.
     */
    protected String copyBrowsedFile(String browsedFilePath, int type) {
        YLog.i(TAG, "SOURCE PATH :: " + browsedFilePath);
        if (TextUtils.isEmpty(browsedFilePath))
            return null;

        File destination = MediaUtils.createFile(getActivity(), type);
        File source = new File(browsedFilePath);

        YLog.i(TAG, "PATh " + browsedFilePath + ".. Dest  " + destination.getAbsolutePath());

        if (source.exists()) {

            FileChannel src;
            try {
                src = new FileInputStream(source).getChannel();
                FileChannel dst = new FileOutputStream(destination).getChannel();

                // Transfers the whole source, from offset 0 up to its current size, in a single
                // call.
                src.transferTo(0, src.size(), dst);

                src.close();
                dst.close();
                return destination.getAbsolutePath();
            } catch (FileNotFoundException e) {
                YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
            }
        }
        return null;
    }

}
