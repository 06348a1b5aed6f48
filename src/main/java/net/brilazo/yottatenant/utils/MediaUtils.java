/*
 * Creates empty, uniquely named files in the app's external files storage for images, videos,
 * voice recordings and documents, and resolves a content Uri to a file path through the media
 * store. Each creator builds a prefix from a type tag and the current time, then lets
 * File.createTempFile add random digits and the suffix, so two calls in the same second still get
 * different files. A creation failure is printed and yields null, so callers have to check the
 * result.
 */
package net.brilazo.yottatenant.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtils {

  public static final String PUBLIC_DIR = "YottaTenant";
  public static final String FILES_DIR = "File";
  public static final String VIDEO_DIR = "Video";
  public static final String IMAGE_DIR = "Images";
  public static final String SIGN_DIR = "Signature";
  public static final String VOICE_DIR = "Voice";


  private static final String FILE_NAME_FORMAT_DATE_PREFIX = "yyyyMMdd_HHmmss";
  private static final String TAG = MediaUtils.class.getSimpleName();


    /**
     * Maps a numeric type to a file: 0 gives an image (.jpg), 1 a video (.mp4) and 2 a voice file
     * (.m4a). Any other value, negatives included, falls back to an image file.
     */
    public static File createFile(Context context, int fileType) {
        switch (fileType) {
            case 0:
                return createImageFile(context);

            case 1:
                return createVideoFile(context);

            case 2:
                return createVoiceFile(context, ".m4a");

            default:
                return createImageFile(context);
        }
    }

  private static File createImageFile(Context context) {

      // Create an image file name
      String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
      // createTempFile inserts random digits between this prefix and the suffix, giving
      // IMG_<timestamp>_<digits>.jpg.
      String imageFileName = "IMG_" + timeStamp + "_";
      File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      File image = null;

      try {
          image = File.createTempFile(
                  imageFileName,  /* prefix */
                  ".jpg",         /* suffix */
                  storageDir      /* directory */
          );
      } catch (Exception e) {
          e.printStackTrace();
      }
      return image;
  }

    private static File createVideoFile(Context context) {

        // Create a video file name
        String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        String videoFileName = "VID_" + timeStamp + "_";
        // Video files go under the Pictures directory too, as do voice files. As for images, a
        // null directory makes createTempFile use the default temp directory.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        YLog.d("File Path", storageDir + "");
        File video = null;

        try {
            video = File.createTempFile(
                    videoFileName,  /* prefix */
                    ".mp4",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return video;
    }

    private static File createVoiceFile(Context context, String format) {

        // Create an audio file name
        String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        // The suffix comes from the caller; createFile passes .m4a.
        String voiceFileName = "AUD_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        YLog.d("File Path", storageDir + "");
        File voice = null;

        try {
            voice = File.createTempFile(
                    voiceFileName,  /* prefix */
                    format,         /* suffix */
                    storageDir      /* directory */
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return voice;
    }

    public static String getRealImagePathFromUri(ContentResolver contentResolver, Uri contentUri) {
    Cursor cursor = null;
    String[] column = { MediaStore.Images.Media.DATA };
    try {
        // Requests only the DATA column, the file system path the media store records for the
        // item.
        cursor = contentResolver.query(contentUri, column, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Throws IllegalArgumentException when the provider has no such column, which the
            // catch turns into null.
            int column_index = cursor.getColumnIndexOrThrow(column[0]);
            return cursor.getString(column_index);
        }
    } catch(IllegalArgumentException ex) {
        ex.printStackTrace();
        return null;
    } finally {
        // Runs on every exit, including the early returns, so an opened cursor is always closed.
        if (cursor != null)
        cursor.close();
    }
    // No cursor or an empty result gives null; exceptions other than IllegalArgumentException
    // propagate to the caller.
    return null;
}

    public static File createDocument(Context context, String documentFileName, String format) {
        return createDocumentFile(context, documentFileName, format);
    }

    private static File createDocumentFile(Context context, String fileName, String format) {

        // Create a document file name
        String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        // The caller's name sits between the timestamp and the random digits, so "lease" with
        // ".pdf" gives DOC_<timestamp>_lease_<digits>.pdf. A null format makes createTempFile use
        // .tmp.
        String documentFileName = "DOC_" + timeStamp + "_" + fileName + "_";
        // A subdirectory named Files under the app's external files root.
        File storageDir = context.getExternalFilesDir("Files");
        File document = null;

        try {
            document = File.createTempFile(
                    documentFileName,  /* prefix */
                    format,         /* suffix */
                    storageDir      /* directory */
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }

}
