/*
 * Builds an in-memory tenant data store from a class-path JSON seed, first rewriting every string
 * that starts with "@" into a .NET tick count through spec, then deserializing the result with
 * Gson. After loading, each tenancy is linked to its user and property. Charge ledger entries are
 * then posted for the first of each month from chargedFrom through today, rent payments are
 * credited, and a generated one-page PDF is stored in the s3 map for each document. All dates are
 * kept as ticks in UTC and converted through Calendar by the static helpers. The view method
 * derives the profile from a Gson copy of the stored one, filling in user, unit, property, balance
 * and money-transfer data. It then, for each long field of Profile, sets the field of the same
 * name plus "Date" to a formatted timestamp, or to null when the value is zero or less.
 */
package net.brilazo.yottatenant.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.model.ApplicationEssentials;
import net.brilazo.yottatenant.model.BankAccount;
import net.brilazo.yottatenant.model.CreditCard;
import net.brilazo.yottatenant.model.DeviceTokenModel;
import net.brilazo.yottatenant.model.DocumentTypes;
import net.brilazo.yottatenant.model.LateFeeData;
import net.brilazo.yottatenant.model.MTMData;
import net.brilazo.yottatenant.model.MoneyGramData;
import net.brilazo.yottatenant.model.PaymentSettings;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.RentAccountLedgerSummary;
import net.brilazo.yottatenant.model.TennantForwardAddress;
import net.brilazo.yottatenant.model.UserPayments;
import net.brilazo.yottatenant.model.WesternUnionData;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.model.feedback.Feedback;
import net.brilazo.yottatenant.model.feedback.FeedbackEssentials;
import net.brilazo.yottatenant.model.feedback.FeedbackTemplate;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.renewal.LeaseSigner;

/**
 * Stand-in for the tenant web API's database: the in-memory store behind TenantApiServer, seeded
 * from /tenant-seed.json. Dates are .NET ticks (100 ns since 0001-01-01), midnight UTC for days.
 */
public class TenantStore {
    static final Gson GSON = new Gson();
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    static final long EPOCH_TICKS = 621355968000000000L;

    public ApplicationEssentials applicationEssentials;
    public String yottaRealAWSAccessKey, yottaRealAWSSecretKey, yottaRealAWSBucketName;
    public MasterTable master;
    public List<Property> properties;
    public List<FeedbackTemplate> feedbackTemplates;
    public List<User> users;
    /** Sessions by access and refresh token; e-mails "sent" (to, subject, body); S3 objects by "bucket/key", their types, the public-read ones. */
    public final transient Map<String, Session> sessions = new HashMap<>(), refreshes = new HashMap<>();
    public final transient List<String[]> outbox = new ArrayList<>();
    public final transient Map<String, byte[]> s3 = new ConcurrentHashMap<>();
    public final transient Map<String, String> s3Types = new ConcurrentHashMap<>();
    public final transient Set<String> s3Public = ConcurrentHashMap.newKeySet();
    private transient int ids = 90000;

    public static class Property {
        public String dbaId, dbaName, dbaEmail, managementCompanyName, addressLine1, city, zip, maxFileSize;
        public int managementCompanyId, stateId, lateFeeDay;
        public double latitude, longitude, initialLateFee, dailyLateFee, renewalIncreasePercent, mtmPremium;
        public List<PaymentSettings> settings;
        public UserPayments payments;
        public LateFeeData lateFeeData;
        public List<Term> terms;
        public MoneyGramData moneyGram;
        public WesternUnionData westernUnion;
        public List<DocumentTypes> documentTypes;
        public ArrayList<String> allowedFileFormats;
        public List<MoveInRoomType> roomTypes;
    }

    public static class Term {
        public int leaseTermId, months;
        public double premium;
    }

    public static class User {
        public String userId, email, password, firstName, lastName, phone;
        public long lastLogin;
        public List<Tenancy> units;
        /** The portal no longer lets this user use the app: the profile says IsAuthenticatedUser false. */
        public boolean appAccessRevoked;
    }

