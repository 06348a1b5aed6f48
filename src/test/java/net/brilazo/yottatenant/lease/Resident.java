package net.brilazo.yottatenant.lease;

import java.io.IOException;

import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.api.APIService;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.model.renewal.CreateLeaseModel;
import net.brilazo.yottatenant.model.renewal.DayDetails;
import net.brilazo.yottatenant.model.renewal.MonthDetails;
import net.brilazo.yottatenant.stub.TenantStore;

/** Jane (calendar renewal) and Mark's first unit (YieldStar): sign-in and lease state. */
public final class Resident {

    public static final String JANE = "jane.doe@example.com", MARK = "mark.smith@example.com";

    private Resident() {
    }

    /** Signs in with TestEnv.home (Mark picks his first unit). */
    public static ResidentHomeActivity home(String email) {
        return email.equals(JANE) ? TestEnv.home(JANE, "Tenant#2024", -1) : TestEnv.home(email, "Renter#2024", 0);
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
