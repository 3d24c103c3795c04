/*
 * Base fragment for screens held in a Navstack, with default hooks for title and menu plus a cart
 * badge in the action bar. The cart count is stored under the "lastCartNum" preference and
 * reloaded into currentCartCount on every resume. It is then written to the badge TextView found
 * in the cart menu item. Cart navigation goes through MainActivity and reuses a CartFragment
 * already on the current stack when there is one. onDestroyView hides the keyboard and moves focus
 * off inputs.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenia.mediax.ezschoolpay.CartFragment;
import com.bridenia.mediax.ezschoolpay.MainActivity;
import com.bridenia.mediax.ezschoolpay.R;

import java.util.Locale;

import org.json.JSONObject;

// NavFragment extends Fragment and allows custom handling of the menu options and back button for each fragment.
public class NavFragment extends Fragment
{
    /**
     * Set by Navstack when this fragment is pushed or shown again by a pop, and cleared when it is
     * popped off.
     */
    protected Navstack parentStack = null;
    /**
     * Null until a menu with a cart item is created, and updateCartNumber does nothing while it is
     * null.
     */
    protected TextView cartTextView = null;
    protected int currentCartCount = 0;
    protected static boolean cartRequiresRefresh = false;

    public void setParentStack(Navstack s)
    {
        parentStack = s;
    }

    public Navstack getParentStack()
    {
        return parentStack;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem cartItem = menu.findItem(R.id.cart);
        if (cartItem != null)
        {
            // Assumes the cart item has an action view containing txtCount. Unlike the
            // one-argument overload, the click here always pushes a new CartFragment and does not
            // refresh the badge count.
            cartTextView = cartItem.getActionView().findViewById(R.id.txtCount);
            cartTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((MainActivity) getActivity()).pushToCurrentFragmentStack(new CartFragment());
                }
            });
        }
    }

    public int getMenuLayout()
    {
        return 0;
    }

    // Override this for the title in the Nav controller for this fragment
    public String getNavTitle()
    {
        return "";
    }

    public boolean menuItemSelected(MenuItem item)
    {
        // false means the item was not handled here.
        return false;
    }

    // Override this in child classes that should not leave this view with the back button
    public boolean onBackPressed()
    {
        return true;
    }

    /**
     * Not a framework callback. When called with a menu, it routes the badge click through
     * goToCart and shows the cached count at once.
     */
    public void onCreateOptionsMenu(Menu menu)
    {
        MenuItem cartItem = menu.findItem(R.id.cart);
        if (cartItem != null)
        {
            cartTextView = cartItem.getActionView().findViewById(R.id.txtCount);
            cartTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    goToCart();
                }
            });
            updateCartNumber(currentCartCount);
        }
    }

    public void goToCart()
    {
        // Reuse a cart already on the stack, otherwise push a new one
        int idx = ((MainActivity) this.getActivity()).firstIndexOfFragTypeOnCurrentStack(CartFragment.class);
        if (idx >= 0)
        {
            ((MainActivity) this.getActivity()).defaultPopToIndexOnCurrentStack(idx);
        } else
        {
            ((MainActivity) this.getActivity()).pushToCurrentFragmentStack(new CartFragment());
        }

    }

    protected void goToCartWithItems(JSONObject cart, boolean refresh)
    {
        int idx = ((MainActivity) this.getActivity()).firstIndexOfFragTypeOnCurrentStack(CartFragment.class);
        if (idx >= 0)
        {
            // If the lookup returns null, nothing happens: no details are set and no pop occurs.
            CartFragment fragToRefresh = (CartFragment) ((MainActivity) this.getActivity()).getFragAtIndexOnCurrentStack(idx);
            if (fragToRefresh != null)
            {
                fragToRefresh.setCartDetails(cart);
                ((MainActivity) this.getActivity()).defaultPopToIndexOnCurrentStack(idx);
            }
        } else
        {
            CartFragment frag = new CartFragment();
            // The cart details are set on the new fragment before it is pushed.
            frag.setCartDetails(cart);
            ((MainActivity) this.getActivity()).pushToCurrentFragmentStack(frag);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        View v = getView();
        if (v != null)
        {
            // Lets the root view take focus in touch mode, which clearFocus relies on when it
            // calls requestFocus.
            v.setFocusableInTouchMode(true);
        }
        // Reloaded on each resume, so a count saved on another screen shows when the user returns
        // to this one.
        currentCartCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("lastCartNum", 0);
        updateCartNumber(currentCartCount);
    }

    public int getCartNumber(Context ctx)
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("lastCartNum", 0);
    }

    public void updateCartNumber(int newCartAmount)
    {
        if (cartTextView != null)
        {
            // A count of 0 or less shows an empty badge; a count of 3 shows "3", formatted in the
            // default locale.
            cartTextView.setText(newCartAmount > 0 ? String.format(Locale.getDefault(), "%d", newCartAmount) : "");
        }
    }

    public void saveNewCartNumber(int num)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("lastCartNum", num);
        editor.apply();
        // Only stores the number; the badge changes when updateCartNumber is called or on the next
        // resume.
        this.currentCartCount = num;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        clearFocus();
    }

    public void clearFocus()
    {
        Activity act = getActivity();
        View v = getView();
        if (act != null)
        {
            // Clears focus from whatever view holds it and moves focus to this fragment's root
            // view. It then hides the soft keyboard using that view's window token.
            View focusedView = act.getCurrentFocus();
            if (focusedView != null)
            {
                focusedView.clearFocus();
            }
        }
        if (v != null)
        {
            v.requestFocus();
        }
        if (act != null && v != null)
        {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}
