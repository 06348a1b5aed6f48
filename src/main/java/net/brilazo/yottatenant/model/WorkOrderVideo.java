/*
 * The before and after video lists for a work order. Both start as empty ArrayLists.
 */
package net.brilazo.yottatenant.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderVideo {
    public List<Video> beforeVideos = new ArrayList<>();
    public List<Video> afterVideos = new ArrayList<>();
}
