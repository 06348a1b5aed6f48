/*
 * Keeps the user's MoveIn in the local database and, on removal, deletes the media files its room
 * attributes point to before deleting the record. getUserMoveIn treats the first stored MoveIn as
 * the user's, and clearLocalMoveIn chains that lookup with deleteMoveIn.
 */
package net.brilazo.yottatenant.controller;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brilazo.yottatenant.db.DbController;
import net.brilazo.yottatenant.model.movein.ImageAttachments;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;

public class MoveInController extends DbController{

    private static final String TAG = MoveInController.class.getSimpleName();

    public MoveInController(Context ctx){
        super(ctx);
    }

    public synchronized void saveMoveIn(MoveIn moveIn) {
        dbService.save(moveIn);
    }

    /**
     * Skips null or empty paths and missing files; the result of delete is ignored, so a file that
     * cannot be removed stays without any error.
     */
    private void deletefile(String path) {
        if (path != null && path.length() > 0) {
            File file = new File(path);

            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Delete all the files of the saved move-in
     *
     * @param moveIn the MoveIn having saved data
     */
    private void deleteMoveInFiles(MoveIn moveIn) {

        // Removing image
        for (MoveInRoomType moveInRoomType : moveIn.roomTypes) {
            // roomTypes itself must be non-null, while attributes, attachment lists and each path
            // are null-checked before use.
            if (moveInRoomType.attributes != null) {
                for (MoveInRoomTypeAttributes attrs : moveInRoomType.attributes) {
                    if (attrs.imageAttachments != null) {
                        for (ImageAttachments image : attrs.imageAttachments) {
                            if (image.attributeImagePath != null) {
                                Log.d(TAG, "deleteMoveInFiles Image " + image.attributeImagePath);
                                deletefile(image.attributeImagePath);
                            }
                        }
                    }

                    // Each attribute may carry one voice file and one video file besides its
                    // images.
                    if (attrs.voiceCommetPath != null) {
                        Log.d(TAG, "deleteMoveInFiles Voice " + attrs.voiceCommetPath);
                        deletefile(attrs.voiceCommetPath);
                    }

                    if (attrs.videoCommentPath != null) {
                        Log.d(TAG, "deleteMoveInFiles Video " + attrs.videoCommentPath);
                        deletefile(attrs.videoCommentPath);
                    }

                }
            }
        }
    }

    /**
     * Null is ignored; the files are removed first, then the record is deleted whether or not
     * every file went away.
     */
    public void deleteMoveIn(MoveIn moveIn) {
        if (moveIn != null) {
            deleteMoveInFiles(moveIn);

            dbService.deleteObject(moveIn);
        }
    }

    public void clearLocalMoveIn() {
        MoveIn movein = getUserMoveIn();
        if(movein != null)
        {
            deleteMoveIn(movein);
        }
    }

    /**
     * Looks up one MoveInRoomType by dbaId and roomTypeId and copies its attributes into a new
     * list, which is empty when no match is found; a matched type must have non-null attributes.
     */
    private List<MoveInRoomTypeAttributes> getRoomTypeAttributes(String dbaId,
                                                                 String roomTypeId) {
        List<MoveInRoomTypeAttributes> roomTypeAttributesLists = new ArrayList<>();

        Map<String, String> params = new HashMap<>();
        params.put("dbaId", dbaId);
        params.put("roomTypeId", roomTypeId);

        MoveInRoomType type = dbService.getResultByIds(MoveInRoomType.class, params);
        if (type != null) {
            for (MoveInRoomTypeAttributes eachAttribute : type.attributes) {
                roomTypeAttributesLists.add(eachAttribute);
            }
        }
        return roomTypeAttributesLists;
    }

    /**
     * Returns the first stored MoveIn, or null when the list is null or empty.
     */
    public MoveIn getUserMoveIn(){
        List<MoveIn> moveInList = dbService.getResults(MoveIn.class);
        MoveIn moveIn = null;
        if(moveInList!=null && moveInList.size()>0){
            moveIn = moveInList.get(0);
        }
        return moveIn;
    }
}
