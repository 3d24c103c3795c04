// Stand-in for the app's server (NOT the real server): its in-memory state, seeded from data.json.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Everything the stand-in knows. Only touched while holding StandInServer's lock. */
final class State {
    static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    static final class District {
        String code, name, city, state, zip, feeLabel;
        boolean birthDateLink;
        final List<Integer> allowedTypes = new ArrayList<>();
        final Map<Integer, Double> fees = new HashMap<>();
    }

    static final class Student {
        int id, accountId; // accountId 0 = not linked
        String district, first, last, number, birthDate, lockCode, barcode, school, grade;
        double balance;

        String name() {
            return first + " " + last;
        }
    }

    static final class Choice {
        String code, text;
        double amount;
    }

    static final class Option {
        String code, name;
        int type; // 1 switch, 2 amount or text, 3 choice, other: information only
        boolean required, useAmounts;
        double amount;
        final List<Choice> choices = new ArrayList<>();
    }

    static final class Item {
        String code, district, name, description;
        double min, max;
        int maxQty;
        boolean shippable;
        final List<Option> options = new ArrayList<>();

        boolean isMealCredit() {
            return code.startsWith("1-");
        }
    }

    static final class Address {
        int id;
        String description, address, city, state, zip;
        boolean primary, primaryShipping;
    }

    static final class Card {
        int id, typeId, addressId;
        String name, nameOnCard, number, routing, expiration, cvv;
        boolean primary;
    }

    static final class LineOption {
        String code, choiceCode, value;
    }

    static final class CartLine {
        int id, patronId, qty = 1;
        String itemCode, district;
        double price; // unit price without option surcharges
        final List<LineOption> options = new ArrayList<>();
    }

    static final class Recurring {
        int id, cardId, frequency;
        LocalDate start, end;
        boolean active;
        final Map<Integer, double[]> patrons = new LinkedHashMap<>(); // PatronID -> {credit, low balance}
    }

    static final class Payment {
        String code, cardText, auth, avs, ref;
        LocalDateTime when;
        double amount, fee;
        boolean approved, posted;
        JSONArray groups;
    }

    static final class Account {
        int id;
        String email, password, first, last, phone, timeZone, district, secQ, secA, resetCode;
        long resetExpires;
        boolean closed;
        final List<String> unread = new ArrayList<>();
        final List<Address> addresses = new ArrayList<>();
        final List<Card> cards = new ArrayList<>();
        final List<CartLine> cart = new ArrayList<>();
        final List<Recurring> recurring = new ArrayList<>();
        final List<Payment> payments = new ArrayList<>();
        JSONObject lastCheckout;
    }

    String termsVersion;
    JSONArray messages;
    JSONObject signUp, recurringNotes;
    final Map<String, District> districts = new LinkedHashMap<>();
    final Map<Integer, Student> students = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> authKeys = new HashMap<>();
    private int lastId = 1000;
    private long lastCredit = 100000;

    int newId() {
        return ++lastId;
    }

    String newCreditCode() {
        return String.valueOf(++lastCredit);
    }

    private int seen(int id) {
        lastId = Math.max(lastId, id);
        return id;
    }

    // ---------------------------------------------------------------- loading