    /** One user's lease on one unit: what the app calls a tenant unit. */
    public static class Tenancy {
        public int unitId, tenantUnitId, applicantId;
        public String dbaId, leaseId, unitNumber, unitDescription;
        /** The profile as it was before a renewal was created (JSON), restored on cancel. */
        public String prior;
        /** The lease source the renewal was last created or updated from (7: the resident app). */
        public int leaseSourceId;
        /** Charges are posted on the 1st of every month from this month (ticks) to the current one. */
        public long chargedFrom;
        public Profile profile;
        public List<Charge> charges = new ArrayList<>();
        public List<Entry> ledger = new ArrayList<>();
        public List<Payment> payments = new ArrayList<>();
        public List<Deposit> deposits = new ArrayList<>();
        public List<DepositEntry> depositLedger = new ArrayList<>();
        public List<CreditCard> cards = new ArrayList<>();
        public List<BankAccount> accounts = new ArrayList<>();
        public List<WorkOrder> workOrders = new ArrayList<>();
        public List<FeedbackEssentials> feedback = new ArrayList<>();
        public List<Feedback> submittedFeedback = new ArrayList<>();
        public List<Doc> documents = new ArrayList<>();
        public List<LeaseSigner> signers = new ArrayList<>();
        public TennantForwardAddress forwardAddress;
        public MoveIn moveIn;
        public List<DeviceTokenModel> devices = new ArrayList<>();
        public transient User user;
        public transient Property dba;
    }

    /** A recurring monthly charge (billing setup). */
    public static class Charge {
        public String description, code;
        public int displayOrder, transactionCodeId, transactionTypeId;
        public double amount, tax;
    }

    /** A rent ledger line. */
    public static class Entry {
        public String id, description, doc;
        public long date;
        public double charge, tax, credit;
    }

    /**
     * A payment made by card or e-check, for rent or deposits. Card payments keep the name sent on
     * the card ("First Last"); card deposits keep the DueAmount sent.
     */
    public static class Payment {
        public int id;
        public long date;
        public String method, purpose, last4, account, routing, bankName, nameOnCard, status = "Approved";
        public int accountTypeId;
        public double amount, fee, due;
    }

    public static class Deposit {
        public String depositId, depositTermId, transactionCode, depositTransactionCodeId, depositDescription;
        public double depositAmount;
        public long dueDate;
    }

    public static class DepositEntry {
        public String depositTermId, transactionCode, batchNumber, description, documentNumber;
        public long date;
        public double depositIn, depositOut;
    }

    /** A tenant document; its bytes live in S3 under the documents bucket at key. */
    public static class Doc {
        public String title, type, uploadedBy, key, text;
        public long date;
    }

    public static class Session {
        public String token, refresh;
        public long expires;
        public User user;
        public Tenancy tenancy;
    }

