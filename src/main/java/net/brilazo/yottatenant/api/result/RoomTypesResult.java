/*
 * Carries a list of MoveInRoomType objects, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.movein.MoveInRoomType;

public class RoomTypesResult extends BaseResult {
    public List<MoveInRoomType> data;
}
