// Stand-in for the app's server (NOT the real server): the district stores, the cart and checkout.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StoreMethods {
    static final Map<String, Ctx.Method> METHODS = Map.ofEntries(
            Map.entry("GetStoreList", StoreMethods::getStoreList),
            Map.entry("GetStoreItemDetail", StoreMethods::getStoreItemDetail),
            Map.entry("GetCartItemDetail", StoreMethods::getCartItemDetail),
            Map.entry("SaveItemGetCartList", StoreMethods::saveItem),
            Map.entry("SaveItemListGetCartList", StoreMethods::saveItemList),
            Map.entry("RemoveItemGetCartList", StoreMethods::removeItem),
            Map.entry("GetCartList", StoreMethods::getCartList),
            Map.entry("ClearCart", StoreMethods::clearCart),
            Map.entry("GetCartSummary", StoreMethods::getCartSummary),
            Map.entry("Checkout", StoreMethods::checkout),
            Map.entry("StatusCheck", StoreMethods::statusCheck));

    /** Option code of the meal-credit item's student choice. */
    static final String STUDENT_OPTION = "2-0";

    private StoreMethods() {
    }

    /** A district whose store the account may use; "" = the account's own district. */
    private static State.District storeDistrict(Ctx c, String code) {
        List<State.District> mine = c.st.linkedDistricts(c.account());
        if (code.isEmpty()) return c.st.accountDistrict(c.acct);
        for (State.District d : mine) if (d.code.equals(code)) return d;
        throw new Fail("This store is not available for your account.");
    }

    private static String priceText(State.Item it) {
        return it.min == it.max ? State.dollars(it.min) : State.dollars(it.min) + " - " + State.dollars(it.max);
    }

    static JSONObject getStoreList(Ctx c) throws JSONException {
        State.District d = storeDistrict(c, Ctx.str(c.body, "districtCode"));
        String search = Ctx.str(c.body, "searchText").toLowerCase(Locale.US);
        JSONArray list = new JSONArray();
        for (State.Item it : c.st.items.values()) {
            if (!it.district.equals(d.code)) continue;
            String text = (it.code + " " + it.name + " " + it.description).toLowerCase(Locale.US);
            if (!search.isEmpty() && !text.contains(search)) continue;
            list.put(new JSONObject().put("ItemCode", it.code).put("ItemName", it.name).put("PriceText", priceText(it))
                    .put("ItemCodeLabel", "Item #" + it.code).put("Description", it.description));
        }
        return new JSONObject().put("ItemList", list).put("DistrictCode", d.code).put("DistrictName", d.name)
                .put("IsMultiDistrict", c.st.linkedDistricts(c.acct).size() > 1);
    }

    private static State.Item item(Ctx c, String code) {
        State.Item it = c.st.items.get(code);
        if (it == null) throw new Fail("That item is no longer available.");
        storeDistrict(c, it.district);
        return it;
    }

    static JSONObject getStoreItemDetail(Ctx c) throws JSONException {
        State.Item it = item(c, Ctx.str(c.body, "itemCode"));
        String district = Ctx.str(c.body, "districtCode");
        if (!district.isEmpty() && !district.equals(it.district)) throw new Fail("That item is not sold in the selected district.");
        return detail(c, it, null);
    }

    static JSONObject getCartItemDetail(Ctx c) throws JSONException {
        State.CartLine l = cartLine(c, Ctx.integer(c.body, "cartItemID"));
        return detail(c, item(c, l.itemCode), l);
    }

    private static State.CartLine cartLine(Ctx c, int id) {
        State.CartLine l = State.line(c.account(), id);
        if (l == null) throw new Fail("That item is no longer in your cart.");
        return l;
    }

    /** The item with its options; current values come from the cart line when there is one. */
    private static JSONObject detail(Ctx c, State.Item it, State.CartLine l) throws JSONException {
        JSONArray options = new JSONArray();
        if (it.isMealCredit()) {
            JSONArray choices = new JSONArray();
            String current = "";
            for (State.Student s : c.st.linked(c.acct)) {
                if (!s.district.equals(it.district)) continue;
                choices.put(new JSONObject().put("ChoiceText", s.name()).put("ChoiceCode", String.valueOf(s.id))
                        .put("ChoiceAmount", State.money(s.balance)));
                if (l != null && l.patronId == s.id) current = s.name();
            }
            options.put(new JSONObject().put("OptionTypeID", 3).put("OptionCode", STUDENT_OPTION).put("OptionName", "Student")
                    .put("IsRequired", true).put("CurrentValue", current).put("ChoiceList", choices));
        } else {
            for (State.Option op : it.options) {
                State.LineOption lo = null;
                if (l != null) for (State.LineOption x : l.options) if (x.code.equals(op.code)) lo = x;
                JSONObject o = new JSONObject().put("OptionTypeID", op.type).put("OptionCode", op.code)
                        .put("OptionName", op.name).put("IsRequired", op.required);
                if (op.type == 1) {
                    o.put("CurrentValue", lo != null && "true".equalsIgnoreCase(lo.value)).put("ChoiceAmount", op.amount);
                } else if (op.type == 3) {
                    String text = "";
                    JSONArray choices = new JSONArray();
                    for (State.Choice ch : op.choices) {
                        choices.put(new JSONObject().put("ChoiceText", ch.text).put("ChoiceCode", ch.code).put("ChoiceAmount", ch.amount));
                        if (lo != null && ch.code.equals(lo.choiceCode)) text = ch.text;
                    }
                    o.put("CurrentValue", text).put("ChoiceList", choices);
                } else {
                    o.put("CurrentValue", lo == null ? "" : lo.value).put("UseAmounts", op.useAmounts);
                }
                options.put(o);
            }
        }
        return new JSONObject().put("ItemCode", it.code).put("ItemName", it.name).put("ItemCodeLabel", "Item #" + it.code)
                .put("Description", it.description).put("PriceText", priceText(it)).put("MinPrice", it.min)
                .put("MaxPrice", it.max).put("MaxQuantity", it.maxQty).put("CurrentQuantity", l == null ? 0 : l.qty)
                .put("CurrentPrice", l == null ? it.min : l.price).put("DistrictCode", it.district)
                .put("IsShippable", it.shippable).put("CartItemID", l == null ? 0 : l.id).put("OptionList", options);
    }

    /** A cart holds one district's items; the app empties it before changing store district. */
    private static void checkCartDistrict(State.Account a, State.Item it, State.CartLine except) {
        for (State.CartLine x : a.cart)
            if (x != except && !x.district.equals(it.district))
                throw new Fail("Your cart has items from another district. Please check out or empty your cart first.");
    }

    private static void checkAmount(State.Item it, double price, String what) {
        if (price < it.min - 0.005 || price > it.max + 0.005)
            throw new Fail(what + " must be between " + State.dollars(it.min) + " and " + State.dollars(it.max) + ".");
    }

    private static State.Student mealStudent(Ctx c, State.Item it, JSONArray options) throws JSONException {
        String code = "";
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            if (STUDENT_OPTION.equals(Ctx.str(o, "OptionCode"))) code = Ctx.str(o, "ChoiceCode");
        }
        State.Student s = code.matches("\\d+") ? c.st.students.get(Integer.parseInt(code)) : null;
        if (s == null || s.accountId != c.acct.id || !s.district.equals(it.district))
            throw new Fail("Please choose one of your students in this district.");
        return s;
    }

    static JSONObject saveItem(Ctx c) throws JSONException {
        State.Account a = c.account();
        JSONObject u = c.obj("itemUpload");
        int id = Ctx.integer(u, "CartItemID");
        State.CartLine old = id > 0 ? cartLine(c, id) : null;
        State.Item it = item(c, Ctx.str(u, "ItemCode"));
        String district = Ctx.str(u, "DistrictCode");
        if (!district.isEmpty() && !district.equals(it.district)) throw new Fail("That item is not sold in the selected district.");
        checkCartDistrict(a, it, old);
        State.CartLine l = new State.CartLine();
        l.itemCode = it.code;
        l.district = it.district;
        l.price = it.min == it.max ? it.min : State.money(Ctx.num(u, "Price", it.min));
        checkAmount(it, l.price, "The amount");
        JSONArray sent = Ctx.arr(u, "OptionList");
        if (it.isMealCredit()) {
            l.patronId = mealStudent(c, it, sent).id;
        } else {
            l.qty = (int) Math.round(Ctx.num(u, "Quantity", 1));
            if (l.qty < 1 || l.qty > it.maxQty) throw new Fail("The quantity must be between 1 and " + it.maxQty + ".");
            readOptions(it, sent, l);
        }
        put(c, a, old, l);
        return c.st.cart(a);
    }

    /** Puts the line in the cart in place of the old one (a new line when there is none). */
    private static void put(Ctx c, State.Account a, State.CartLine old, State.CartLine l) {
        if (old != null) {
            l.id = old.id;
            a.cart.set(a.cart.indexOf(old), l);
        } else {
            l.id = c.st.newId();
            a.cart.add(l);
        }
        c.recordId = l.id;
    }

    /** Checks every option the item has against what the app sent and keeps the chosen values. */
    private static void readOptions(State.Item it, JSONArray sent, State.CartLine l) throws JSONException {
        for (State.Option op : it.options) {
            JSONObject in = null;
            for (int i = 0; i < sent.length(); i++)
                if (op.code.equals(Ctx.str(sent.getJSONObject(i), "OptionCode"))) in = sent.getJSONObject(i);
            String value = Ctx.str(in, "Value"), choice = Ctx.str(in, "ChoiceCode");
            State.LineOption lo = new State.LineOption();
            lo.code = op.code;
            lo.choiceCode = "";
            lo.value = "";
            if (op.type == 1) {
                lo.value = "true".equalsIgnoreCase(value) ? "true" : "false";
            } else if (op.type == 3) {
                for (State.Choice ch : op.choices)
                    if (ch.code.equals(choice) || (choice.isEmpty() && ch.text.equals(value))) {
                        lo.choiceCode = ch.code;
                        lo.value = ch.text;
                    }
                if (lo.choiceCode.isEmpty() && (op.required || !value.isEmpty() || !choice.isEmpty()))
                    throw new Fail("Please choose a " + op.name + ".");
            } else if (op.type == 2 && op.useAmounts) {
                if (!value.isEmpty()) {
                    double v;
                    try {
                        v = Double.parseDouble(value.replace("$", ""));
                    } catch (NumberFormatException e) {
                        v = -1;
                    }
                    if (v < 0) throw new Fail("Please enter a valid amount for " + op.name + ".");
                    lo.value = String.valueOf(State.money(v));
                } else if (op.required) {
                    throw new Fail("Please enter an amount for " + op.name + ".");
                }
            } else if (op.type == 2) {
                if (value.isEmpty() && op.required) throw new Fail("Please enter " + op.name + ".");
                if (value.length() > 100) throw new Fail(op.name + " can be at most 100 characters.");
                lo.value = value;
            } else {
                continue; // information only
            }
            l.options.add(lo);
        }
    }

    /** Meal credit, one entry per student: an amount sets or replaces that student's line, 0 removes it. */
    static JSONObject saveItemList(Ctx c) throws JSONException {
        State.Account a = c.account();
        JSONArray list = Ctx.arr(c.obj("itemUploadList"), "ItemList");
        List<State.CartLine> set = new ArrayList<>();
        List<int[]> removals = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            State.Item it = item(c, Ctx.str(u, "ItemCode"));
            if (!it.isMealCredit()) throw new Fail(it.name + " must be added on its own.");
            String district = Ctx.str(u, "DistrictCode");
            if (!district.isEmpty() && !district.equals(it.district)) throw new Fail("That item is not sold in the selected district.");
            State.Student s = mealStudent(c, it, Ctx.arr(u, "OptionList"));
            double price = State.money(Ctx.num(u, "Price", 0));
            if (price <= 0.0001) {
                removals.add(new int[] {s.id});
                continue;
            }
            checkAmount(it, price, "Meal credit for " + s.name());
            checkCartDistrict(a, it, null);
            State.CartLine l = new State.CartLine();
            l.itemCode = it.code;
            l.district = it.district;
            l.patronId = s.id;
            l.price = price;
            set.add(l);
        }
        for (int[] r : removals) a.cart.removeIf(x -> x.patronId == r[0] && c.st.items.get(x.itemCode).isMealCredit());
        for (State.CartLine l : set) {
            State.CartLine old = null;
            for (State.CartLine x : a.cart) if (x.patronId == l.patronId && x.itemCode.equals(l.itemCode)) old = x;
            put(c, a, old, l);
        }
        return c.st.cart(a);
    }

    static JSONObject removeItem(Ctx c) throws JSONException {
        State.CartLine l = cartLine(c, Ctx.integer(c.body, "cartItemID"));
        c.acct.cart.remove(l);
        c.recordId = l.id;
        return c.st.cart(c.acct);
    }

    static JSONObject getCartList(Ctx c) throws JSONException {
        return c.st.cart(c.account());
    }

    static JSONObject clearCart(Ctx c) throws JSONException {
        c.account().cart.clear();
        return c.st.cart(c.acct);
    }

    /** With cardID the fee is for that card's type, else for the primary card's type. */
    static JSONObject getCartSummary(Ctx c) throws JSONException {
        State.Account a = c.account();
        int cardId = Ctx.integer(c.body, "cardID");
        State.Card card = cardId > 0 ? State.card(a, cardId) : null;
        if (cardId > 0 && card == null) throw new Fail("That payment method no longer exists.");
        double fee = c.st.fee(a, card), subtotal = c.st.subtotal(a.cart);
        return new JSONObject().put("TotalQuantity", State.quantity(a.cart)).put("SubtotalAmount", subtotal)
                .put("TotalFeeAmount", fee).put("TotalFeeLabel", c.st.feeLabel(a))
                .put("GrandTotalAmount", State.money(subtotal + fee));
    }

    /**
     * Pays the cart with one of the account's cards. A total or quantity that differs from the
     * server's cart is refused (IsApproved false). Expired cards are declined and recorded. An approved payment raises the students' balances by their meal
     * credit, empties the cart and is added to the credit history.
     */
    static JSONObject checkout(Ctx c) throws JSONException {
        State.Account a = c.account();
        JSONObject r = c.obj("checkoutRequest");
        if (a.cart.isEmpty()) throw new Fail("Your cart is empty.");
        State.Card card = State.card(a, Ctx.integer(r, "CardID"));
        if (card == null) throw new Fail("Please select a payment method.");
        if (!c.st.accountDistrict(a).allowedTypes.contains(card.typeId)) throw new Fail("Invalid Card Type");
        double fee = c.st.fee(a, card), total = State.money(c.st.subtotal(a.cart) + fee);
        int quantity = State.quantity(a.cart);
        JSONObject out;
        if (Math.abs(Ctx.num(r, "GrandTotalAmount", -1) - total) > 0.005 || Ctx.integer(r, "TotalQuantity") != quantity) {
            out = result(false, "Cart Changed", "Your cart has changed. The total is now " + State.dollars(total)
                    + " for " + quantity + " item(s). Please review your cart and try again.");
        } else {
            if (c.st.shippable(a.cart) && State.address(a, Ctx.integer(r, "ShippingAddressID")) == null)
                throw new Fail("Please select a shipping address.");
            String why = BillingMethods.expired(card.expiration) ? "The card has expired." : null;
            State.Payment p = c.st.payment(card, a.cart, fee, why == null);
            p.code = c.st.newCreditCode();
            p.posted = false;
            a.payments.add(0, p);
            c.recordId = Integer.parseInt(p.code);
            if (why != null) {
                out = result(false, "Payment Declined", why + " No charge was made. Please use another payment method.");
            } else {
                for (State.CartLine l : a.cart)
                    if (c.st.items.get(l.itemCode).isMealCredit()) c.st.students.get(l.patronId).balance += c.st.lineTotal(l);
                a.cart.clear();
                out = result(true, "Payment Approved", "Thank you! Your payment of " + State.dollars(p.amount)
                        + " was approved. Order " + p.code + ", reference " + p.ref + ".");
            }
            out.put("CreditCode", p.code);
        }
        a.lastCheckout = new JSONObject(out.toString());
        return out;
    }

    private static JSONObject result(boolean approved, String title, String message) throws JSONException {
        return new JSONObject().put("IsApproved", approved).put("TitleLabel", title).put("MessageLabel", message);
    }

    static JSONObject statusCheck(Ctx c) throws JSONException {
        State.Account a = c.account();
        if (a.lastCheckout == null) throw new Fail("There is no checkout to check.");
        return new JSONObject(a.lastCheckout.toString());
    }
}
