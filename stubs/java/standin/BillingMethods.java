// Stand-in for the app's server (NOT the real server): cards, addresses, recurring payments and credit history.
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BillingMethods {
    static final Map<String, Ctx.Method> METHODS = Map.ofEntries(
            Map.entry("GetCardList", BillingMethods::getCardList),
            Map.entry("GetCardDetail", BillingMethods::getCardDetail),
            Map.entry("SaveCardGetCardList", BillingMethods::saveCard),
            Map.entry("DeleteCardGetCardList", BillingMethods::deleteCard),
            Map.entry("GetAddressList", BillingMethods::getAddressList),
            Map.entry("GetAddressDetail", BillingMethods::getAddressDetail),
            Map.entry("SaveAddressGetAddressList", BillingMethods::saveAddress),
            Map.entry("DeleteAddressGetAddressList", BillingMethods::deleteAddress),
            Map.entry("GetRecurringPaymentList", BillingMethods::getRecurringList),
            Map.entry("GetRecurringPaymentDetail", BillingMethods::getRecurringDetail),
            Map.entry("SaveRecurringPaymentGetRecurringPaymentList", BillingMethods::saveRecurring),
            Map.entry("DeleteRecurringPaymentGetRecurringPaymentList", BillingMethods::deleteRecurring),
            Map.entry("GetCreditList", BillingMethods::getCreditList),
            Map.entry("GetCreditDetail", BillingMethods::getCreditDetail));

    static final int CHECKING = 7;
    private static final double RECURRING_MIN = 5, RECURRING_MAX = 500;

    private BillingMethods() {
    }

    // ---------------------------------------------------------------- cards

    private static JSONArray allowedTypes(Ctx c) {
        return new JSONArray(c.st.accountDistrict(c.acct).allowedTypes);
    }

    static JSONObject getCardList(Ctx c) throws JSONException {
        State.Account a = c.account();
        return new JSONObject().put("CardList", State.cardList(a)).put("AllowedTypeIDs", allowedTypes(c));
    }

    private static State.Card card(Ctx c, int id) {
        State.Card card = State.card(c.account(), id);
        if (card == null) throw new Fail("That payment method no longer exists.");
        return card;
    }

    /** Masked: a '*' for all but the last four, at least one '*'. */
    static String mask(String number) {
        return "*".repeat(Math.max(1, number.length() - 4)) + State.last4(number);
    }

    static JSONObject getCardDetail(Ctx c) throws JSONException {
        State.Card card = card(c, Ctx.integer(c.body, "cardID"));
        return State.cardRow(card).put("AddressID", card.addressId).put("NameOnCard", card.nameOnCard)
                .put("CardSanitized", mask(card.number)).put("CVVSanitized", "*".repeat(card.cvv.length()))
                .put("Expiration", card.expiration).put("RoutingNumber", card.routing);
    }

    /** New (CardID 0) or changed card; a masked number or CVV keeps the stored one. */
    static JSONObject saveCard(Ctx c) throws JSONException {
        State.Account a = c.account();
        JSONObject u = c.obj("cardUpload");
        int id = Ctx.integer(u, "CardID");
        State.Card old = id > 0 ? card(c, id) : null;
        State.Card n = new State.Card();
        n.typeId = Ctx.integer(u, "CardTypeID");
        String number = Ctx.str(u, "CardNumber").replaceAll("[\\s\\-.]", "");
        boolean keepNumber = old != null && number.startsWith("*");
        n.number = keepNumber ? old.number : number;
        if (keepNumber) n.typeId = old.typeId;
        if (n.typeId != CHECKING && !keepNumber) {
            if (!number.matches("\\d{13,19}") || !luhn(number)) throw new Fail("Please enter a valid card number.");
            int detected = typeOf(number);
            if (detected != n.typeId) n.typeId = detected;
        }
        if (!c.st.accountDistrict(a).allowedTypes.contains(n.typeId)) throw new Fail("Invalid Card Type");
        if (n.typeId == CHECKING) {
            n.routing = Ctx.str(u, "RoutingNumber");
            if (!n.routing.matches("\\d{9}")) throw new Fail("The routing number must be 9 digits.");
            if (!keepNumber && !number.matches("\\d{4,17}")) throw new Fail("The account number must be 4 to 17 digits.");
            n.expiration = "";
            n.cvv = "";
        } else {
            n.routing = "";
            n.expiration = expiration(Ctx.str(u, "Expiration"));
            String cvv = Ctx.str(u, "CVV");
            boolean keepCvv = old != null && cvv.startsWith("*");
            n.cvv = keepCvv ? old.cvv : cvv;
            if (!keepCvv && !cvv.matches(n.typeId == 3 ? "\\d{4}" : "\\d{3}")) throw new Fail("Please enter a valid security code (CVV).");
        }
        n.nameOnCard = Ctx.str(u, "NameOnCard");
        if (n.nameOnCard.length() < 2 || n.nameOnCard.length() > 64) throw new Fail("Please enter the name on the account.");
        n.addressId = Ctx.integer(u, "AddressID");
        if (State.address(a, n.addressId) == null) throw new Fail("Please select a billing address.");
        n.name = Ctx.str(u, "CardName");
        if (n.name.isEmpty()) n.name = "Ending with " + State.last4(n.number);
        n.primary = Ctx.bool(u, "IsPrimary");
        if (old != null) {
            n.id = old.id;
            a.cards.set(a.cards.indexOf(old), n);
        } else {
            n.id = c.st.newId();
            a.cards.add(n);
        }
        if (n.primary) for (State.Card x : a.cards) x.primary = x == n;
        fixPrimaryCard(a);
        c.recordId = n.id;
        return new JSONObject().put("CardList", State.cardList(a)).put("AllowedTypeIDs", allowedTypes(c));
    }

    /** Also disables the recurring payments that used the card. */
    static JSONObject deleteCard(Ctx c) throws JSONException {
        State.Account a = c.account();
        State.Card card = card(c, Ctx.integer(c.body, "cardID"));
        a.cards.remove(card);
        for (State.Recurring r : a.recurring) if (r.cardId == card.id) r.active = false;
        fixPrimaryCard(a);
        c.recordId = card.id;
        return new JSONObject().put("CardList", State.cardList(a)).put("AllowedTypeIDs", allowedTypes(c));
    }

    private static void fixPrimaryCard(State.Account a) {
        boolean any = false;
        for (State.Card x : a.cards) any |= x.primary;
        if (!any && !a.cards.isEmpty()) a.cards.get(0).primary = true;
    }

    static int typeOf(String n) {
        if (n.matches("(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)\\d*")) return 2;
        if (n.matches("3[47]\\d{13}")) return 3;
        if (n.matches("(6011|65|64[4-9]|622)\\d*")) return 4;
        if (n.startsWith("4")) return 1;
        return 0;
    }

    static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** "M/YY", "MM/YY" or "MM/YYYY" -> "MM/YY"; refuses past months. */
    private static String expiration(String text) {
        String[] p = text.split("/");
        if (p.length != 2 || !p[0].trim().matches("\\d{1,2}") || !p[1].trim().matches("\\d{2}|\\d{4}"))
            throw new Fail("Please enter the expiration date as MM/YY.");
        int month = Integer.parseInt(p[0].trim()), year = Integer.parseInt(p[1].trim()) % 100;
        if (month < 1 || month > 12) throw new Fail("Please enter the expiration date as MM/YY.");
        String out = String.format("%02d/%02d", month, year);
        if (expired(out)) throw new Fail("This card has expired.");
        return out;
    }

    static boolean expired(String mmYY) {
        if (mmYY == null || mmYY.isEmpty()) return false; // checking accounts
        String[] p = mmYY.split("/");
        return YearMonth.of(2000 + Integer.parseInt(p[1]), Integer.parseInt(p[0])).isBefore(YearMonth.now());
    }

    // ---------------------------------------------------------------- addresses

    static JSONObject getAddressList(Ctx c) throws JSONException {
        return new JSONObject().put("AddressList", State.addressList(c.account()));
    }

    private static State.Address address(Ctx c, int id) {
        State.Address ad = State.address(c.account(), id);
        if (ad == null) throw new Fail("That address no longer exists.");
        return ad;
    }

    static JSONObject getAddressDetail(Ctx c) throws JSONException {
        State.Address ad = address(c, Ctx.integer(c.body, "addressID"));
        return State.addressRow(c.acct, ad).put("Address", ad.address).put("City", ad.city).put("State", ad.state)
                .put("ZipCode", ad.zip);
    }

    /** Reads and checks the address fields (also used by SignUp). */
    static State.Address readAddress(JSONObject in, State.Address ad) {
        ad.address = Ctx.str(in, "Address");
        ad.city = Ctx.str(in, "City");
        ad.state = Ctx.str(in, "State").toUpperCase();
        ad.zip = Ctx.str(in, "ZipCode");
        ad.description = Ctx.str(in, "Description");
        if (ad.address.length() < 2 || ad.address.length() > 50) throw new Fail("Please enter the street address.");
        if (ad.city.isEmpty() || ad.city.length() > 50) throw new Fail("Please enter the city.");
        if (!ad.state.matches("[A-Z]{2}")) throw new Fail("Please enter the two-letter state code.");
        if (!ad.zip.matches("\\d{5}(-\\d{4})?")) throw new Fail("Please enter a 5-digit ZIP code.");
        if (ad.description.isEmpty()) ad.description = ad.address;
        return ad;
    }

    static JSONObject saveAddress(Ctx c) throws JSONException {
        State.Account a = c.account();
        JSONObject u = c.obj("addressUpload");
        int id = Ctx.integer(u, "AddressID");
        State.Address ad = id > 0 ? address(c, id) : new State.Address();
        State.Address checked = readAddress(u, new State.Address()); // nothing changes unless valid
        ad.address = checked.address;
        ad.city = checked.city;
        ad.state = checked.state;
        ad.zip = checked.zip;
        ad.description = checked.description;
        if (id <= 0) {
            ad.id = c.st.newId();
            a.addresses.add(ad);
        }
        boolean primary = Ctx.bool(u, "IsPrimary"), shipping = Ctx.bool(u, "IsPrimaryShipping");
        if (primary) for (State.Address x : a.addresses) x.primary = x == ad;
        if (shipping) for (State.Address x : a.addresses) x.primaryShipping = x == ad;
        fixPrimaryAddress(a);
        c.recordId = ad.id;
        return new JSONObject().put("AddressList", State.addressList(a));
    }

    /** A card's billing address can't be deleted. */
    static JSONObject deleteAddress(Ctx c) throws JSONException {
        State.Account a = c.account();
        State.Address ad = address(c, Ctx.integer(c.body, "addressID"));
        if (State.isBilling(a, ad)) throw new Fail("This address is the billing address of a payment method and can't be deleted.");
        a.addresses.remove(ad);
        fixPrimaryAddress(a);
        c.recordId = ad.id;
        return new JSONObject().put("AddressList", State.addressList(a));
    }

    private static void fixPrimaryAddress(State.Account a) {
        boolean primary = false, shipping = false;
        for (State.Address x : a.addresses) {
            primary |= x.primary;
            shipping |= x.primaryShipping;
        }
        if (!a.addresses.isEmpty() && !primary) a.addresses.get(0).primary = true;
        if (!a.addresses.isEmpty() && !shipping) a.addresses.get(0).primaryShipping = true;
    }

    // ---------------------------------------------------------------- recurring payments

    static JSONObject getRecurringList(Ctx c) throws JSONException {
        return recurringList(c, Ctx.bool(c.body, "showDisabled"));
    }

    private static JSONObject recurringList(Ctx c, boolean showDisabled) throws JSONException {
        State.Account a = c.account();
        JSONArray list = new JSONArray();
        for (State.Recurring r : a.recurring) {
            if (!r.active && !showDisabled) continue;
            State.Card card = State.card(a, r.cardId);
            double total = 0;
            for (double[] v : r.patrons.values()) total += v[0];
            list.put(new JSONObject().put("PaymentID", r.id).put("CardID", r.cardId)
                    .put("CardName", card == null ? "Removed payment method" : card.name)
                    .put("CardTypeID", card == null ? 0 : card.typeId).put("StartDate", r.start.format(State.MDY))
                    .put("EndDate", r.end == null ? "" : r.end.format(State.MDY)).put("FrequencyID", r.frequency)
                    .put("Active", r.active).put("TotalAmount", State.money(total)));
        }
        JSONObject out = new JSONObject().put("PaymentList", list);
        for (java.util.Iterator<String> it = c.st.recurringNotes.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, c.st.recurringNotes.get(k));
        }
        return out;
    }

    private static State.Recurring recurring(Ctx c, int id) {
        for (State.Recurring r : c.account().recurring) if (r.id == id) return r;
        throw new Fail("That recurring payment no longer exists.");
    }

    /** paymentID 0 = a new one: no Payment, the linked students with zero amounts. */
    static JSONObject getRecurringDetail(Ctx c) throws JSONException {
        State.Account a = c.account();
        int id = Ctx.integer(c.body, "paymentID");
        State.Recurring r = id > 0 ? recurring(c, id) : null;
        JSONArray patrons = new JSONArray();
        for (State.Student s : c.st.linked(a)) {
            double[] v = r == null ? null : r.patrons.get(s.id);
            patrons.put(new JSONObject().put("PatronID", s.id).put("PatronName", s.name())
                    .put("Balance", State.money(s.balance)).put("CreditAmount", v == null ? 0 : v[0])
                    .put("LowBalanceAmount", v == null ? 0 : v[1]));
        }
        JSONObject out = new JSONObject().put("AllowedTypeIDs", allowedTypes(c)).put("CardList", State.cardList(a))
                .put("PatronList", patrons).put("AnyLinked", !c.st.linked(a).isEmpty());
        if (r != null) {
            State.Card card = State.card(a, r.cardId);
            out.put("Payment", new JSONObject().put("PaymentID", r.id).put("CardID", r.cardId)
                    .put("CardTypeID", card == null ? 0 : card.typeId).put("StartDate", r.start.format(State.MDY))
                    .put("EndDate", r.end == null ? "" : r.end.format(State.MDY))
                    .put("CanChangeStartDate", r.start.isAfter(LocalDate.now())).put("Active", r.active)
                    .put("FrequencyID", r.frequency));
        }
        return out;
    }

    static JSONObject saveRecurring(Ctx c) throws JSONException {
        State.Account a = c.account();
        JSONObject u = c.obj("paymentUpload"), p = u.optJSONObject("Payment");
        if (p == null) throw new Fail("The recurring payment is missing.");
        int id = Ctx.integer(p, "PaymentID");
        State.Recurring old = id > 0 ? recurring(c, id) : null;
        State.Recurring r = new State.Recurring();
        r.frequency = Ctx.integer(p, "FrequencyID");
        if (r.frequency < 0 || r.frequency > 3) throw new Fail("Please choose how often to pay.");
        State.Card card = State.card(a, Ctx.integer(p, "CardID"));
        if (card == null) throw new Fail("Please select a payment method.");
        if (!c.st.accountDistrict(a).allowedTypes.contains(card.typeId)) throw new Fail("Invalid Card Type");
        r.cardId = card.id;
        r.start = date(Ctx.str(p, "StartDate"), "start date");
        if (r.start == null) throw new Fail("Please choose a start date.");
        boolean startChanged = old == null || !old.start.equals(r.start);
        if (startChanged && r.start.isBefore(LocalDate.now())) throw new Fail("The start date can't be in the past.");
        if (old != null && startChanged && !old.start.isAfter(LocalDate.now()))
            throw new Fail("The start date of a payment that has started can't be changed.");
        r.end = date(Ctx.str(p, "EndDate"), "end date");
        if (r.end != null && !r.end.isAfter(r.start)) throw new Fail("The end date must be after the start date.");
        r.active = !p.has("Active") || Ctx.bool(p, "Active");
        JSONArray patrons = Ctx.arr(u, "PatronList");
        for (int i = 0; i < patrons.length(); i++) {
            JSONObject s = patrons.getJSONObject(i);
            State.Student st = c.st.students.get(Ctx.integer(s, "PatronID"));
            if (st == null || st.accountId != a.id) throw new Fail("A student in this payment is not linked to your account.");
            double credit = State.money(Ctx.num(s, "CreditAmount", 0)), low = State.money(Ctx.num(s, "LowBalanceAmount", 0));
            if (credit <= 0.001) continue;
            if (credit < RECURRING_MIN || credit > RECURRING_MAX)
                throw new Fail("The amount for " + st.name() + " must be between " + State.dollars(RECURRING_MIN)
                        + " and " + State.dollars(RECURRING_MAX) + ".");
            if (r.frequency == 0 && low < 0) throw new Fail("The low balance amount for " + st.name() + " can't be negative.");
            r.patrons.put(st.id, new double[] {credit, r.frequency == 0 ? low : 0});
        }
        if (r.patrons.isEmpty()) throw new Fail("Please enter an amount for at least one student.");
        if (old != null) {
            r.id = old.id;
            a.recurring.set(a.recurring.indexOf(old), r);
        } else {
            r.id = c.st.newId();
            a.recurring.add(r);
        }
        c.recordId = r.id;
        return recurringList(c, Ctx.bool(c.body, "showDisabled"));
    }

    private static LocalDate date(String text, String what) {
        if (text.isEmpty()) return null;
        try {
            return LocalDate.parse(text, State.MDY);
        } catch (DateTimeParseException e) {
            throw new Fail("The " + what + " must be MM/dd/yyyy.");
        }
    }

    /** "Delete" disables: the payment stays in the list with Active false. */
    static JSONObject deleteRecurring(Ctx c) throws JSONException {
        State.Recurring r = recurring(c, Ctx.integer(c.body, "paymentID"));
        r.active = false;
        c.recordId = r.id;
        return recurringList(c, Ctx.bool(c.body, "showDisabled"));
    }

    // ---------------------------------------------------------------- credit history

    /** Newest first; PriorMonths + PriorDays back from now (both 0 = no limit), 50 from startAt. */
    static JSONObject getCreditList(Ctx c) throws JSONException {
        State.Account a = c.account();
        JSONObject s = c.obj("creditListSearch");
        int months = Ctx.integer(s, "PriorMonths"), days = Ctx.integer(s, "PriorDays");
        LocalDateTime since = months == 0 && days == 0 ? LocalDateTime.MIN : LocalDateTime.now().minusMonths(months).minusDays(days);
        boolean unpostedOnly = Ctx.bool(s, "UnpostedOnly"), declined = Ctx.bool(s, "IncludeDeclined");
        String code = Ctx.str(s, "CreditCode");
        int skip = Math.max(0, Ctx.integer(c.body, "startAt"));
        JSONArray list = new JSONArray();
        int matched = 0;
        java.util.List<State.Payment> newestFirst = new java.util.ArrayList<>(a.payments);
        newestFirst.sort((x, y) -> y.when.compareTo(x.when));
        for (State.Payment p : newestFirst) {
            if (p.when.isBefore(since) || (unpostedOnly && p.posted) || (!declined && !p.approved)) continue;
            if (!code.isEmpty() && !code.equals(p.code)) continue;
            if (matched++ >= skip && list.length() < 50) list.put(State.creditRow(p));
        }
        return new JSONObject().put("CreditList", list).put("TotalCount", matched);
    }

    static JSONObject getCreditDetail(Ctx c) throws JSONException {
        String code = Ctx.str(c.body, "creditCode");
        for (State.Payment p : c.account().payments)
            if (p.code.equals(code)) return State.creditRow(p).put("CartGroupList", new JSONArray(p.groups.toString()));
        throw new Fail("That payment was not found.");
    }
}
