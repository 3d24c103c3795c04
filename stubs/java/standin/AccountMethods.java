// Stand-in for the app's server (NOT the real server): sign-in, sign-up, password reset and account settings.
package standin;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountMethods {
    static final Map<String, Ctx.Method> METHODS = Map.ofEntries(
            Map.entry("Login", AccountMethods::login),
            Map.entry("Validate", AccountMethods::validate),
            Map.entry("MarkMessageAsRead", AccountMethods::markMessageAsRead),
            Map.entry("GetSignUpSettings", AccountMethods::getSignUpSettings),
            Map.entry("SignUp", AccountMethods::signUp),
            Map.entry("GetSecurity", AccountMethods::getSecurity),
            Map.entry("SendPasswordReset", AccountMethods::sendPasswordReset),
            Map.entry("UpdateLogin", AccountMethods::updateLogin),
            Map.entry("GetUserDetail", AccountMethods::getUserDetail),
            Map.entry("SaveAccount", AccountMethods::saveAccount),
            Map.entry("UpdateSecurity", AccountMethods::updateSecurity),
            Map.entry("CloseAccount", AccountMethods::closeAccount));

    private static final long RESET_CODE_LIFETIME_MS = 30 * 60 * 1000;

    private AccountMethods() {
    }

    static JSONObject login(Ctx c) throws JSONException {
        JSONObject r = c.obj("loginRequest");
        if (Ctx.bool(r, "IsLogout")) {
            c.st.authKeys.remove(c.authKey);
            return new JSONObject();
        }
        State.Account a = c.st.accountByEmail(Ctx.str(r, "EmailAddress"));
        if (a == null || !a.password.equals(Ctx.raw(r, "Password")))
            throw new Fail(1, "The email address or password you entered is incorrect.");
        if (a.closed) throw new Fail(3, "This account has been closed.");
        String key = UUID.randomUUID().toString().replace("-", "");
        c.st.authKeys.put(key, a.id);
        c.recordId = a.id;
        return new JSONObject().put("AuthKey", key).put("TermsVersion", c.st.termsVersion)
                .put("Messages", new JSONArray(a.unread)).put("FirstName", a.first).put("LastName", a.last);
    }

    static JSONObject validate(Ctx c) throws JSONException {
        State.Account a = c.account();
        return new JSONObject().put("TermsVersion", c.st.termsVersion).put("Messages", new JSONArray(a.unread));
    }

    static JSONObject markMessageAsRead(Ctx c) throws JSONException {
        State.Account a = c.account();
        String code = Ctx.str(c.body, "messageCode");
        boolean known = false;
        for (int i = 0; i < c.st.messages.length(); i++)
            known |= c.st.messages.getJSONObject(i).getString("MessageCode").equals(code);
        if (!known) throw new Fail("That message does not exist.");
        a.unread.remove(code);
        return new JSONObject().put("Messages", new JSONArray(a.unread));
    }

    static JSONObject getSignUpSettings(Ctx c) throws JSONException {
        String email = Ctx.str(c.obj("emailRequest"), "EmailAddress");
        checkEmail(email);
        if (c.st.openAccount(email) != null)
            throw new Fail("An account already exists for this email address. Please log in or reset your password.");
        return settings(c.st);
    }

    private static JSONObject settings(State st) throws JSONException {
        JSONObject s = new JSONObject();
        for (Iterator<String> it = st.signUp.keys(); it.hasNext(); ) {
            String k = it.next();
            s.put(k, st.signUp.get(k));
        }
        return s;
    }

    static JSONObject signUp(Ctx c) throws JSONException {
        JSONObject s = c.obj("signUp");
        JSONObject acc = s.optJSONObject("AccountInfo"), ad = s.optJSONObject("AddressInfo");
        JSONObject login = s.optJSONObject("LoginInfo"), sec = s.optJSONObject("SecurityInfo");
        String email = Ctx.str(login, "EmailAddress");
        checkEmail(email);
        if (c.st.openAccount(email) != null) throw new Fail("An account already exists for this email address.");
        String password = Ctx.raw(login, "Password");
        checkPassword(password);
        State.Account a = new State.Account();
        a.email = email;
        a.password = password;
        setAccountFields(c.st, a, acc, true);
        String question = Ctx.str(sec, "SecurityQuestion"), answer = Ctx.str(sec, "SecurityAnswer");
        checkSecurity(c.st, question, answer);
        a.secQ = question;
        a.secA = answer;
        State.Address address = BillingMethods.readAddress(ad, new State.Address());
        address.id = c.st.newId();
        address.primary = true;
        address.primaryShipping = true;
        if (address.description.isEmpty()) address.description = "Default Address";
        a.addresses.add(address);
        for (int i = 0; i < c.st.messages.length(); i++) {
            JSONObject m = c.st.messages.getJSONObject(i);
            if (m.optBoolean("ForNewAccounts")) a.unread.add(m.getString("MessageCode"));
        }
        a.id = c.st.newId();
        c.st.accounts.put(a.id, a);
        c.recordId = a.id;
        return new JSONObject();
    }

    static JSONObject getSecurity(Ctx c) throws JSONException {
        JSONObject li = c.obj("loginInfo");
        State.Account a = c.st.openAccount(Ctx.str(li, "EmailAddress"));
        if (a == null) throw new Fail("No account was found for that email address.");
        if (li.has("ValidationCode")) {
            checkResetCode(a, Ctx.str(li, "ValidationCode"));
            c.statusText = "The code is correct.";
            return new JSONObject();
        }
        if (a.secQ == null || a.secQ.isEmpty())
            throw new Fail("This account has no security question. Please contact your school district.");
        c.statusText = a.secQ;
        return new JSONObject().put("SecurityQuestion", a.secQ);
    }

    static JSONObject sendPasswordReset(Ctx c) {
        JSONObject li = c.obj("loginInfo");
        State.Account a = c.st.openAccount(Ctx.str(li, "EmailAddress"));
        if (a == null) throw new Fail("No account was found for that email address.");
        if (!a.secA.trim().equalsIgnoreCase(Ctx.str(li, "Password")))
            throw new Fail("The answer to your security question is incorrect.");
        a.resetCode = State.randomCode("0123456789", 6);
        a.resetExpires = System.currentTimeMillis() + RESET_CODE_LIFETIME_MS;
        System.out.println("[stand-in] password reset code for " + a.email + ": " + a.resetCode);
        System.setProperty("standin.resetCode." + a.email.toLowerCase(), a.resetCode);
        c.statusText = "A reset code was sent to " + a.email + ".";
        return new JSONObject();
    }

    /** Three forms: reset with a code (logged out), change password, change email (logged in). */
    static JSONObject updateLogin(Ctx c) {
        JSONObject lu = c.obj("loginUpload");
        if (lu.has("ValidationCode")) {
            State.Account a = c.st.openAccount(Ctx.str(lu, "EmailAddress"));
            if (a == null) throw new Fail("No account was found for that email address.");
            checkResetCode(a, Ctx.str(lu, "ValidationCode"));
            String password = Ctx.raw(lu, "Password");
            checkPassword(password);
            a.password = password;
            a.resetCode = null;
            c.st.authKeys.values().removeIf(id -> id == a.id);
            System.clearProperty("standin.resetCode." + a.email.toLowerCase());
            return new JSONObject();
        }
        State.Account a = c.account();
        if (lu.has("Password")) {
            String password = Ctx.raw(lu, "Password");
            checkPassword(password);
            a.password = password;
        } else if (lu.has("EmailAddress")) {
            String email = Ctx.str(lu, "EmailAddress");
            checkEmail(email);
            State.Account other = c.st.openAccount(email);
            if (other != null && other != a) throw new Fail("Another account already uses this email address.");
            a.email = email;
        } else {
            throw new Fail("There is nothing to update.");
        }
        c.recordId = a.id;
        return new JSONObject();
    }

    static JSONObject getUserDetail(Ctx c) throws JSONException {
        State.Account a = c.account();
        State.District d = c.st.districts.get(a.district);
        return new JSONObject().put("EmailAddress", a.email).put("FirstName", a.first).put("LastName", a.last)
                .put("PhoneNumber", a.phone).put("TimeZone", a.timeZone).put("SecurityQuestion", a.secQ)
                .put("DistrictCode", a.district).put("DistrictName", d == null ? "" : d.name)
                .put("CanChangeDistrict", true).put("CanCloseAccount", true).put("SignUpSettings", settings(c.st))
                .put("AddressList", new JSONObject().put("AddressList", State.addressList(a)));
    }

    static JSONObject saveAccount(Ctx c) throws JSONException {
        State.Account a = c.account();
        setAccountFields(c.st, a, c.obj("accountUpload"), false);
        c.recordId = a.id;
        return new JSONObject();
    }

    static JSONObject updateSecurity(Ctx c) throws JSONException {
        State.Account a = c.account();
        JSONObject su = c.obj("securityUpload");
        String question = Ctx.str(su, "SecurityQuestion"), answer = Ctx.str(su, "SecurityAnswer");
        boolean keepAnswer = answer.matches("\\*+"); // the screen shows the stored answer as asterisks
        checkSecurity(c.st, question, keepAnswer ? a.secA : answer);
        a.secQ = question;
        if (!keepAnswer) a.secA = answer;
        return new JSONObject();
    }

    static JSONObject closeAccount(Ctx c) {
        State.Account a = c.account();
        a.closed = true;
        for (State.Student s : c.st.linked(a)) s.accountId = 0;
        for (State.Recurring r : a.recurring) r.active = false;
        a.cart.clear();
        c.st.authKeys.values().removeIf(id -> id == a.id);
        c.recordId = a.id;
        return new JSONObject();
    }

    // ---------------------------------------------------------------- checks

    /** Names, phone, time zone and district, shared by SignUp and SaveAccount. */
    private static void setAccountFields(State st, State.Account a, JSONObject in, boolean isNew) throws JSONException {
        String first = Ctx.str(in, "FirstName"), last = Ctx.str(in, "LastName");
        if (first.length() < 2 || first.length() > 50 || last.length() < 2 || last.length() > 50)
            throw new Fail("First and last name must be 2 to 50 characters.");
        String phone = Ctx.str(in, "PhoneNumber");
        String digits = phone.replaceAll("[\\s()\\-.+]", "");
        if (!digits.matches("\\d{7,11}")) throw new Fail("Please enter a phone number of 7 to 11 digits.");
        String district = Ctx.str(in, "DistrictCode");
        if (district.isEmpty() && isNew) throw new Fail("Please select a school district.");
        if (!district.isEmpty() && !st.districts.containsKey(district)) throw new Fail("The selected school district does not exist.");
        String zone = Ctx.str(in, "TimeZone");
        JSONArray zones = st.signUp.getJSONArray("TimeZones");
        if (zone.isEmpty()) zone = isNew ? zones.getString(0) : a.timeZone;
        boolean known = false;
        for (int i = 0; i < zones.length(); i++) known |= zones.getString(i).equals(zone);
        if (!known) throw new Fail("Please select a time zone.");
        a.first = first;
        a.last = last;
        a.phone = digits;
        a.timeZone = zone;
        if (!district.isEmpty()) a.district = district;
    }

    private static void checkSecurity(State st, String question, String answer) throws JSONException {
        JSONArray qs = st.signUp.getJSONArray("SecurityQuestions");
        boolean known = false;
        for (int i = 0; i < qs.length(); i++) known |= qs.getString(i).equals(question);
        if (!known) throw new Fail("Please select a security question.");
        if (answer.length() < 3 || answer.length() > 255) throw new Fail("The security answer must be at least 3 characters.");
    }

    static void checkEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address.");
    }

    static void checkPassword(String password) {
        if (password.length() < 8 || password.length() > 20) throw new Fail("Passwords must be 8 to 20 characters long.");
    }

    private static void checkResetCode(State.Account a, String code) {
        if (a.resetCode == null || System.currentTimeMillis() > a.resetExpires || !a.resetCode.equals(code))
            throw new Fail("The code is incorrect or has expired. Please request a new one.");
    }
}
