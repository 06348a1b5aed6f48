/*
 * Callback fired with the MoveIn item the user selected.
 */
package net.brilazo.yottatenant.interfaces;

import net.brilazo.yottatenant.model.movein.MoveIn;

public interface MoveInClickListener {
    void onMoveInSelected(MoveIn moveIn);

}
