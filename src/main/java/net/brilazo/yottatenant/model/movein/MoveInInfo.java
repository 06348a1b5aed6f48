/*
 * Wraps a single MoveIn in a field named moveInInfo.
 */
package net.brilazo.yottatenant.model.movein;

public class MoveInInfo {
  public MoveIn moveInInfo;
}
