/*
 * Exercises the students screens of MainActivity under Robolectric: the student list, a student's
 * info and barcode pages, the district selector and the student finder. Each test opens the
 * activity, waits for asynchronous work through waitFor or idle, and checks what the views show.
 * The tests also use call to change or read the patron list directly, then compare it with what
 * the screens show. The private helpers find the fragment in the main container, wait until a list
 * has laid out an exact row count, tap rows, and find the showing dialog that contains a given
 * text.
 */
package com.bridenia.mediax.ezschoolpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;

import com.bridenia.mediax.ezschoolpay.Helpers.BarcodeView;
import com.bridenia.mediax.ezschoolpay.Helpers.RoundedImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

public class StudentsTest extends AppTestBase {

    /**
     * Whatever fragment sits in the main container now; it changes with each navigation, so
     * callers look it up again rather than keeping it.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frag_container);
    }

    private static ListView list(MainActivity main, int id, int rows) {
        // Waits for both the adapter count and the laid-out child count to equal rows, because
        // rowText and tap read children by index and would fail on rows not yet built.
        waitFor(rows + " rows", () -> {
            View v = shown(main) == null ? null : shown(main).getView();
            ListView lv = v == null ? null : v.findViewById(id);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == rows && lv.getChildCount() == rows;
        });
        // Looks the view up again after waiting, since the fragment found at the start may have
        // been replaced while waiting.
        return shown(main).getView().findViewById(id);
    }

    private static String rowText(ListView lv, int i, int id) {
        return ((TextView) lv.getChildAt(i).findViewById(id)).getText().toString();
    }

    private static void tap(ListView lv, int i) {
        // Passes the row view, its position and its item id, as a real click would, then idles so
        // any fragment change it triggers has run before the caller looks.
        lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
        idle();
    }

    private static AlertDialog dialogSaying(String text) {
        // Matches on text as well as isShowing, so an older dialog that is still the latest one
        // cannot satisfy a wait meant for the next one.
        waitFor("dialog " + text, () -> latestDialog() != null && latestDialog().isShowing()
                && dialogText(latestDialog()).contains(text));
        return latestDialog();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void listShowsStudentsWithPhotosAndReloadShowsAnEmptyAccount() throws Exception {
        MainActivity main = openMain();
        // Photos load after the rows, so the check below waits for the rounded drawable instead of
        // reading it at once.
        ListView lv = list(main, R.id.students_list_view, 2);
        assertEquals("Emma Carter", rowText(lv, 0, R.id.studentNameTitle));
        assertEquals("$12.50", rowText(lv, 0, R.id.studentBalanceTitle));
        assertEquals("Noah Carter", rowText(lv, 1, R.id.studentNameTitle));
        assertEquals("$3.75", rowText(lv, 1, R.id.studentBalanceTitle));
        RoundedImageView photo = lv.getChildAt(1).findViewById(R.id.studentImageView);
        waitFor("photo", () -> photo.getDrawable() instanceof RoundedBitmapDrawable);

        // Unlinking patron 1001 directly and then reloading must drop Emma, the first row, while
        // the same ListView instance stays in use.
        call("UnlinkPatron", new JSONObject().put("patronID", 1001));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
        waitFor("reloaded", () -> lv.getChildCount() == 1 && rowText(lv, 0, R.id.studentNameTitle).equals("Noah Carter"));
        call("UnlinkPatron", new JSONObject().put("patronID", 2001));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
        // The empty state needs both the "No students" view and the progress view gone, so a
        // reload still in flight does not count.
        waitFor("empty view", () -> shows(main, R.id.noitems_view, "No students")
                && main.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        assertEquals(0, lv.getAdapter().getCount());
    }

    private static boolean photosShown(ListView lv) {
        // With no children the loop passes, but the count check below still returns false.
        for (int i = 0; i < lv.getChildCount(); i++)
            if (!(((RoundedImageView) lv.getChildAt(i).findViewById(R.id.studentImageView)).getDrawable() instanceof RoundedBitmapDrawable))
                return false;
        return lv.getChildCount() == 2;
    }

    /** With real drawing, the photos are read back from the app's cache when the list is drawn again. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cachedPhotosShowWithRealDrawing() throws Exception {
        MainActivity main = openMain();
        ListView lv = list(main, R.id.students_list_view, 2);
        waitFor("photos", () -> photosShown(lv));
        // Keeps the first row view so the wait below only passes once the reload has built new
        // rows and their photos have shown again.
        View before = lv.getChildAt(0);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
        waitFor("photos again", () -> lv.getChildAt(0) != before && photosShown(lv));
        tap(lv, 0);
        // Checked with no wait: the info page's photo must already be set once the tap has idled.
        assertTrue(((RoundedImageView) main.findViewById(R.id.student_image_view)).getDrawable() instanceof RoundedBitmapDrawable);
    }

    @Test
    public void studentPageShowsTheBarcodeAndUnlinks() throws Exception {
        MainActivity main = openMain();
        tap(list(main, R.id.students_list_view, 2), 0);
        assertTrue(shown(main) instanceof StudentInfoFragment);
        assertTrue(shows(main, R.id.student_name_text, "Emma Carter"));
        assertTrue(shows(main, R.id.student_balance_text, "$12.50"));

        main.findViewById(R.id.barcode_button).performClick();
        waitFor("barcode", () -> main.getSupportFragmentManager().findFragmentByTag("barcode") != null);
        View page = ((BarcodeFragment) main.getSupportFragmentManager().findFragmentByTag("barcode")).getView();
        assertEquals("Emma Carter", ((TextView) page.findViewById(R.id.student_name_text)).getText().toString());
        // Trimmed because only the digits are compared, not any padding around them.
        assertEquals("100234", ((TextView) page.findViewById(R.id.bacode_text)).getText().toString().trim());
        BarcodeView bars = page.findViewById(R.id.barcodeView);
        // Gives the barcode a 400 by 100 size so it has room to draw outside any real layout.
        bars.layout(0, 0, 400, 100);
        float[] black = new float[2];
        // The canvas only counts drawRect calls and adds up their widths. For example, 30 bars of
        // 4 pixels each make 120, which passes, while a blank or solid strip would not.
        bars.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                black[0]++;
                black[1] += right - left;
            }
        });
        assertTrue("bars: " + black[0] + ", width " + black[1], black[0] > 10 && black[1] > 50 && black[1] < 350);
        page.findViewById(R.id.done_button).performClick();
        waitFor("barcode closed", () -> main.getSupportFragmentManager().findFragmentByTag("barcode") == null);

        main.findViewById(R.id.unlink_button).performClick();
        // The confirm dialog names the student, and the unlink is confirmed through its negative
        // button. The list then returns with one row.
        dialogSaying("unlink Emma Carter").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ListView lv = list(main, R.id.students_list_view, 1);
        assertEquals("Noah Carter", rowText(lv, 0, R.id.studentNameTitle));
        assertEquals(1, call("GetPatronList", new JSONObject()).getJSONArray("PatronList").length());
    }

    @Test
    public void theBarcodePageKeepsItsStudentAcrossARotation() throws Exception {
        MainActivity main = openMain();
        tap(list(main, R.id.students_list_view, 2), 0);
        main.findViewById(R.id.barcode_button).performClick();
        waitFor("barcode", () -> main.getSupportFragmentManager().findFragmentByTag("barcode") != null);
        // Robolectric's shadow holds the ActivityController in a private field, read here so the
        // activity can be recreated as on a rotation.
        ActivityController<MainActivity> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        MainActivity rotated = controller.recreate().get();
        idle();
        // The barcode fragment must come back by its tag in the new activity and show the same
        // student and number.
        View page = ((BarcodeFragment) rotated.getSupportFragmentManager().findFragmentByTag("barcode")).getView();
        assertEquals("Emma Carter", ((TextView) page.findViewById(R.id.student_name_text)).getText().toString());
        assertEquals("100234", ((TextView) page.findViewById(R.id.bacode_text)).getText().toString().trim());
    }

    private static void search(View root) {
        View button = root.findViewById(R.id.ds_search_button);
        // The button turns disabled while a search runs and enabled again when it ends. Checking
        // both shows that a search really started and finished.
        button.performClick();
        assertFalse(button.isEnabled());
        waitFor("search", button::isEnabled);
    }

    /** Opens the finder for the district at that row of the add-student screen. */
    private View finder(MainActivity main, int row) {
        // The district selector lists two districts here; tapping one opens the finder for it.
        tap(list(main, R.id.ds_list, 2), row);
        assertTrue(shown(main) instanceof StudentFinderFragment);
        return shown(main).getView();
    }

