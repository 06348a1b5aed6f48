/*
 * Carries a list of WorkOrder objects, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.WorkOrder;

public class WorkOrderResult extends BaseResult {

    public List<WorkOrder> data;
}
