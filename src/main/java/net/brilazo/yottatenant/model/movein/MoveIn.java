/*
 * A persisted move-in inspection for one tenant unit, covering tenant and unit details, agreement
 * and signatures, and flags tracking what has been transmitted. Its room types each hold their own
 * attribute checklist.
 */
package net.brilazo.yottatenant.model.movein;

import java.util.List;

import net.brilazo.yottatenant.db.DbEntity;

public class MoveIn implements DbEntity<Object> {
  public String moveInId;
  public String dbaId;
  public String dbaName;
  public String tenantName;
  public String unitNumber;
  public String unitType;
  public String tenantUnitId;
  public boolean isAgreed;
  public String residentSignature;
  public String tenantSignature;

  public String lastUpdatedBy;
  /**
   * New records start editable.
   */
  public boolean isDataEditable = true;
  public boolean isReadyToTransmit;
  public boolean isTransmitted;
  public long transmittedDate;
  public boolean isPicturesTransmited;
  public boolean isVoiceTransmited;
  public boolean isDataTransmited;
  public List<MoveInRoomType> roomTypes;

  /**
   * Keeps a reference to the given list rather than a copy, and replaces any earlier room types.
   */
  public void setMoveInAttributes(List<MoveInRoomType> roomTypes) {
    this.roomTypes = roomTypes;
  }
}
