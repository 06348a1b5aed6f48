/*
 * Checks that the help buttons on the card and e-check payment screens open a dialog showing the
 * matching drawable. help() picks a method and an amount of 12 on the payments page, launches the
 * screen that starts, clicks the given help button and returns the resource id the dialog's image
 * was created from, which each assertion compares with the expected drawable.
 */
package net.brilazo.yottatenant.payments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpImageTest {

    private static int help(ResidentHomeActivity home, int method, int button) {
        Tenant.payments(home, method, "12");
        Activity screen = Tenant.start(shadowOf(home).getNextStartedActivity());
        screen.findViewById(button).performClick();
        ImageView image = Tenant.dialog(R.id.transaction_help).findViewById(R.id.transaction_help);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theCardAndEcheckScreensShowTheirHelpImages() {
        ResidentHomeActivity home = Tenant.jane();
        assertEquals(R.drawable.creditcards, help(home, R.id.creditCard, R.id.help_cvv));
        assertEquals(R.drawable.check, help(home, R.id.eCheck, R.id.help_abn));
    }
}
