/*
 * Shows one store item, loads its full detail from the server, lets the user set it up, and saves
 * it to the cart. There are two kinds of form: a normal item form (quantity stepper, amount field
 * and one row per option) or, for meal-credit items, one amount row per student. onResume starts
 * getItemInfo when no detail is held. For meal credit the load then chains through getStudentList
 * and getStudentStoreValues before rendering; otherwise it renders at once. The server's JSON
 * objects act as the form model: rows write edits straight into them, validateForm re-reads them
 * to enable Save, and saveItem or saveMealCredit serialise them. Every request shares the requestJ
 * field, which allows one request at a time.
 */
package com.bridenia.mediax.ezschoolpay;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.PopUpSelectorFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.RemoteImageView;
import com.bridenia.mediax.ezschoolpay.Helpers.StudentRefillView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public fields are read when the view is built and when requests are made, so they need
 * values before the fragment is shown. Rows and callbacks keep the JSON objects as live
 * references, so an edit made anywhere is seen everywhere.
 */
public class StoreItemFragment extends NavFragment {
    /**
     * Summary of the item, shown in the header before the detail arrives. When cartID is not
     * positive, its ItemCode picks the item to load. If it has PriceText, that text replaces the
     * computed price range.
     */
    public JSONObject initialItemInfo;
    /**
     * The detail response object itself, kept whole. Besides MinPrice, MaxPrice, MaxQuantity and
     * OptionList, it receives the user's CurrentQuantity and CurrentPrice, so it is both the form
     * state and the save source. It stays null until the detail request succeeds, and validateForm
     * treats null as invalid.
     */
    private JSONObject fullItemInfo;
    /**
     * Above zero, the fragment edits an existing cart entry: the detail comes from
     * GetCartItemDetail, the buttons read "Save Changes" and "Cancel", and the value goes out as
     * CartItemID. Zero adds a new item and is sent as CartItemID 0.
     */
    public int cartID = 0;
    /**
     * Taken from fullItemInfo on the first render and then kept, so its option objects hold every
     * edit across rebuilds. Once it is non-null, renderItemOptions skips the one-time ChoiceCode
     * matching.
     */
    private JSONArray optionList;
    private ViewGroup itemContainer;
    private ViewGroup loadingContainer;
    private Button saveButton;
    private Button cancelButton;
    private ProgressBar saveProgressBar;
    /**
     * The single request in flight. Each load and save method returns at once while it is
     * non-null, so requests run one after another and repeated Save taps are ignored. The
     * callbacks set it back to null, and onStop kills it.
     */
    private JSRQ requestJ;
    /**
     * Set in getItemInfo when MinPrice differs from MaxPrice. Adds the free amount field and the
     * price range check.
     */
    private boolean requiresAmount = false;
    /**
     * Set in getItemInfo when MaxQuantity is above 1. Adds the quantity stepper and the quantity
     * check.
     */
    private boolean requiresQuantity = false;
    /**
     * Set in getItemInfo when the item code starts with "1-". Swaps the option form for the
     * per-student rows and routes Save to saveMealCredit.
     */
    private boolean isMealCredit = false;
    /**
     * Becomes true only when a student's amount changes to a new number, and is never reset. While
     * it is false, validateForm keeps Save disabled for meal-credit items, even if amounts are
     * already filled in from the cart.
     */
    private boolean hasChanged = false;
    /**
     * ChoiceList of the type-3 option whose OptionCode is "2-0". These are the same objects held
     * inside fullItemInfo. Local keys are added to each entry: StudentID by getStudentList and
     * value by getStudentStoreValues.
     */
    private JSONArray studentList;
    /**
     * PatronList from GetPatronList, used only to give StudentIDs to studentList entries by name.
     */
    private JSONArray fullStudentList;
    /**
     * Sent as districtCode when loading a new item's detail, and as DistrictCode on every item
     * saved.
     */
    public String districtCode = "";

    /**
     * Assigned to each StudentRefillView's vcListener, so a row's edits reach
     * studentChangedSetting along with that row's StudentID.
     */
    public interface ValueChangedListener { void ValueChanged(int studentID, double newValue); }

