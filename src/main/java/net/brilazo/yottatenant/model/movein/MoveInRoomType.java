/*
 * One room type in a move-in, with its description, dba id, list of checklist attributes and a
 * boolean state.
 */
package net.brilazo.yottatenant.model.movein;

import java.util.List;

import net.brilazo.yottatenant.db.DbEntity;

public class MoveInRoomType implements DbEntity<Object> {
  public String roomType;
  public String description;
  public String dbaId;

  public String roomTypeId;
  public List<MoveInRoomTypeAttributes> attributes;
  public boolean state;
}
