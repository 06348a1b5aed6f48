package net.brilazo.yottatenant.lease;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.Supplier;

import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.api.APIService;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.model.renewal.CreateLeaseModel;
import net.brilazo.yottatenant.model.renewal.DayDetails;
import net.brilazo.yottatenant.model.renewal.LeaseTerm;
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

    /** Creates Jane's renewal through the API, ending on the first day of the second month offered; returns that day. */
    public static DayDetails renew() throws IOException {
        APIService api = APIUtils.getAPIService();
        String auth = auth(JANE, "Tenant#2024");
        MonthDetails month = api.getLeaseCalendar(auth, tenancy(JANE).leaseId, 0).execute().body().data.tabData.get(1);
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

    /** Creates Mark's YieldStar renewal through the API, on the first term offered. */
    public static void renewYieldStar() throws IOException {
        APIService api = APIUtils.getAPIService();
        String auth = auth(MARK, "Renter#2024");
        LeaseTerm term = api.getLeaseTermsforYieldStar(auth, tenancy(MARK).leaseId).execute().body().ysdata.leaseTerms.get(0);
        CreateLeaseModel m = new CreateLeaseModel();
        m.leaseId = Integer.parseInt(tenancy(MARK).leaseId);
        m.leaseStartDate = TestEnv.server().store().view(tenancy(MARK)).renewalStartDate;
        m.leaseEndDate = term.endDate;
        m.leaseTermId = term.leaseTermId;
        m.renewalRent = (float) term.finalRent;
        api.creatYieldStarLease(auth, "application/json", m).execute();
    }

    private static String auth(String email, String password) throws IOException {
        return "bearer " + APIUtils.getAPIService().generateToken(email, password, "password", tenancy(email).unitId,
                "application/x-www-form-urlencoded", "utf-8").execute().body().access_token;
    }

    /** Runs the action with the app's API at url, then points the app back at the stand-in. */
    public static <T> T api(String url, Supplier<T> action) {
        try {
            System.setProperty("yotta.api.url", url);
            return action.get();
        } finally {
            System.setProperty("yotta.api.url", TestEnv.server().baseUrl());
        }
    }

    /** A loopback address where nothing listens: each request fails to connect. */
    public static String nowhere() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://" + s.getInetAddress().getHostAddress() + ":" + s.getLocalPort() + "/";
        }
    }
}
