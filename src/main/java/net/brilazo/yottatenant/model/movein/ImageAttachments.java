/*
 * A stored image for a move-in attribute: its remote URL, its local path and whether it has been
 * uploaded.
 */
package net.brilazo.yottatenant.model.movein;

import net.brilazo.yottatenant.db.DbEntity;

public class ImageAttachments implements DbEntity<Object> {
  public String awsImageUrl;
  public String attributeImagePath;
  public boolean isUploaded;
}