    static State load(Path file) throws Exception {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        State s = new State();
        s.termsVersion = d.getString("TermsVersion");
        s.messages = d.getJSONArray("Messages");
        s.signUp = d.getJSONObject("SignUpSettings");
        s.recurringNotes = d.getJSONObject("RecurringNotes");
        for (JSONObject o : objects(d.getJSONArray("Districts"))) {
            District x = new District();
            x.code = o.getString("DistrictCode");
            x.name = o.getString("Name");
            x.city = o.getString("City");
            x.state = o.getString("State");
            x.zip = o.getString("ZipCode");
            x.birthDateLink = o.getBoolean("BirthDateLink");
            x.feeLabel = o.optString("FeeLabel", "Convenience Fee");
            JSONArray types = o.getJSONArray("AllowedCardTypeIDs");
            for (int i = 0; i < types.length(); i++) x.allowedTypes.add(types.getInt(i));
            JSONObject fees = o.optJSONObject("FeeByCardType");
            if (fees != null) for (java.util.Iterator<String> it = fees.keys(); it.hasNext(); ) {
                String k = it.next();
                x.fees.put(Integer.parseInt(k), fees.getDouble(k));
            }
            s.districts.put(x.code, x);
        }
        for (JSONObject o : objects(d.getJSONArray("Students"))) {
            Student x = new Student();
            x.id = s.seen(o.getInt("PatronID"));
            x.district = o.getString("DistrictCode");
            x.first = o.getString("FirstName");
            x.last = o.getString("LastName");
            x.number = o.getString("StudentNumber");
            x.birthDate = o.getString("BirthDate");
            x.balance = o.getDouble("Balance");
            x.school = o.optString("SchoolName", "");
            x.grade = o.optString("Grade", "");
            x.barcode = o.optString("Barcode", x.number);
            x.lockCode = o.optString("LinkLockCode", "");
            s.students.put(x.id, x);
        }
        for (JSONObject o : objects(d.getJSONArray("Items"))) {
            Item x = new Item();
            x.code = o.getString("ItemCode");
            x.district = o.getString("DistrictCode");
            x.name = o.getString("ItemName");
            x.description = o.optString("Description", "");
            x.min = o.getDouble("MinPrice");
            x.max = o.getDouble("MaxPrice");
            x.maxQty = o.optInt("MaxQuantity", 1);
            x.shippable = o.optBoolean("Shippable", false);
            for (JSONObject p : objects(o.optJSONArray("Options"))) {
                Option op = new Option();
                op.code = p.getString("OptionCode");
                op.type = p.getInt("OptionTypeID");
                op.name = p.getString("OptionName");
                op.required = p.optBoolean("IsRequired", false);
                op.useAmounts = p.optBoolean("UseAmounts", false);
                op.amount = p.optDouble("ChoiceAmount", 0);
                for (JSONObject c : objects(p.optJSONArray("ChoiceList"))) {
                    Choice ch = new Choice();
                    ch.code = c.getString("ChoiceCode");
                    ch.text = c.getString("ChoiceText");
                    ch.amount = c.optDouble("ChoiceAmount", 0);
                    op.choices.add(ch);
                }
                x.options.add(op);
            }
            s.items.put(x.code, x);
        }
        for (JSONObject o : objects(d.getJSONArray("Accounts"))) s.loadAccount(o);
        return s;
    }

