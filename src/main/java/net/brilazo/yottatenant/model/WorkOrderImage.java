/*
 * The before and after image lists for a work order. Both start as empty ArrayLists.
 */
package net.brilazo.yottatenant.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderImage {
    public List<Image> beforeImages = new ArrayList<>();
    public List<Image> afterImages = new ArrayList<>();
}
