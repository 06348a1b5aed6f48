/*
 * One checklist item in a room type. It holds comments and approval comments, voice and video
 * paths with their remote URLs, image attachments, and a transmitted flag for each media type.
 */
package net.brilazo.yottatenant.model.movein;

import java.util.List;

import net.brilazo.yottatenant.db.DbEntity;

public class MoveInRoomTypeAttributes implements DbEntity<Object> {
  public String attributeId;

  public String awsVoiceUrl;
  public String description;
  public String comments;
  public String moveInCheckListDetailId;

  public boolean isVoiceTransmitted;
  public boolean isImageTransmitted;
  public boolean isVideoTransmitted;
  /**
   * The state is an integer that starts at 0 for a new attribute.
   */
  public int state = 0;
  public String videoCommentPath;
  public String voiceCommetPath;

  public String awsVideoUrl;
  public String approvalComments;

  public List<ImageAttachments> imageAttachments;
}