    @Test
    public void addStudentByNumberAfterSearchingTheDistricts() throws Exception {
        MainActivity main = openMain();
        list(main, R.id.students_list_view, 2);
        main.findViewById(R.id.add_student_button).performClick();
        waitFor("district selector", () -> shown(main) instanceof DistrictSelector);
        ListView districts = list(main, R.id.ds_list, 2);
        assertEquals("Twin Cedars School District", rowText(districts, 0, R.id.ds_district_text));
        assertEquals("Lake View Unified School District", rowText(districts, 1, R.id.ds_district_text));

        View root = shown(main).getView();
        // Shows the extra city and state fields used below.
        root.findViewById(R.id.search_show_more_button).performClick();
        type(root, R.id.ds_form_city, "port");
        type(root, R.id.ds_form_state, "or");
        search(root);
        // Partial city and state text narrows the districts to this single match.
        assertEquals("Harbor Ridge School District", rowText(list(main, R.id.ds_list, 1), 0, R.id.ds_district_text));
        type(root, R.id.ds_form_city, "");
        type(root, R.id.ds_form_state, "");
        // City and state are cleared so only name and zip filter the second search; its single
        // result is Twin Cedars.
        type(root, R.id.ds_district_name, "school");
        type(root, R.id.ds_form_zip, "627");
        search(root);
        tap(list(main, R.id.ds_list, 1), 0);

        View form = shown(main).getView();
        assertTrue(shows(main, R.id.district_name_text, "Twin Cedars School District"));
        View add = form.findViewById(R.id.search_button);
        type(form, R.id.student_name_field, "C");
        type(form, R.id.student_id_field, "100235");
        // A one-letter name keeps the add button disabled even with an ID filled in.
        assertFalse(add.isEnabled());
        type(form, R.id.student_name_field, "Carter");
        assertTrue(add.isEnabled());
        add.performClick();
        waitFor("students", () -> shown(main) instanceof StudentsFragment);
        ListView lv = list(main, R.id.students_list_view, 3);
        // The new student shows as the second row, with a zero balance.
        assertEquals("Liam Carter", rowText(lv, 1, R.id.studentNameTitle));
        assertEquals("$0.00", rowText(lv, 1, R.id.studentBalanceTitle));
    }