    private void loadAccount(JSONObject o) throws JSONException {
        Account a = new Account();
        a.id = seen(o.getInt("AccountID"));
        a.email = o.getString("EmailAddress");
        a.password = o.getString("Password");
        a.first = o.getString("FirstName");
        a.last = o.getString("LastName");
        a.phone = o.getString("PhoneNumber");
        a.timeZone = o.getString("TimeZone");
        a.district = o.getString("DistrictCode");
        a.secQ = o.getString("SecurityQuestion");
        a.secA = o.getString("SecurityAnswer");
        JSONArray unread = o.getJSONArray("UnreadMessages");
        for (int i = 0; i < unread.length(); i++) a.unread.add(unread.getString(i));
        JSONArray linked = o.getJSONArray("LinkedPatronIDs");
        for (int i = 0; i < linked.length(); i++) students.get(linked.getInt(i)).accountId = a.id;
        for (JSONObject x : objects(o.getJSONArray("Addresses"))) {
            Address ad = new Address();
            ad.id = seen(x.getInt("AddressID"));
            ad.description = x.getString("Description");
            ad.address = x.getString("Address");
            ad.city = x.getString("City");
            ad.state = x.getString("State");
            ad.zip = x.getString("ZipCode");
            ad.primary = x.getBoolean("IsPrimary");
            ad.primaryShipping = x.getBoolean("IsPrimaryShipping");
            a.addresses.add(ad);
        }
        for (JSONObject x : objects(o.getJSONArray("Cards"))) {
            Card c = new Card();
            c.id = seen(x.getInt("CardID"));
            c.typeId = x.getInt("CardTypeID");
            c.name = x.getString("CardName");
            c.nameOnCard = x.getString("NameOnCard");
            c.number = x.getString("CardNumber");
            c.expiration = x.optString("Expiration", "");
            c.cvv = x.optString("CVV", "");
            c.routing = x.optString("RoutingNumber", "");
            c.addressId = x.getInt("AddressID");
            c.primary = x.getBoolean("IsPrimary");
            a.cards.add(c);
        }
        for (JSONObject x : objects(o.getJSONArray("RecurringPayments"))) {
            Recurring r = new Recurring();
            r.id = seen(x.getInt("PaymentID"));
            r.cardId = x.getInt("CardID");
            r.frequency = x.getInt("FrequencyID");
            r.start = LocalDate.now().minusDays(x.optInt("StartDaysAgo", 0));
            String end = x.optString("EndDate", "");
            r.end = end.isEmpty() ? null : LocalDate.parse(end, MDY);
            r.active = x.getBoolean("Active");
            for (JSONObject p : objects(x.getJSONArray("Patrons")))
                r.patrons.put(p.getInt("PatronID"), new double[] {p.getDouble("CreditAmount"), p.optDouble("LowBalanceAmount", 0)});
            a.recurring.add(r);
        }
        for (JSONObject x : objects(o.getJSONArray("CreditHistory"))) {
            List<CartLine> lines = new ArrayList<>();
            for (JSONObject li : objects(x.getJSONArray("Items"))) {
                CartLine l = new CartLine();
                l.itemCode = li.getString("ItemCode");
                l.district = items.get(l.itemCode).district;
                l.patronId = li.optInt("PatronID", 0);
                l.price = li.getDouble("Price");
                l.qty = li.optInt("Quantity", 1);
                for (JSONObject op : objects(li.optJSONArray("Options"))) {
                    LineOption lo = new LineOption();
                    lo.code = op.getString("OptionCode");
                    lo.choiceCode = op.optString("ChoiceCode", "");
                    lo.value = op.optString("Value", "");
                    l.options.add(lo);
                }
                lines.add(l);
            }
            Card card = card(a, x.getInt("CardID"));
            Payment p = payment(card, lines, x.getDouble("Fee"), x.getBoolean("IsApproved"));
            p.code = x.getString("CreditCode");
            lastCredit = Math.max(lastCredit, Long.parseLong(p.code));
            p.when = LocalDateTime.now().minusDays(x.getInt("DaysAgo")).withHour(11).withMinute(42).withSecond(0).withNano(0);
            p.posted = x.optBoolean("IsPosted", true);
            a.payments.add(p);
        }
        accounts.put(a.id, a);
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    // ---------------------------------------------------------------- look-ups

    /** The open account with that email (any case), else a closed one, else null. */
    Account accountByEmail(String email) {
        Account closed = null;
        for (Account a : accounts.values()) {
            if (!a.email.equalsIgnoreCase(email.trim())) continue;
            if (!a.closed) return a;
            closed = a;
        }
        return closed;
    }

    Account openAccount(String email) {
        Account a = accountByEmail(email);
        return a == null || a.closed ? null : a;
    }

    List<Student> linked(Account a) {
        List<Student> out = new ArrayList<>();
        for (Student s : students.values()) if (s.accountId == a.id) out.add(s);
        return out;
    }

    /** The account's own district plus those of its linked students, in data order. */
    List<District> linkedDistricts(Account a) {
        Set<String> codes = new LinkedHashSet<>();
        codes.add(a.district);
        for (Student s : linked(a)) codes.add(s.district);
        List<District> out = new ArrayList<>();
        for (District d : districts.values()) if (codes.contains(d.code)) out.add(d);
        return out;
    }

    District accountDistrict(Account a) {
        District d = districts.get(a.district);
        return d != null ? d : districts.values().iterator().next();
    }

    static Card card(Account a, int id) {
        for (Card c : a.cards) if (c.id == id) return c;
        return null;
    }

    static Address address(Account a, int id) {
        for (Address x : a.addresses) if (x.id == id) return x;
        return null;
    }

    static CartLine line(Account a, int id) {
        for (CartLine l : a.cart) if (l.id == id) return l;
        return null;
    }

    // ---------------------------------------------------------------- money and cart

    static double money(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    static String dollars(double v) {
        return String.format(Locale.US, "$%.2f", v);
    }

    /** Unit price plus the surcharges of the chosen options. */
    double unitTotal(CartLine l) {
        Item it = items.get(l.itemCode);
        double v = l.price;
        if (it != null) for (LineOption lo : l.options) {
            Option op = option(it, lo.code);
            if (op == null) continue;
            if (op.type == 1 && "true".equalsIgnoreCase(lo.value)) v += op.amount;
            if (op.type == 3) for (Choice c : op.choices) if (c.code.equals(lo.choiceCode)) v += c.amount;
            if (op.type == 2 && op.useAmounts && !lo.value.isEmpty()) v += Double.parseDouble(lo.value);
        }
        return v;
    }

    double lineTotal(CartLine l) {
        return money(unitTotal(l) * l.qty);
    }

    static Option option(Item it, String code) {
        for (Option o : it.options) if (o.code.equals(code)) return o;
        return null;
    }

    double subtotal(List<CartLine> lines) {
        double t = 0;
        for (CartLine l : lines) t += lineTotal(l);
        return money(t);
    }

    static int quantity(List<CartLine> lines) {
        int q = 0;
        for (CartLine l : lines) q += l.qty;
        return q;
    }

    boolean shippable(List<CartLine> lines) {
        for (CartLine l : lines) if (items.get(l.itemCode).shippable) return true;
        return false;
    }

    /** The card type the fee is for: the given card, else the primary card, else the first allowed type. */
    double fee(Account a, Card card) {
        if (a.cart.isEmpty()) return 0;
        District d = districts.get(a.cart.get(0).district);
        int type = card != null ? card.typeId : 0;
        if (card == null) for (Card c : a.cards) if (c.primary) type = c.typeId;
        if (type == 0 && !d.allowedTypes.isEmpty()) type = d.allowedTypes.get(0);
        return money(d.fees.getOrDefault(type, 0.0));
    }

    String feeLabel(Account a) {
        return a.cart.isEmpty() ? "Convenience Fee" : districts.get(a.cart.get(0).district).feeLabel;
    }

    /** The groups of a cart or of a past order: meal credit by student, the rest by district. */
    JSONArray groups(List<CartLine> lines) throws JSONException {
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (int pass = 0; pass < 2; pass++) for (CartLine l : lines) {
            Item it = items.get(l.itemCode);
            if (it.isMealCredit() != (pass == 0)) continue;
            Student st = students.get(l.patronId);
            String header = it.isMealCredit() ? (st != null ? st.name() : "Student") : districts.get(l.district).name;
            groups.computeIfAbsent(header, k -> new JSONArray()).put(lineJson(l, it, st));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> e : groups.entrySet())
            out.put(new JSONObject().put("GroupHeaderText", e.getKey()).put("CartItemList", e.getValue()));
        return out;
    }

    private JSONObject lineJson(CartLine l, Item it, Student st) throws JSONException {
        JSONArray summary = new JSONArray();
        for (LineOption lo : l.options) {
            Option op = option(it, lo.code);
            if (op == null || lo.value.isEmpty()) continue;
            if (op.type == 1 && "true".equalsIgnoreCase(lo.value))
                summary.put(new JSONObject().put("OptionText", op.name).put("Amount", op.amount));
            else if (op.type == 3)
                for (Choice c : op.choices)
                    if (c.code.equals(lo.choiceCode))
                        summary.put(new JSONObject().put("OptionText", op.name + ": " + c.text).put("Amount", c.amount));
            if (op.type == 2 && op.useAmounts)
                summary.put(new JSONObject().put("OptionText", op.name).put("Amount", Double.parseDouble(lo.value)));
            else if (op.type == 2)
                summary.put(new JSONObject().put("OptionText", op.name + ": " + lo.value).put("Amount", 0));
        }
        return new JSONObject().put("CartItemID", l.id).put("ItemCode", l.itemCode).put("ItemName", it.name)
                .put("Price", lineTotal(l)).put("UnitPrice", money(unitTotal(l))).put("Quantity", l.qty)
                .put("IsDisabled", false).put("DistrictCode", l.district)
                .put("PatronID", l.patronId).put("PatronName", st != null ? st.name() : "")
                .put("OptionSummaryList", summary);
    }

    JSONObject cart(Account a) throws JSONException {
        return new JSONObject().put("CartGroupList", groups(a.cart)).put("SubtotalAmount", subtotal(a.cart))
                .put("TotalQuantity", quantity(a.cart)).put("IsShippable", shippable(a.cart))
                .put("DistrictCode", a.cart.isEmpty() ? "" : a.cart.get(0).district);
    }

    // ---------------------------------------------------------------- rows

    JSONObject patronRow(Student s) throws JSONException {
        District d = districts.get(s.district);
        return new JSONObject().put("PatronID", s.id).put("PatronName", s.name()).put("FirstName", s.first)
                .put("LastName", s.last).put("Balance", money(s.balance)).put("StudentNumber", s.number)
                .put("Barcode", s.barcode).put("DistrictCode", s.district).put("DistrictName", d.name)
                .put("SchoolName", s.school).put("Grade", s.grade);
    }

    JSONArray patronList(Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (Student s : linked(a)) out.put(patronRow(s));
        return out;
    }

    static JSONObject districtRow(District d) throws JSONException {
        return new JSONObject().put("DistrictCode", d.code).put("Name", d.name).put("City", d.city)
                .put("State", d.state).put("ZipCode", d.zip).put("BirthDateLink", d.birthDateLink);
    }

    static boolean isBilling(Account a, Address ad) {
        for (Card c : a.cards) if (c.addressId == ad.id) return true;
        return false;
    }

    static JSONObject addressRow(Account a, Address ad) throws JSONException {
        return new JSONObject().put("AddressID", ad.id).put("Description", ad.description).put("IsPrimary", ad.primary)
                .put("IsPrimaryShipping", ad.primaryShipping).put("AddressText", ad.address)
                .put("CityStateZip", ad.city + ", " + ad.state + " " + ad.zip).put("IsBilling", isBilling(a, ad));
    }

    static JSONArray addressList(Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (Address ad : a.addresses) out.put(addressRow(a, ad));
        return out;
    }

    static String typeName(int type) {
        switch (type) {
            case 1: return "Visa";
            case 2: return "MasterCard";
            case 3: return "American Express";
            case 4: return "Discover";
            case 7: return "Checking";
            default: return "Card";
        }
    }

    static String last4(String number) {
        return number.length() <= 4 ? number : number.substring(number.length() - 4);
    }

    static JSONObject cardRow(Card c) throws JSONException {
        return new JSONObject().put("CardID", c.id).put("CardTypeID", c.typeId).put("CardName", c.name)
                .put("IsPrimary", c.primary).put("CardTypeName", typeName(c.typeId)).put("LastFour", last4(c.number));
    }

    static JSONArray cardList(Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (Card c : a.cards) out.put(cardRow(c));
        return out;
    }

    /** A finished order (approved or declined) for the credit history. */
    Payment payment(Card card, List<CartLine> lines, double fee, boolean approved) throws JSONException {
        Payment p = new Payment();
        p.fee = money(fee);
        p.amount = money(subtotal(lines) + fee);
        p.approved = approved;
        p.cardText = card == null ? "Card" : typeName(card.typeId) + " ending in " + last4(card.number);
        p.auth = approved ? randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ0123456789", 6) : "";
        p.avs = approved ? "Y/M" : "N/N";
        p.ref = randomCode("0123456789", 10);
        p.groups = groups(lines);
        p.when = LocalDateTime.now().withNano(0);
        return p;
    }

    static JSONObject creditRow(Payment p) throws JSONException {
        return new JSONObject().put("CreditCode", p.code).put("Amount", p.amount).put("Fee", p.fee)
                .put("StatusText", p.approved ? (p.posted ? "Approved" : "Approved - Pending") : "Declined")
                .put("IsApproved", p.approved).put("IsPosted", p.posted).put("CardTypeAndText", p.cardText)
                .put("Date", p.when.format(MDY)).put("Time", p.when.format(TIME)).put("AuthorizationCode", p.auth)
                .put("AvsCvdResponse", p.avs).put("ReferenceNumber", p.ref);
    }

    static String randomCode(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        java.security.SecureRandom r = new java.security.SecureRandom();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(r.nextInt(alphabet.length())));
        return b.toString();
    }
}