    /** Reads the seed from the class path; "@spec" strings become ticks (see spec). */
    public static TenantStore load(String resource) {
        TenantStore s;
        try (InputStreamReader in = new InputStreamReader(TenantStore.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            s = GSON.fromJson(resolve(new JsonParser().parse(in)), TenantStore.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (User u : s.users) {
            for (Tenancy t : u.units) {
                t.user = u;
                t.dba = s.property(t.dbaId);
                for (long m = month(t.chargedFrom, 0); t.chargedFrom > 0 && m <= today(); m = month(m, 1)) {
                    for (Charge c : t.charges) {
                        Entry e = new Entry();
                        e.id = "C" + period(m) + c.code;
                        e.date = m;
                        e.description = c.description;
                        e.doc = "CHG-" + period(m) + "-" + c.code;
                        e.charge = c.amount;
                        e.tax = c.tax;
                        t.ledger.add(e);
                    }
                }
                for (Payment p : t.payments) {
                    if ("Rent".equals(p.purpose)) s.credit(t, p);
                }
                for (Doc d : t.documents) {
                    s.s3.put(s.yottaRealAWSBucketName + "/" + d.key, Pdf.of(d.title, d.text));
                    s.s3Types.put(s.yottaRealAWSBucketName + "/" + d.key, "application/pdf");
                }
            }
        }
        return s;
    }

    private static JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) o.add(f.getKey(), resolve(f.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(resolve(x));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("@")) {
            return new JsonPrimitive(spec(e.getAsString().substring(1)));
        }
        return e;
    }

    /** "yyyy-MM-dd", "+45d" (days from today) or "-2m1" (day 1 of the month two back; day 0 is the day before). */
    static long spec(String s) {
        Matcher m = Pattern.compile("([+-]?\\d+)([dm])(-?\\d*)").matcher(s);
        if (!m.matches()) return ticks(parse(s, "yyyy-MM-dd"));
        Calendar c = cal(today());
        if (m.group(2).equals("d")) {
            c.add(Calendar.DATE, Integer.parseInt(m.group(1)));
        } else {
            c.set(Calendar.DATE, 1);
            c.add(Calendar.MONTH, Integer.parseInt(m.group(1)));
            c.set(Calendar.DATE, Integer.parseInt(m.group(3)));
        }
        return ticks(c);
    }

    static long ticks(long ms) {
        return ms * 10000 + EPOCH_TICKS;
    }

    static long ticks(Calendar c) {
        return ticks(c.getTimeInMillis());
    }

    static long ms(long ticks) {
        return (ticks - EPOCH_TICKS) / 10000;
    }

    static Calendar cal(long ticks) {
        Calendar c = Calendar.getInstance(UTC, Locale.ENGLISH);
        c.setTimeInMillis(ms(ticks));
        return c;
    }

    static long now() {
        return ticks(System.currentTimeMillis());
    }

    static long today() {
        Calendar c = cal(now());
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return ticks(c);
    }

    static long add(long ticks, int field, int n) {
        Calendar c = cal(ticks);
        c.add(field, n);
        return ticks(c);
    }

    /** First day of the month holding ticks, moved by n months. */
    static long month(long ticks, int n) {
        Calendar c = cal(ticks);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, n);
        return ticks(c);
    }

    /** yyyyMM of the month holding ticks: the id of ledger periods and statements. */
    static int period(long ticks) {
        Calendar c = cal(ticks);
        return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
    }

    static String fmt(long ticks, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(UTC);
        return f.format(new java.util.Date(ms(ticks)));
    }

    static long parse(String s, String pattern) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
            f.setTimeZone(UTC);
            return f.parse(s).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException(s);
        }
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static <T> T copy(Object o, Class<T> c) {
        return GSON.fromJson(GSON.toJson(o), c);
    }

    synchronized int nextId() {
        return ++ids;
    }

    public Property property(String dbaId) {
        for (Property p : properties) if (p.dbaId.equals(dbaId)) return p;
        return null;
    }