    @Test
    public void addStudentByBirthDateAsksForTheLockCode() throws Exception {
        MainActivity main = openMain();
        list(main, R.id.students_list_view, 2);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.add_student));
        View form = finder(main, 0);
        View add = form.findViewById(R.id.search_button);
        // Switches the finder to the name and birth-date form, where add stays disabled until a
        // date is chosen.
        form.findViewById(R.id.student_date_button).performClick();
        type(form, R.id.student_first_name_field, "Ava");
        type(form, R.id.student_last_name_field, "Nguyen");
        assertFalse(add.isEnabled());
        form.findViewById(R.id.date_select_button).performClick();
        AlertDialog picker = dialogSaying("Birth Date");
        ((DatePicker) shadowOf(picker).getView()).updateDate(2013, 10, 20);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("date chosen", add::isEnabled);
        String chosen = ((TextView) form.findViewById(R.id.date_select_button)).getText().toString();
        form.findViewById(R.id.date_select_button).performClick();
        picker = dialogSaying("Birth Date");
        ((DatePicker) shadowOf(picker).getView()).updateDate(2014, 0, 5);
        // Back dismisses the picker without taking its new date.
        picker.onBackPressed();
        assertEquals("Back keeps the chosen date", chosen, ((TextView) form.findViewById(R.id.date_select_button)).getText().toString());

        add.performClick();
        AlertDialog ask = dialogSaying("Link Lock Code");
        ((EditText) shadowOf(ask).getView()).setText("0000");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialogSaying("incorrect").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("add enabled", add::isEnabled);

        add.performClick();
        ask = dialogSaying("Link Lock Code");
        ((EditText) shadowOf(ask).getView()).setText("4821");
        // The right code links the student and returns to the list, with the new student as the
        // second row.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("students", () -> shown(main) instanceof StudentsFragment);
        assertEquals("Ava Nguyen", rowText(list(main, R.id.students_list_view, 3), 1, R.id.studentNameTitle));
    }

    @Test
    public void aStudentOfAnotherDistrictOrAccountIsRefused() throws Exception {
        MainActivity main = openMain();
        list(main, R.id.students_list_view, 2);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.add_student));
        View form = finder(main, 1);
        // This district's finder hides the toggle, leaving only the name and ID form.
        assertEquals(View.GONE, form.findViewById(R.id.student_finder_toggle).getVisibility());
        type(form, R.id.student_name_field, "Patel");
        type(form, R.id.student_id_field, "100250");
        form.findViewById(R.id.search_button).performClick();
        dialogSaying("No student in Lake View").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Goes back to the district selector so the same student can be tried in the other
        // district.
        main.defaultPopFromCurrentStack();
        View tcsd = finder(main, 0);
        type(tcsd, R.id.student_name_field, "Patel");
        type(tcsd, R.id.student_id_field, "100250");
        tcsd.findViewById(R.id.search_button).performClick();
        // There the ID matches, but the student belongs to another account, so it is refused.
        dialogSaying("another account");
        // The server still holds two patrons, so neither refusal linked anyone.
        assertEquals(2, call("GetPatronList", new JSONObject()).getJSONArray("PatronList").length());
    }
}
