/*
 * Drives the resident's forwarding-address screen under Robolectric against the stub server. It
 * checks that a saved address reaches the tenancy record and loads back into the form. It also
 * checks that field errors, a state list that has not arrived, and a lost network all leave the
 * stored address as it was. The form helper opens the drawer option and waits until loading is
 * done. Only after that do fill and text read or write fields. Calling form again after a save
 * reloads the screen, so the read-back path gets tested as well.
 */
package net.brilazo.yottatenant.documents;

import static net.brilazo.yottatenant.lease.Resident.JANE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.adapters.StateListAdapter;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.lease.Resident;
import net.brilazo.yottatenant.model.TennantForwardAddress;

@RunWith(RobolectricTestRunner.class)
public class ForwardAddressTest {

    /** The form once the states and the saved address have loaded. */
    static View form(ResidentHomeActivity home) {
        View form = TestEnv.open(home, NavigationDrawerOptions.FORWARDADDRESS).getView();
        // Waiting for the spinner's adapter means the state list has arrived; without it,
        // getPositionForId and setSelection would have no adapter to work on.
        TestEnv.waitFor(((Spinner) form.findViewById(R.id.user_state))::getAdapter);
        // A null latest dialog also counts as done, since no progress dialog may have been shown;
        // otherwise assertions could read the fields before the saved address has been put into
        // them.
        TestEnv.waitFor(() -> {
            Dialog progress = ShadowDialog.getLatestDialog();
            return progress == null || !progress.isShowing();
        });
        return form;
    }

    /**
     * Only the four text fields are set here; the state is chosen separately through the spinner.
     */
    static void fill(View form, String street, String suite, String city, String zip) {
        ((EditText) form.findViewById(R.id.address1)).setText(street);
        ((EditText) form.findViewById(R.id.suite)).setText(suite);
        ((EditText) form.findViewById(R.id.city)).setText(city);
        ((EditText) form.findViewById(R.id.zip_code)).setText(zip);
    }

    static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    @Test
    public void saveAForwardingAddressAndReadItBack() {
        ResidentHomeActivity home = Resident.home(JANE);
        View form = form(home);
        // Adding nanoTime modulo 1000 (a number from 0 to 999) makes this run's street likely to
        // differ from one left by an earlier save, so the read-back shows a fresh write.
        String street = "500 Oak Street " + System.nanoTime() % 1000;
        fill(form, street, "", "Brooklyn", "11201");
        Spinner states = form.findViewById(R.id.user_state);
        // getPositionForId turns state id 33 into its adapter position; the read-back below
        // expects that id to show as "New York".
        states.setSelection(((StateListAdapter) states.getAdapter()).getPositionForId(33));
        form.findViewById(R.id.save_address).performClick();
        // The save runs asynchronously, and the address_updated toast is the signal that the
        // server accepted it, so the store is read only after it.
        TestEnv.waitFor(() -> home.getString(R.string.address_updated).equals(ShadowToast.getTextOfLatestToast()));

        TennantForwardAddress saved = Resident.tenancy(JANE).forwardAddress;
        assertEquals(street, saved.addressLine1);
        // An empty suite is stored as an empty string, which also shows the suite field is not
        // required.
        assertEquals("", saved.addressLine2);
        assertEquals(33, saved.stateId);
        assertEquals("11201", saved.zip);
        // Opening the form again reloads it from the server, so these checks cover loading, not
        // just fields still holding the typed text.
        View again = form(home);
        assertEquals(street, text(again, R.id.address1));
        assertEquals("Brooklyn", text(again, R.id.city));
        assertEquals("New York", ((Spinner) again.findViewById(R.id.user_state)).getSelectedItem());
    }

    @Test
    public void fieldChecksAndNoNetworkKeepTheSavedAddress() {
        ResidentHomeActivity home = Resident.home(JANE);
        View form;
        // While this block holds the store's lock the state list cannot arrive, so a save tapped
        // now is refused at once with unknown_app_state.
        synchronized (TestEnv.server().store()) { // the state list has not come yet
            form = TestEnv.open(home, NavigationDrawerOptions.FORWARDADDRESS).getView();
            fill(form, "1 Main St", "Apt 4", "Austin", "78701");
            form.findViewById(R.id.save_address).performClick();
            assertEquals(home.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());
        }
        // After the lock is released, this waits for the adapter and for the loading dialog to
        // close; unlike form(), it expects such a dialog to exist.
        TestEnv.waitFor(() -> ((Spinner) form.findViewById(R.id.user_state)).getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        TennantForwardAddress before = Resident.tenancy(JANE).forwardAddress;
        // Each row is street, suite, city, zip and pairs by index with errors; e.g. the four-digit
        // "7870" expects zip_length_error, and so does the five-digit "00000".
        String[][] cases = {{"", "Apt 4", "Austin", "78701"},
                {"1 Main St", "Apt 4", "", "78701"}, {"1 Main St", "Apt 4", "Austin", ""},
                {"1 Main St", "Apt 4", "Austin", "7870"}, {"1 Main St", "Apt 4", "Austin", "00000"}};
        int[] errors = {R.string.address_field_error, R.string.city_error,
                R.string.zip_error, R.string.zip_length_error, R.string.zip_length_error};
        for (int i = 0; i < cases.length; i++) {
            fill(form, cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
            form.findViewById(R.id.save_address).performClick();
            assertEquals(home.getString(errors[i]), ShadowToast.getTextOfLatestToast());
        }

        fill(form, "1 Main St", "Apt 4", "Austin", "78701");
        // With no active network the connectivity check fails before any request, so the toast is
        // already shown when it is asserted.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        form.findViewById(R.id.save_address).performClick();
        assertEquals(home.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
        // before was read after loading and before any save attempt, so equality shows neither the
        // rejected saves nor the offline one changed the stored address.
        assertEquals(before, Resident.tenancy(JANE).forwardAddress);
    }
}
