/*
 * Keeps the Checkable flag and shows it as a foreground cover. setChecked and toggle both set the
 * flag and the drawable together, so the two always match.
 */
package net.brilazo.yottatenant.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * Grid cell wrapper for multi-select: a checked cell is covered with a translucent highlight.
 */
public class CheckableLayout extends FrameLayout implements Checkable {

    private boolean checked;

    public CheckableLayout(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // A null foreground removes the cover when the cell is unchecked.
        setForeground(checked ? new ColorDrawable(0x8033B5E5) : null);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