    /**
     * Fills the header, first from the summary in onCreateView and again from fullItemInfo once
     * the detail loads. Each field sits in its own try, so a missing key affects only its own
     * view. A missing ItemCodeLabel shows "Item Code: ..." and a missing Description shows
     * "Loading...", which covers a summary that lacks them. A null parent view does nothing.
     */
    private void showItemInfo(View parentView, JSONObject itemInfo) {
        if (parentView == null) return;

        try {
            RemoteImageView itemImageView = parentView.findViewById(R.id.storeImageView);
            // Any failure to read ItemCode leaves the image as it is and only logs.
            itemImageView.setImage(3, itemInfo.getString("ItemCode"));
        } catch (JSONException ex) {
            Log.w("JSON", ex.getLocalizedMessage());
        }

        try {
            TextView itemName = parentView.findViewById(R.id.itemNameText);
            itemName.setText(itemInfo.getString("ItemName"));
        } catch (JSONException ex) {
            Log.w("JSON", ex.getLocalizedMessage());
        }

        TextView codeLabel = parentView.findViewById(R.id.itemCodeText);
        try {
            String codeText = itemInfo.getString("ItemCodeLabel");
            codeLabel.setText(String.format("%s", codeText));
        } catch (JSONException ex) {
            codeLabel.setText("Item Code: ...");
            Log.w("JSON", ex.getLocalizedMessage());
        }

        TextView descText = parentView.findViewById(R.id.description_text);
        try {
            descText.setText(itemInfo.getString("Description"));
        } catch (JSONException ex) {
            descText.setText("Loading...");
            Log.w("JSON", ex.getLocalizedMessage());
        }

        try {
            TextView itemPriceText = parentView.findViewById(R.id.itemPriceText);
            // Without PriceText the price is blanked here. getItemInfo later writes its computed
            // price text into this same view.
            if (itemInfo.has("PriceText")) itemPriceText.setText(itemInfo.getString("PriceText"));
            else itemPriceText.setText("");
        } catch (JSONException ex) {
            Log.w("JSON", ex.getLocalizedMessage());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the view is built again while the fragment keeps its fields, fullItemInfo is
        // already set. The form is then rebuilt from the kept objects, and onResume does not fetch
        // again.
        View view = inflater.inflate(R.layout.fragment_store_item, container, false);

        if (initialItemInfo != null) showItemInfo(view, initialItemInfo);
        loadingContainer = view.findViewById(R.id.loading_group);
        itemContainer = view.findViewById(R.id.item_container);
        saveButton = view.findViewById(R.id.save_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        saveProgressBar = view.findViewById(R.id.save_progress);
        // Save starts disabled. The validateForm call below keeps it so until the detail exists
        // and the form passes.
        saveProgressBar.setVisibility(View.GONE);
        saveButton.setEnabled(false);
        // Button labels switch to edit wording when an existing cart entry is opened.
        if (cartID > 0) saveButton.setText("Save Changes");
        saveButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                clearFocus();
                // Meal-credit items send one entry per student in a single list request. Other
                // items send the one configured item.
                if (isMealCredit) { saveMealCredit(); }
                else { saveItem(); }
            }});
        cancelButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
            }});
        // Cancel pops the current stack through MainActivity and does not stop a running request.
        if (cartID > 0) cancelButton.setText("Cancel");

        if (fullItemInfo != null) {
            // Rebuilds rows only from data already held. On first creation fullItemInfo is null
            // and rendering waits for the load.
            renderItemOptions();
        }
        validateForm();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The detail is fetched only while it is missing. getItemInfo's own requestJ guard stops a
        // second load if one is already running.
        if (fullItemInfo == null) getItemInfo();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Killing the request and clearing the field lets a later onResume start a new load if the
        // detail never arrived.
        if (requestJ != null) {
            requestJ.kill();
            requestJ = null;
        }
    }

    /**
     * Finds the first student whose StudentID matches and stores the new amount as its "value".
     * With duplicate IDs, for example several unmatched students left at 0, only the earliest
     * entry is updated. hasChanged is set only when the number really differs: 5.0 to 5.0 leaves
     * it as is, 5.0 to 7.5 sets it. A missing "value" throws, is logged, and validation still
     * runs.
     */
    private void studentChangedSetting(int studentID, double newValue) {
        try {
            for (int i = 0; i < studentList.length(); i++) {
                JSONObject student = studentList.getJSONObject(i);
                if (student.getInt("StudentID") == studentID) {
                    if (newValue != student.getDouble("value")) {
                        hasChanged = true;
                    }
                    student.put("value", newValue);
                    break;
                }
            }
        } catch (JSONException ex) {
            Log.w("JSON", ex.getLocalizedMessage());
        }
        // Runs after every row edit, so the Save state follows the amounts.
        validateForm();
    }

    /**
     * Clears the container and rebuilds every row from the current JSON state, so it is safe to
     * call again after data changes. Any JSONException not caught inside ends the rebuild, leaving
     * the rows added before it in place.
     */
    private void renderItemOptions() {
        try {
            // The block below runs only on the first render, while optionList is still unset.
            if (optionList == null) {
                optionList = fullItemInfo.getJSONArray("OptionList");
                // Make sure select options have the correct data as current value updates
                for (int i = 0; i < optionList.length(); i++) {
                    final JSONObject option = optionList.getJSONObject(i);
                    try {
                        // For select options the server sends the chosen text but no ChoiceCode.
                        // The code copies the code of the choice whose ChoiceText equals
                        // CurrentValue, so saveItem sends a ChoiceCode even if the user never
                        // opens the picker. Example: CurrentValue "Large" and a choice {ChoiceText
                        // "Large", ChoiceCode "C9"} give the option ChoiceCode "C9". There is no
                        // break, so the last equal choice wins.
                        if (option.getInt("OptionTypeID") == 3) {
                            JSONArray choiceList = option.getJSONArray("ChoiceList");
                            if (choiceList.length() > 0) {
                                for (int j = 0; j < choiceList.length(); j++) {
                                    JSONObject choice = choiceList.getJSONObject(j);
                                    if (choice.getString("ChoiceText").equals(option.getString("CurrentValue")))
                                        option.put("ChoiceCode", choice.getString("ChoiceCode"));
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        // A bad option only loses its own ChoiceCode matching, and the loop goes
                        // on to the next option.
                        Log.w("JSON", ex.getLocalizedMessage());
                    }
                }
            }

            itemContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // One StudentRefillView per student, labelled like "Student A ($5.00)" from ChoiceText
            // and ChoiceAmount. The "value" key comes from getStudentStoreValues; if it is not
            // there yet, getDouble throws and the outer catch stops the rebuild.
            if (isMealCredit) {
                for (int i = 0; i < studentList.length(); i++) {
                    JSONObject student = studentList.getJSONObject(i);
                    StudentRefillView view = (StudentRefillView)inflater.inflate(R.layout.list_store_item_student, itemContainer, false);
                    view.setName(String.format(Locale.getDefault(), "%s ($%.2f)", student.getString("ChoiceText"), student.getDouble("ChoiceAmount")));
                    view.setStudentID(student.getInt("StudentID"));
                    view.setValue(student.getDouble("value"));
                    view.vcListener = new ValueChangedListener() {
                        @Override
                        public void ValueChanged(int studentID, double newValue) {
                            studentChangedSetting(studentID, newValue);
                        }
                    };
                    // The separator is hidden only on the last row, so the list has no trailing
                    // line.
                    view.setSeparatorVisible(i != studentList.length() - 1);
                    itemContainer.addView(view);
                }
            } else {
                if (requiresQuantity) {
                    // Quantity stepper. A button at a bound is disabled and dimmed to 0.25 alpha.
                    // Example with MaxQuantity 3: at quantity 1 only up works, at 2 both work, and
                    // at 3 only down works.
                    View view = inflater.inflate(R.layout.list_store_item_quantity, itemContainer, false);

                    final TextView qtv = view.findViewById(R.id.quantity_text);
                    final ImageButton upButton = view.findViewById(R.id.increase_button);
                    final ImageButton downButton = view.findViewById(R.id.decrease_button);
                    try {
                        qtv.setText(String.format(Locale.getDefault(), "%d", fullItemInfo.getInt("CurrentQuantity")));
                    } catch (JSONException ex) {
                        Log.w("JSON", ex.getLocalizedMessage());
                    }
                    // These reads sit outside the inner try, so a missing key jumps to the outer
                    // catch and the stepper row is never added. getItemInfo has already made
                    // CurrentQuantity at least 1.
                    final int maxQuantity = fullItemInfo.getInt("MaxQuantity");
                    final int currentQuantity = fullItemInfo.getInt("CurrentQuantity");
                    if (currentQuantity >= maxQuantity) { upButton.setEnabled(false); upButton.setAlpha(0.25f); }
                    if (currentQuantity <= 1) { downButton.setEnabled(false); downButton.setAlpha(0.25f); }

                    upButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                            try {
                                // The handlers re-read both values from fullItemInfo on each tap
                                // instead of using the captured finals, so they always act on the
                                // latest stored quantity.
                                int max = fullItemInfo.getInt("MaxQuantity");
                                int current = fullItemInfo.getInt("CurrentQuantity");
                                if (current < max) {
                                    current++;
                                    fullItemInfo.put("CurrentQuantity", current);
                                    qtv.setText(String.format(Locale.getDefault(), "%d", current));
                                }
                                // Since the count rises only while below max, going from max-1 to
                                // max disables up on that tap, and any count above 1 turns down
                                // back on.
                                if (current == max) { v.setEnabled(false); v.setAlpha(0.25f); }
                                if (current > 1) { downButton.setEnabled(true); downButton.setAlpha(1.0f); }
                                validateForm();
                            } catch (JSONException ex) {
                                Log.w("JSON", ex.getLocalizedMessage());
                            }
                        }});

                    downButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                            try {
                                int max = fullItemInfo.getInt("MaxQuantity");
                                int current = fullItemInfo.getInt("CurrentQuantity");
                                if (current > 1) {
                                    current--;
                                    fullItemInfo.put("CurrentQuantity", current);
                                    qtv.setText(String.format(Locale.getDefault(), "%d", current));
                                }
                                // Mirrors the up handler: reaching 1 disables down, and any count
                                // below max turns up back on.
                                if (current <= 1) { v.setEnabled(false); v.setAlpha(0.25f); }
                                if (current < max) { upButton.setEnabled(true); upButton.setAlpha(1.0f); }
                                validateForm();
                            } catch (JSONException ex) {
                                Log.w("JSON", ex.getLocalizedMessage());
                            }
                        }});
                    itemContainer.addView(view);
                }

                if (requiresAmount) {
                    // Free amount field, shown only when the price has a range. It opens with
                    // CurrentPrice to two decimals, and each edit writes the parsed value back.
                    View view = inflater.inflate(R.layout.list_store_item_amount, itemContainer, false);
                    EditText amountText = view.findViewById(R.id.select_amount);
                    try {
                        // Locale.US keeps the dot that Double.valueOf below reads back.
                        amountText.setText(String.format(Locale.US, "%.2f", fullItemInfo.getDouble("CurrentPrice")));
                    } catch (JSONException ex) {
                        Log.w("JSON", ex.getLocalizedMessage());
                    }
                    amountText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }
                        @Override
                        public void afterTextChanged(Editable s) {
                            try {
                                // An empty field stores 0.00 and text that will not parse also
                                // stores 0.00. For example "1,5" throws NumberFormatException and
                                // becomes 0.00, which then fails the range check when MinPrice is
                                // above zero.
                                if (s.toString().equals("")) fullItemInfo.put("CurrentPrice", 0.00);
                                else fullItemInfo.put("CurrentPrice", Double.valueOf(s.toString()));
                                validateForm();
                            } catch (JSONException ex) {
                                Log.w("JSON", ex.getLocalizedMessage());
                            } catch (NumberFormatException ex2){
                                try {
                                    fullItemInfo.put("CurrentPrice", 0.00);
                                    validateForm();
                                } catch (JSONException ex) {
                                    Log.w("JSON", ex2.getLocalizedMessage());
                                }
                            }
                        }});

                    amountText.setOnEditorActionListener(new TextView.OnEditorActionListener() { @Override public boolean onEditorAction(TextView tv, int actionID, KeyEvent ke) {
                            // Done clears focus. Returning false leaves the action unconsumed, so
                            // the editor's default handling still runs.
                            if (actionID == EditorInfo.IME_ACTION_DONE) clearFocus();
                            return false;
                      }});
                    itemContainer.addView(view);
                }

                // One row per option, chosen by OptionTypeID. Type 1 is a switch, type 3 a choice
                // picker, type 2 an amount field or a text editor depending on UseAmounts, and any
                // other type an info row showing only the name. Each interactive row writes into
                // its own option object.
                for (int i = 0; i < optionList.length(); i++) {
                    final JSONObject option = optionList.getJSONObject(i);
                    View view;
                    switch (option.getInt("OptionTypeID")) {
                        case 1: // Check option
                            view = inflater.inflate(R.layout.list_store_item_check, itemContainer, false);
                            String optionLabel = option.getString("OptionName");
                            double choiceAmount = option.getDouble("ChoiceAmount");
                            // The price suffix appears only above 0.0001, so a zero or near-zero
                            // amount shows no "+$0.00". Example: "Gift wrap" with 1.5 gives "Gift
                            // wrap (+$1.50)".
                            if (choiceAmount > 0.0001) optionLabel = String.format(Locale.getDefault(), "%s (+$%.2f)", optionLabel, choiceAmount);
                            view.findViewById(R.id.required_view).setVisibility(option.getBoolean("IsRequired") ? View.VISIBLE : View.GONE);
                            ((TextView)view.findViewById(R.id.select_title)).setText(optionLabel);

                            Switch optionSwitch = view.findViewById(R.id.select_switch);
                            // CurrentValue is read as a boolean here, and the listener stores the
                            // new boolean back into the same key.
                            optionSwitch.setChecked(option.getBoolean("CurrentValue"));
                            optionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    try {
                                        option.put("CurrentValue", b);
                                    } catch (JSONException ex) {
                                        Log.e("JSON", ex.getLocalizedMessage());
                                    }
                                }
                            });
                            break;
                        case 3: // Select option
                            view = inflater.inflate(R.layout.list_store_item_select, itemContainer, false);
                            view.findViewById(R.id.required_view).setVisibility(option.getBoolean("IsRequired") ? View.VISIBLE : View.GONE);
                            ((TextView)view.findViewById(R.id.select_title)).setText(option.getString("OptionName"));
                            ((TextView)view.findViewById(R.id.select_value_text)).setText(option.getString("CurrentValue"));
                            final View fView = view;
                            // The picker is built on each tap from ChoiceList, with each label
                            // getting a price suffix above 0.0001. optionNum indexes ChoiceList in
                            // the same order as the labels. A choice stores its ChoiceText as
                            // CurrentValue and its ChoiceCode, updates the row text through fView,
                            // and revalidates. An empty ChoiceList opens nothing.
                            view.findViewById(R.id.select_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ArrayList<String> options = new ArrayList<>();
                                    try {
                                        final JSONArray subOptions = option.getJSONArray("ChoiceList");
                                        if (subOptions.length() > 0) {
                                            for (int i = 0; i < subOptions.length(); i++) {
                                                JSONObject subOption = subOptions.getJSONObject(i);
                                                String choiceLabel = subOption.getString("ChoiceText");
                                                double choiceAmount = subOption.getDouble("ChoiceAmount");
                                                if (choiceAmount > 0.0001) choiceLabel = String.format(Locale.getDefault(), "%s (+$%.02f)", choiceLabel, choiceAmount);
                                                options.add(choiceLabel);
                                            }
                                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                                            PopUpSelectorFragment selector = new PopUpSelectorFragment();
                                            selector.setItems(options);
                                            selector.setOnOptionSelectedListener(new PopUpSelectorFragment.OnOptionSelectedListener() { @Override
                                                public void onOptionSelected(int optionNum) {
                                                    try {
                                                        String optionText = subOptions.getJSONObject(optionNum).getString("ChoiceText");
                                                        option.put("CurrentValue", optionText);
                                                        option.put("ChoiceCode", subOptions.getJSONObject(optionNum).getString("ChoiceCode"));
                                                        ((TextView)fView.findViewById(R.id.select_value_text)).setText(subOptions.getJSONObject(optionNum).getString("ChoiceText"));
                                                        validateForm();
                                                    } catch (JSONException ex) {
                                                        Log.e("JSON", ex.getLocalizedMessage());
                                                    }
                                                }});
                                            selector.show(ft, "selector");
                                        }
                                    } catch (JSONException ex) {
                                        Log.e("JSON", ex.getLocalizedMessage());
                                    }
                                }


                            });
                            break;
                        case 2: // Amount or text option
                            // With UseAmounts the raw text is stored unparsed as CurrentValue.
                            // validateForm only checks that a required one is not empty.
                            if (option.getBoolean("UseAmounts")) {
                                view = inflater.inflate(R.layout.list_store_item_amount, itemContainer, false);
                                view.findViewById(R.id.required_view).setVisibility(option.getBoolean("IsRequired") ? View.VISIBLE : View.GONE);
                                ((TextView)view.findViewById(R.id.select_title)).setText(option.getString("OptionName"));
                                ((EditText)view.findViewById(R.id.select_amount)).setText(option.getString("CurrentValue"));
                                ((EditText)view.findViewById(R.id.select_amount)).addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        try {
                                            option.put("CurrentValue", s.toString());
                                            validateForm();
                                        } catch (JSONException ex) {
                                            Log.w("JSON", ex.getLocalizedMessage());
                                        }
                                    }});
                            } else {
                                // Text option. The row shows at most 24 characters of the value
                                // and the editor title at most 18, each followed by "..." when
                                // cut. Example: a 30-character value shows its first 24 characters
                                // plus "...". startValue is captured when the row is built, so the
                                // editor is seeded with the value as of the last rebuild.
                                final String startValue = option.getString("CurrentValue");
                                view = inflater.inflate(R.layout.list_store_item_select, itemContainer, false);
                                view.findViewById(R.id.required_view).setVisibility(option.getBoolean("IsRequired") ? View.VISIBLE : View.GONE);
                                ((TextView)view.findViewById(R.id.select_title)).setText(option.getString("OptionName"));
                                ((TextView)view.findViewById(R.id.select_value_text)).setText(startValue.length() > 24 ? String.format("%s...", startValue.substring(0, 24)) : startValue);
                                final String title = option.getString("OptionName").length() > 18 ? String.format("%s...", option.getString("OptionName").substring(0, 18)) : option.getString("OptionName");
                                view.findViewById(R.id.select_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

                                        // Saved text is written into CurrentValue. The editor is
                                        // pushed onto MainActivity's current stack rather than
                                        // shown as a popup.
                                        EnterTextFragment fragment = new EnterTextFragment();
                                        fragment.setText(startValue);
                                        fragment.setTitle(title);
                                        fragment.setOnTextSavedListener(new EnterTextFragment.OnTextSavedListener() { @Override
                                                public void textSaved(String newText) {
                                                try {
                                                    option.put("CurrentValue", newText);
                                                } catch (JSONException ex) {
                                                    Log.w("JSON", ex.getLocalizedMessage());
                                                }
                                            }});
                                        ((MainActivity) getActivity()).pushToCurrentFragmentStack(fragment);
                                }});

                            }
                            break;
                        default:
                            // Unknown option types get a read-only row and add nothing beyond what
                            // saveItem reads from the option itself.
                            view = inflater.inflate(R.layout.list_store_item_info, itemContainer, false);
                            ((TextView)view.findViewById(R.id.select_title)).setText(option.getString("OptionName"));
                            break;
                    }
                    itemContainer.addView(view);
                }
            }

        } catch (JSONException ex){
            Log.e("JSON", ex.getLocalizedMessage());
        }
    }

    /**
     * Recomputes Save's enabled state from the model alone and changes nothing else. Meal credit
     * needs hasChanged and at least one student above 0.0001, and any read error counts as
     * invalid. Other items need every required option's CurrentValue to be non-empty, CurrentPrice
     * within MinPrice..MaxPrice inclusive when an amount is required, and quantity from 1 to
     * MaxQuantity when a quantity is required. Example: MinPrice 5, MaxPrice 50 and 4.99 entered
     * leaves Save disabled.
     */
    private void validateForm() {
        boolean invalid = fullItemInfo == null;
        if (isMealCredit) {
            if (!hasChanged) invalid = true;
            boolean hasAtLeastOne = false;
            try {
                // Only one positive amount is needed. All-zero amounts keep Save disabled even
                // after edits.
                for (int i = 0; i < studentList.length(); i++) {
                    JSONObject student = studentList.getJSONObject(i);
                    if (student.getDouble("value") > 0.0001) {
                        hasAtLeastOne = true;
                        break;
                    }
                }
                if (!hasAtLeastOne) invalid = true;
            } catch (JSONException ex) {
                invalid = true;
            }
        } else {
            if (optionList != null) {
                for (int i = 0; i < optionList.length(); i++) {
                    try {
                        JSONObject option = optionList.getJSONObject(i);
                        if (option.getBoolean("IsRequired") && option.getString("CurrentValue").length() == 0) {
                            invalid = true;
                            break;
                        }
                    } catch (JSONException ex) {
                        Log.w("JSON", ex.getLocalizedMessage());
                        // An unreadable option marks the form invalid but the loop keeps going.
                        // That does not change the result, since invalid is never cleared.
                        invalid = true;
                    }
                }
            }

            if (requiresAmount && fullItemInfo != null) {
                try {
                    double currentPrice = fullItemInfo.getDouble("CurrentPrice");
                    // The bounds are inclusive: CurrentPrice equal to MinPrice or MaxPrice passes.
                    if (currentPrice < fullItemInfo.getDouble("MinPrice") || currentPrice > fullItemInfo.getDouble("MaxPrice")) invalid = true;
                } catch (JSONException ex) {
                    Log.w("JSON", ex.getLocalizedMessage());
                    invalid = true;
                }
            }

            if (requiresQuantity && fullItemInfo != null) {
                try {
                    int quantity = fullItemInfo.getInt("CurrentQuantity");
                    // Zero or negative quantities are rejected, as is anything above MaxQuantity.
                    if (quantity <= 0 || quantity > fullItemInfo.getInt("MaxQuantity")) invalid = true;
                } catch (JSONException ex) {
                    Log.w("JSON", ex.getLocalizedMessage());
                    invalid = true;
                }
            }
        }
        saveButton.setEnabled(!invalid);
    }

    /**
     * Locks both buttons while a save request runs. Both save callbacks pass true to unlock them
     * whatever the outcome.
     */
    private void setUIEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }

    /**
     * Builds one item per student, zero amounts included. Each carries a single option with
     * OptionCode "2-0", the student's ChoiceCode and the amount as Value, and the same amount as
     * Price. Example: two students at 10.0 and 0.0 produce two items priced 10.0 and 0.0 under
     * itemUploadList.ItemList, sent to SaveItemListGetCartList.
     */
    private void saveMealCredit() {
        if (requestJ != null) return;
        try {
            JSONObject data = new JSONObject();
            JSONObject itemUploadList = new JSONObject();
            JSONArray itemArray = new JSONArray();

            for (int i = 0; i < studentList.length(); i++) {
                JSONObject student = studentList.getJSONObject(i);
                JSONObject item = new JSONObject();
                JSONObject option = new JSONObject();
                JSONArray optionArray = new JSONArray();

                option.put("OptionCode", "2-0");
                option.put("ChoiceCode", student.getString("ChoiceCode"));
                option.put("Value", student.getDouble("value"));
                optionArray.put(option);

                item.put("ItemCode", fullItemInfo.getString("ItemCode"));
                item.put("Price", student.getDouble("value"));
                item.put("OptionList", optionArray);
                item.put("DistrictCode", districtCode);
                itemArray.put(item);
            }
            itemUploadList.put("ItemList", itemArray);
            data.put("itemUploadList", itemUploadList);

            setUIEnabled(false);
            // Besides being disabled, Save is dimmed and the progress bar shown. Both callbacks
            // undo all three.
            saveButton.setAlpha(0.2f);
            saveProgressBar.setVisibility(View.VISIBLE);

            requestJ = new JSRQ(getContext(), "SaveItemListGetCartList", data);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(@NonNull final JSONObject jsonObject) {
                    try {
                        JSONObject status = jsonObject.getJSONObject("Status");
                        // StatusID 0 means success: TotalQuantity goes to saveNewCartNumber and
                        // the whole response to goToCartWithItems on the UI thread. Any other
                        // status shows StatusText and keeps the user on this screen.
                        if (status.getInt("StatusID") == 0) {
                            // Success, update the cart count and go to the cart
                            final int totalQuantity = jsonObject.getInt("TotalQuantity");

                            getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                                    saveNewCartNumber(totalQuantity);
                                    goToCartWithItems(jsonObject, true);
                                }});
                        } else {
                            Helpers.StandardErrorMessage(getContext(),"Store Item", jsonObject.getJSONObject("Status").getString("StatusText"));
                        }
                    } catch (JSONException ex) {
                        // A readable status with a missing TotalQuantity ends here with the
                        // read-error message rather than navigating.
                        Helpers.StandardErrorMessage(getContext(), "Store Item", "Request failed, could not read important data object.");
                    } catch (Exception e) {
                        Helpers.StandardErrorMessage(getContext(), "Store Item", "Request failed, an unknown error ocurred.");
                        e.printStackTrace();
                    }

                    // Runs after the success path and every error path, so the buttons are always
                    // restored once the request ends.
                    getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                            setUIEnabled(true);
                            saveButton.setAlpha(1.0f);
                            saveProgressBar.setVisibility(View.GONE);
                    }});
                    // Clearing the field lets the user save again.
                    requestJ = null;
                }

                @Override
                public void onFailure(@NonNull String infoText, String jsonStr) {
                    // Connection failures show a fixed message, restore the buttons and clear the
                    // request, but do not leave the screen.
                    Helpers.StandardErrorMessage(getContext(),"Store Item", "Connection failed when attempting to add the item to your cart. Please try again.");
                    getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                            setUIEnabled(true);
                            saveButton.setAlpha(1.0f);
                            saveProgressBar.setVisibility(View.GONE);
                    }});
                    requestJ = null;
                }
            });
        } catch( Exception e ) { e.printStackTrace(); }
    }

    /**
     * Sends each option as Value (its CurrentValue as a string), OptionCode and ChoiceCode, using
     * an empty string when an option has none. The item gets CartItemID (0 for a new item),
     * ItemCode, CurrentPrice and CurrentQuantity. Quantity is read as a double, so 2 goes out as
     * 2.0. Posts to SaveItemGetCartList.
     */
    private void saveItem() {
        if (requestJ != null) return;
        try {
            JSONObject data = new JSONObject();
            JSONObject itemUpload = new JSONObject();
            JSONArray optionArray = new JSONArray();

            for (int i = 0; i < optionList.length(); i++) {
                JSONObject option = optionList.getJSONObject(i);
                JSONObject optionValue = new JSONObject();
                optionValue.put("Value", option.getString("CurrentValue")); // Option Value
                optionValue.put("OptionCode", option.getString("OptionCode")); // Option Code
                // Options never given a ChoiceCode, such as switches, text options and unmatched
                // selects, send "" instead of leaving the key out.
                optionValue.put("ChoiceCode", option.has("ChoiceCode") ? option.getString("ChoiceCode") : ""); // Choice Code, if exists
                optionArray.put(optionValue);
            }

            itemUpload.put("CartItemID", cartID);
            itemUpload.put("ItemCode", fullItemInfo.getString("ItemCode"));
            itemUpload.put("Price", fullItemInfo.getDouble("CurrentPrice"));
            itemUpload.put("Quantity", fullItemInfo.getDouble("CurrentQuantity"));
            itemUpload.put("OptionList", optionArray);
            itemUpload.put("DistrictCode", districtCode);
            data.put("itemUpload", itemUpload);

            setUIEnabled(false);
            saveButton.setAlpha(0.2f);
            saveProgressBar.setVisibility(View.VISIBLE);

            requestJ = new JSRQ(getContext(), "SaveItemGetCartList", data);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(@NonNull final JSONObject jsonObject) {
                    try {
                        JSONObject status = jsonObject.getJSONObject("Status");
                        if (status.getInt("StatusID") == 0) {
                            // Success, the response must contain the cart list
                            jsonObject.getJSONArray("CartGroupList");
                            final int totalQuantity = jsonObject.getInt("TotalQuantity");

                            getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                                    saveNewCartNumber(totalQuantity);
                                    goToCartWithItems(jsonObject, true);
                                }});
                        } else {
                            // A non-zero status shows the server's StatusText. The item stays on
                            // screen so it can be edited and saved again.
                            Helpers.StandardErrorMessage(getContext(),"Store Item",jsonObject.getJSONObject("Status").getString("StatusText"));
                        }
                    } catch (JSONException ex) {
                        Helpers.StandardErrorMessage(getContext(), "Store Item", "Request failed, could not read important data object.");
                    } catch (Exception e) {
                        Helpers.StandardErrorMessage(getContext(), "Store Item", "Request failed, an unknown error ocurred.");
                        e.printStackTrace();
                    }

                    getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                            setUIEnabled(true);
                            saveProgressBar.setVisibility(View.GONE);
                            saveButton.setAlpha(1.0f);
                    }});
                    requestJ = null;
                }

                @Override
                public void onFailure(@NonNull String infoText, String jsonStr) {
                    Helpers.StandardErrorMessage(getContext(),"Store Item", "Connection failed when attempting to add the item to your cart. Please try again.");
                    getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                            setUIEnabled(true);
                            saveButton.setAlpha(1.0f);
                            saveProgressBar.setVisibility(View.GONE);
                    }});
                    requestJ = null;
                }
            });
        } catch( Exception e ) { e.printStackTrace(); }
    }

    /**
     * Picks the endpoint: an existing cart entry loads by cartItemID, and a new item loads by the
     * summary's ItemCode and districtCode. The loading overlay stays up until rendering ends,
     * which for meal credit is after getStudentStoreValues.
     */
    private void getItemInfo() {
        if (requestJ != null) return;
        try {
            JSONObject data = new JSONObject();
            if (cartID > 0) {
                data.put("cartItemID", cartID);
                requestJ = new JSRQ(getContext(), "GetCartItemDetail", data);
            } else {
                data.put("itemCode", initialItemInfo.getString("ItemCode"));
                data.put("districtCode", districtCode);
                requestJ = new JSRQ(getContext(), "GetStoreItemDetail", data);
            }
            loadingContainer.setVisibility(View.VISIBLE);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(@NonNull final JSONObject jsonObject) {
                    try {
                        JSONObject status = jsonObject.getJSONObject("Status");
                        if (status.getInt("StatusID") == 0) {
                            // Success, keep the item detail and work out what the form needs
                            fullItemInfo = jsonObject;
                            // Price text rules: PriceText from the summary wins. Otherwise the
                            // text is "$min", with " - $max" added when the two differ and max is
                            // above 0.001. Examples: 5 and 25 give "$5.00 - $25.00"; 10 and 10
                            // give "$10.00".
                            final double min = fullItemInfo.getDouble("MinPrice");
                            final double max = fullItemInfo.getDouble("MaxPrice");
                            String priceText;
                            if (initialItemInfo.has("PriceText")) priceText = initialItemInfo.getString("PriceText");
                            else priceText = String.format(Locale.getDefault(), "$%.2f%s", fullItemInfo.getDouble("MinPrice"), min != max && max > 0.001 ? String.format(Locale.getDefault(), " - $%.2f", max) : "");
                            final String fullPrice = priceText;
                            requiresAmount = min != max;
                            // Exactly one unit can be bought when MaxQuantity is 1 or less, so no
                            // stepper is shown.
                            requiresQuantity = fullItemInfo.getInt("MaxQuantity") > 1;
                            isMealCredit = fullItemInfo.getString("ItemCode").matches("^1-.*$");
                            // Quantity defaults to 1 when it cannot be chosen or the server sent
                            // 0, so saveItem and validateForm always see a positive count.
                            // Example: MaxQuantity 1 gives CurrentQuantity 1 whatever the server
                            // sent.
                            if (!requiresQuantity || fullItemInfo.getInt("CurrentQuantity") == 0) fullItemInfo.put("CurrentQuantity", 1); // Default to one
                            // A fixed price is copied into CurrentPrice, so the save sends it and
                            // the range check passes with MinPrice equal to MaxPrice.
                            if (!requiresAmount) fullItemInfo.put("CurrentPrice", fullItemInfo.getDouble("MinPrice")); // Default price
                            if (isMealCredit) {
                                // Get student list
                                JSONArray options = fullItemInfo.getJSONArray("OptionList");
                                // If several options match type 3 and OptionCode "2-0", the last
                                // one gives studentList. A bad option is skipped with a log entry.
                                for (int i = 0; i < options.length(); i++) {
                                    JSONObject option = options.getJSONObject(i);
                                    try {
                                        if (option.getInt("OptionTypeID") == 3 && option.getString("OptionCode").equals("2-0")) {
                                            studentList = option.getJSONArray("ChoiceList");
                                        }
                                   } catch(JSONException ex) { Log.w("JSON", ex.getLocalizedMessage()); }
                                }
                            }

                            getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                                    View layout = getView();
                                    // The header is refreshed from the full detail, and the price
                                    // view is then overwritten with fullPrice, the text worked out
                                    // above.
                                    if (layout != null) showItemInfo(layout, fullItemInfo);

                                    if (isMealCredit) {
                                        // getStudentList returns at once while requestJ is set, so
                                        // it is cleared here before the chain goes on. Without
                                        // this, meal-credit items would never load their students.
                                        requestJ = null;
                                        if (layout != null) ((TextView) layout.findViewById(R.id.itemPriceText)).setText(fullPrice);
                                        getStudentList();
                                    } else {
                                        if (layout != null) ((TextView) layout.findViewById(R.id.itemPriceText)).setText(fullPrice);
                                        renderItemOptions();
                                        validateForm();
                                    }
                            }});
                        } else {
                            Log.e("STORE", "Failed to get store list " + jsonObject.getJSONObject("Status").getString("StatusText"));
                            Helpers.StandardErrorMessage(getContext(),"Store Error",jsonObject.getJSONObject("Status").getString("StatusText"));
                            // On a non-zero status the error is shown and the fragment is popped,
                            // since there is nothing to show.
                            getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});
                        }

                    } catch (JSONException ex) {
                        Log.e("STORE", "Failed to request, could not read important data JSON object");
                        Helpers.StandardErrorMessage(getContext(),"Store Error","Failed to complete request, could not read important data object");
                        getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});

                    } catch (Exception e) {
                        Log.e("STORE", "Failed to request, some other random exception");
                        Helpers.StandardErrorMessage(getContext(),"Store Error","Failed to complete request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});
                    }
                    // Meal-credit items keep the loading overlay until getStudentStoreValues
                    // finishes. Other items hide it here, because their form is already rendered.
                    requestJ = null;
                    if (!isMealCredit) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() { loadingContainer.setVisibility(View.GONE); }
                    });
               }

                @Override
                public void onFailure(@NonNull String infoText, String jsonStr) {
                    // A connection failure on the detail load leaves the screen, unlike a failed
                    // save.
                    Helpers.StandardErrorMessage(getContext(), "Store Error", "Failed to complete request due to a connection error.");
                    requestJ = null;
                    getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});
                }
            });
         } catch (Exception e) {
            // A failure before the request starts, for example a missing ItemCode in the summary,
            // only hides the overlay.
            e.printStackTrace();
            loadingContainer.setVisibility(View.GONE);
         }
    }

    /**
     * Loads the patron list, with a request body taken from a string resource. For each student it
     * resets StudentID to 0, then copies the PatronID of any patron whose PatronName equals the
     * student's ChoiceText exactly. The last matching patron wins and students without a match
     * keep 0. It then moves on to getStudentStoreValues.
     */
    private void getStudentList() {
        if (requestJ != null) return;
        try {
            JSONObject data = new JSONObject(getString(R.string.request_student_list));
            requestJ = new JSRQ(getContext(), "GetPatronList", data);

            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(@NonNull final JSONObject jsonObject) {
                    try {
                        JSONObject status = jsonObject.getJSONObject("Status");
                        if (status.getInt("StatusID") == 0) {
                            // Get list of patrons
                            fullStudentList = jsonObject.getJSONArray("PatronList");
                            // Sort through and set student IDs for student list based on name match
                            for (int i = 0; i < studentList.length(); i++) {
                                JSONObject student = studentList.getJSONObject(i);
                                student.put("StudentID", 0);
                                for (int j = 0; j < fullStudentList.length(); j++) {
                                    JSONObject patron = fullStudentList.getJSONObject(j);
                                    if (patron.getString("PatronName").equals(student.getString("ChoiceText"))) {
                                        student.put("StudentID", patron.getInt("PatronID"));
                                    }
                                }
                            }
                            // requestJ is cleared on the UI thread just before
                            // getStudentStoreValues, whose guard would otherwise stop it starting.
                            getActivity().runOnUiThread(new Runnable() { @Override public void run() { requestJ = null; getStudentStoreValues(); }});

                        } else {
                            // As in the other loaders, a non-zero status or an unreadable response
                            // pops the fragment.
                            Helpers.StandardErrorMessage(getContext(),"Store Error",jsonObject.getJSONObject("Status").getString("StatusText"));
                            getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});
                        }

                    } catch (JSONException ex) {
                        Log.e("STORE", "Failed to request, could not read important data JSON object");
                        Helpers.StandardErrorMessage(getContext(),"Store Error","Failed to complete request, could not read important data object from cart list.");
                        getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});

                    } catch (Exception e) {
                        Log.e("STORE", "Failed to request, some other random exception");
                        Helpers.StandardErrorMessage(getContext(),"Store Error","Failed to complete patron request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});
                    }
                    requestJ = null;
                }

                @Override
                public void onFailure(@NonNull String infoText, String jsonStr) {
                    // A connection failure also pops the fragment, so the student rows are never
                    // shown without IDs.
                    Helpers.StandardErrorMessage(getContext(), "Store Error", "Failed to complete request due to a connection error.");
                    requestJ = null;
                    getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});
                }
            });
        } catch( Exception e ) {
            e.printStackTrace();
            requestJ = null;
        }
    }

    /**
     * Loads the cart to prefill each student's amount. Each value is first reset to 0. Then, in
     * every cart group whose GroupHeaderText equals the student's ChoiceText, the first item whose
     * code before the first "-" parses to 1 supplies Price as the value. Example: an item with
     * code "1-7" priced 12.0 in that student's group sets value 12.0. The rows are then rendered
     * and validated.
     */
    private void getStudentStoreValues() {
        if (requestJ != null) return;
        try {
            JSONObject data = new JSONObject(getString(R.string.request_cart_list));
            requestJ = new JSRQ(getContext(), "GetCartList", data);

            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(@NonNull final JSONObject jsonObject) {
                    try {
                        JSONObject status = jsonObject.getJSONObject("Status");
                        if (status.getInt("StatusID") == 0) {
                            // Read each student's current meal credit amount from the cart
                            JSONArray cartList = jsonObject.getJSONArray("CartGroupList");
                            for (int i = 0; i < studentList.length(); i++) {
                                JSONObject student = studentList.getJSONObject(i);
                                student.put("value", 0);
                                for (int j = 0; j < cartList.length(); j++) {
                                    JSONObject studentMealGroup = cartList.getJSONObject(j);
                                    JSONArray studentMealList = studentMealGroup.getJSONArray("CartItemList");
                                    if (studentMealGroup.getString("GroupHeaderText").equals(student.getString("ChoiceText"))) {
                                        for (int k = 0; k < studentMealList.length(); k++) {
                                            JSONObject meal = studentMealList.getJSONObject(k);
                                            String itemCode = meal.getString("ItemCode");
                                            // A code with no "-" gives indexOf -1, so substring
                                            // throws. The generic catch then shows the
                                            // unknown-error message and pops the fragment.
                                            int category = Integer.valueOf(itemCode.substring(0, itemCode.indexOf("-")));
                                            if (category == 1) { // Meal credit item
                                                student.put("value", meal.getDouble("Price"));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Rendering waits until every student has a value, since the
                            // meal-credit rows read the "value" key.
                            getActivity().runOnUiThread(new Runnable() { @Override public void run() { renderItemOptions(); validateForm(); }});
                        } else {
                            Helpers.StandardErrorMessage(getContext(),"Store Error",jsonObject.getJSONObject("Status").getString("StatusText"));
                            getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});
                        }

                    } catch (JSONException ex) {
                        Log.e("STORE", "Failed to request, could not read important data JSON object");
                        Helpers.StandardErrorMessage(getContext(),"Store Error","Failed to complete request, could not read important data object from patron list.");
                        getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});

                    } catch (Exception e) {
                        Log.e("STORE", "Failed to request, some other random exception");
                        Helpers.StandardErrorMessage(getContext(),"Store Error","Failed to complete patron request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});
                    }

                    requestJ = null;
                    // Hides the overlay kept up since getItemInfo. It also runs after error paths
                    // that pop the fragment.
                    getActivity().runOnUiThread(new Runnable() { @Override public void run() { loadingContainer.setVisibility(View.GONE); }});
                }

                @Override
                public void onFailure(@NonNull String infoText, String jsonStr) {
                    Helpers.StandardErrorMessage(getContext(), "Store Error", "Failed to complete request due to a connection error.");
                    requestJ = null;
                    getActivity().runOnUiThread(new Runnable() { @Override public void run() { ((MainActivity)getActivity()).defaultPopFromCurrentStack(); }});
                }
            });
        } catch( Exception e ) {
            e.printStackTrace();
            requestJ = null;
        }
    }

    /**
     * Every menu item is reported as handled.
     */
    @Override
    public boolean menuItemSelected(MenuItem item) {
        item.getItemId();
        return true;
    }

    /**
     * Names the menu resource used for this screen.
     */
    @Override
    public int getMenuLayout() { return R.menu.store_options; }
}