    public User user(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public FeedbackTemplate template(String id) {
        for (FeedbackTemplate f : feedbackTemplates) if (f.managementFeedbackModelId.equals(id)) return f;
        return null;
    }

    /** Adds a rent payment's credit to the ledger. */
    void credit(Tenancy t, Payment p) {
        Entry e = new Entry();
        e.id = "T" + p.id;
        e.date = p.date;
        e.description = p.method + " Payment";
        e.doc = (p.method.startsWith("E") ? "EC" : "CC") + p.id;
        e.credit = p.amount;
        t.ledger.add(e);
    }

    public double balance(Tenancy t) {
        double b = 0;
        for (Entry e : t.ledger) b += e.charge + e.tax - e.credit;
        return round(b);
    }

    public double rent(Tenancy t) {
        return t.charges.get(0).amount;
    }

    public double paid(Tenancy t, String depositTermId) {
        double p = 0;
        for (DepositEntry e : t.depositLedger) if (e.depositTermId.equals(depositTermId)) p += e.depositIn - e.depositOut;
        return round(p);
    }

    public String setting(Property d, int id) {
        for (PaymentSettings s : d.settings) if (s.settingId == id) return s.settingValue;
        return null;
    }

    /** The profile as GetUserProfile returns it: the stored one plus what follows from the rest of the store. */
    public Profile view(Tenancy t) {
        Profile p = copy(t.profile, Profile.class);
        User u = t.user;
        Property d = t.dba;
        p.userId = u.userId;
        p.email = u.email;
        p.firstName = u.firstName;
        p.lastName = u.lastName;
        p.name = u.firstName + " " + u.lastName;
        p.mobile = u.phone;
        p.daytimePhone = u.phone;
        p.tenantUnitId = t.tenantUnitId;
        p.unitId = String.valueOf(t.unitId);
        p.unitNumber = t.unitNumber;
        p.applicantId = t.applicantId;
        p.leaseId = t.leaseId;
        p.currentLeaseId = t.leaseId;
        p.dBAId = d.dbaId;
        p.dBAName = d.dbaName;
        p.managementCompanyId = d.managementCompanyId;
        p.managementCompanyName = d.managementCompanyName;
        p.unitDetails = d.dbaName + " - Unit " + t.unitNumber + " (" + t.unitDescription + ")";
        p.addressLine1 = d.addressLine1;
        p.addressLine2 = "Unit " + t.unitNumber;
        p.city = d.city;
        p.zip = d.zip;
        p.stateId = d.stateId;
        p.latitude = d.latitude;
        p.longitude = d.longitude;
        p.IsAuthenticatedUser = !u.appAccessRevoked;
        p.isHavingMultipleUnits = u.units.size() > 1;
        p.applicationEssentials = applicationEssentials;
        p.yottaRealAWSAccessKey = yottaRealAWSAccessKey;
        p.yottaRealAWSSecretKey = yottaRealAWSSecretKey;
        p.yottaRealAWSBucketName = yottaRealAWSBucketName;
        p.lateFeeData = d.lateFeeData;
        if (p.renewalLeaseId == null) {
            p.renewalStartDate = "3".equals(p.leaseStatusId) ? month(today(), 1) : add(p.leaseEndDate, Calendar.DATE, 1);
        }
        if (p.showMTM && p.mTMData == null) {
            p.mTMData = new MTMData();
            p.mTMData.currentRent = String.format(Locale.ENGLISH, "%.2f", rent(t));
            p.mTMData.mtmNewRent = String.format(Locale.ENGLISH, "%.2f", round(rent(t) + d.mtmPremium));
            p.mTMData.mTMStartDate = fmt(add(p.leaseEndDate, Calendar.DATE, 1), "MM/dd/yyyy");
            p.mTMData.unitDetails = p.unitDetails;
        }
        double balance = balance(t);
        if (p.rentAccountLedgerSummary == null) p.rentAccountLedgerSummary = new RentAccountLedgerSummary();
        p.rentAccountLedgerSummary.totalDue = balance;
        p.rentAccountLedgerSummary.balanceDue = balance;
        p.rentAccountLedgerSummary.dailyLate = d.dailyLateFee;
        p.moneyGramData = copy(d.moneyGram, MoneyGramData.class);
        p.moneyGramData.firstName = u.firstName;
        p.moneyGramData.lastName = u.lastName;
        p.moneyGramData.accountNumber = String.valueOf(t.tenantUnitId);
        p.moneyGramData.amountToPay = String.format(Locale.ENGLISH, "%.2f", balance);
        p.westernUnionData = copy(d.westernUnion, WesternUnionData.class);
        p.westernUnionData.firstName = u.firstName;
        p.westernUnionData.lastName = u.lastName;
        p.westernUnionData.accountNumber = String.valueOf(t.tenantUnitId);
        p.westernUnionData.amountToPay = (float) balance;
        try {
            for (Field f : Profile.class.getFields()) {
                if (f.getType() == long.class) {
                    Field s = Profile.class.getField(f.getName() + "Date");
                    long v = f.getLong(p);
                    s.set(p, v > 0 ? fmt(v, "yyyy-MM-dd'T'HH:mm:ss") : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /** Minimal one-page PDF with lines of text (Helvetica), written by hand. */
    static class Pdf {
        static byte[] of(String title, String text) {
            List<String> lines = new ArrayList<>();
            lines.add(title);
            lines.add("");
            for (String l : text.split("\n")) lines.add(l);
            return of(lines);
        }

        static byte[] of(List<String> lines) {
            StringBuilder s = new StringBuilder("BT /F1 11 Tf 50 760 Td 15 TL\n");
            for (String l : lines) {
                s.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            }
            s.append("ET");
            String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                    "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                    "<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream"};
            StringBuilder out = new StringBuilder("%PDF-1.4\n");
            int[] offsets = new int[obj.length];
            for (int i = 0; i < obj.length; i++) {
                offsets[i] = out.length();
                out.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
            }
            int xref = out.length();
            out.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
            for (int o : offsets) out.append(String.format(Locale.ENGLISH, "%010d 00000 n \n", o));
            out.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            return out.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
    }
}
