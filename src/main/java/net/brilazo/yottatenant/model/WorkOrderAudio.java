/*
 * The before and after audio lists for a work order. Both start as empty ArrayLists.
 */
package net.brilazo.yottatenant.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderAudio {
    public List<Audio> beforeAudios = new ArrayList<>();
    public List<Audio> afterAudios = new ArrayList<>();
}
