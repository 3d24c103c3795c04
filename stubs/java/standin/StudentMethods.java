// Stand-in for the app's server (NOT the real server): districts and the students linked to an account.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StudentMethods {
    static final Map<String, Ctx.Method> METHODS = Map.of(
            "GetDistrictList", StudentMethods::getDistrictList,
            "GetPatronList", StudentMethods::getPatronList,
            "LinkPatronGetPatronList", StudentMethods::linkPatron,
            "UnlinkPatron", StudentMethods::unlinkPatron);

    /** StatusID the app answers by asking for the student's link lock code. */
    static final int LOCK_CODE_NEEDED = 90;

    private StudentMethods() {
    }

    /** LinkedOnly: the account's districts (none when logged out); else a substring search. */
    static JSONObject getDistrictList(Ctx c) throws JSONException {
        JSONObject s = c.obj("search");
        List<State.District> found = new ArrayList<>();
        if (Ctx.bool(s, "LinkedOnly")) {
            if (c.acct != null) found.addAll(c.st.linkedDistricts(c.acct));
        } else {
            for (State.District d : c.st.districts.values())
                if (has(d.name, Ctx.str(s, "Name")) && has(d.city, Ctx.str(s, "City"))
                        && has(d.state, Ctx.str(s, "State")) && has(d.zip, Ctx.str(s, "ZipCode")))
                    found.add(d);
        }
        JSONArray list = new JSONArray();
        for (State.District d : found) list.put(State.districtRow(d));
        return new JSONObject().put("DistrictList", list);
    }

    private static boolean has(String value, String part) {
        return value.toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
    }

    static JSONObject getPatronList(Ctx c) throws JSONException {
        return new JSONObject().put("PatronList", c.st.patronList(c.account()));
    }

    /**
     * Inside the chosen district only: LastName + StudentNumber, or FirstName + LastName + BirthDate
     * where the district allows it. A missing lock code answers 90 (the app then asks for it); a
     * wrong one answers 91 with a message, since the app shows no text for 90.
     */
    static JSONObject linkPatron(Ctx c) throws JSONException {
        State.Account a = c.account();
        JSONObject s = c.obj("search");
        State.District d = c.st.districts.get(Ctx.str(s, "DistrictCode"));
        if (d == null) throw new Fail("Please select a school district.");
        String last = Ctx.str(s, "LastName"), number = Ctx.str(s, "StudentNumber");
        String first = Ctx.str(s, "FirstName"), birth = Ctx.str(s, "BirthDate");
        boolean byNumber = !number.isEmpty();
        if (!byNumber) {
            if (birth.isEmpty()) throw new Fail("Please enter the student number, or the first name and birth date.");
            if (!d.birthDateLink) throw new Fail(d.name + " does not allow finding students by birth date. Please use the student number.");
        }
        if (last.isEmpty()) throw new Fail("Please enter the student's last name.");
        State.Student found = null;
        for (State.Student st : c.st.students.values()) {
            if (!st.district.equals(d.code) || !st.last.equalsIgnoreCase(last)) continue;
            if (byNumber ? st.number.equals(number) : st.first.equalsIgnoreCase(first) && st.birthDate.equals(birth)) found = st;
        }
        if (found == null) throw new Fail("No student in " + d.name + " matches that information. Please check it and try again.");
        if (found.accountId == a.id) throw new Fail(found.name() + " is already linked to your account.");
        if (found.accountId != 0) throw new Fail("This student is already linked to another account. Please contact your school district.");
        if (!found.lockCode.isEmpty()) {
            String code = Ctx.str(s, "LinkLockCode");
            if (code.isEmpty()) throw new Fail(LOCK_CODE_NEEDED, "A link lock code is required to add this student.");
            if (!code.equalsIgnoreCase(found.lockCode)) throw new Fail(91, "The link lock code is incorrect.");
        }
        found.accountId = a.id;
        c.recordId = found.id;
        return new JSONObject().put("PatronList", c.st.patronList(a));
    }

    /** Also drops the student's cart lines and recurring amounts. */
    static JSONObject unlinkPatron(Ctx c) throws JSONException {
        State.Account a = c.account();
        int id = Ctx.integer(c.body, "patronID");
        State.Student st = c.st.students.get(id);
        if (st == null || st.accountId != a.id) throw new Fail("That student is not linked to your account.");
        st.accountId = 0;
        a.cart.removeIf(l -> l.patronId == id);
        for (State.Recurring r : a.recurring) {
            r.patrons.remove(id);
            if (r.patrons.isEmpty()) r.active = false;
        }
        c.recordId = id;
        return new JSONObject().put("PatronList", c.st.patronList(a));
    }
}
