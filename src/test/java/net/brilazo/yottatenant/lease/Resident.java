package net.brilazo.yottatenant.lease;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.api.APIService;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.model.renewal.CreateLeaseModel;
import net.brilazo.yottatenant.model.renewal.DayDetails;
import net.brilazo.yottatenant.model.renewal.MonthDetails;
import net.brilazo.yottatenant.stub.TenantStore;

/** Jane (calendar renewal) and Mark's first unit (YieldStar): sign-in, drawer, lease state. */
public final class Resident {

    public static final String JANE = "jane.doe@example.com", MARK = "mark.smith@example.com";

    private Resident() {
    }

    /** Signs in through the login screen (Mark picks his first unit) and waits for the dashboard's profile. */
    public static ResidentHomeActivity home(String email) {
        if (email.equals(JANE)) return TestEnv.home(JANE, "Tenant#2024");
        Activity login = TestEnv.signIn(email, "Renter#2024");
        shadowOf(TestEnv.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null ? null : (ListView) d.findViewById(R.id.user_multi_unit_list);
        })).performItemClick(0);
        ResidentHomeActivity home = (ResidentHomeActivity) TestEnv.next(login);
        TestEnv.waitFor(() -> ((YottaApplication) home.getApplication()).getProfile());
        return home;
    }

    /** Taps the drawer entry and returns its fragment once shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(ResidentHomeActivity home, NavigationDrawerOptions option) {
        TestEnv.drawer(home, option);
        return TestEnv.waitFor(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.home_container);
            return option.getFragmentClass().isInstance(f) && f.getView() != null ? (T) f : null;
        });
    }

    public static TenantStore.Tenancy tenancy(String email) {
        return TestEnv.server().store().user(email).units.get(0);
    }

    /** Puts the lease back as seeded (no renewal, no month-to-month), so tests do not depend on order. */
    public static void reset(String email) {
        TenantStore.Tenancy seed = TenantStore.load("/tenant-seed.json").user(email).units.get(0);
        synchronized (TestEnv.server().store()) {
            tenancy(email).profile = seed.profile;
            tenancy(email).signers = seed.signers;
        }
    }

    /** Creates Jane's renewal through the API, ending on the first day offered; returns that day. */
    public static DayDetails renew() throws IOException {
        APIService api = APIUtils.getAPIService();
        String auth = "bearer " + api.generateToken(JANE, "Tenant#2024", "password", 0,
                "application/x-www-form-urlencoded", "utf-8").execute().body().access_token;
        MonthDetails month = api.getLeaseCalendar(auth, tenancy(JANE).leaseId, 0).execute().body().data.tabData.get(0);
        DayDetails day = month.monthData.stream().filter(d -> d.isSelectable).findFirst().get();
        CreateLeaseModel m = new CreateLeaseModel();
        m.leaseId = Integer.parseInt(tenancy(JANE).leaseId);
        m.leaseStartDate = TestEnv.server().store().view(tenancy(JANE)).renewalStartDate;
        m.leaseEndDate = day.calendarDate;
        m.leaseTermId = day.leaseTermId;
        m.renewalRent = day.totalRenewalRent;
        api.createLease(auth, m).execute();
        return day;
    }
}
