/*
 * Keeps an ordered list of NavFragments for one container view, with index 0 as the root and the
 * last entry as the visible top. Every push or pop is mirrored by a replace transaction on a
 * FragmentManager. The list is the only history, because no transaction is added to the
 * FragmentManager back stack. Each fragment on the stack points back to it through setParentStack,
 * and pops clear that link on the fragments they remove.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.content.Context;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridenia.mediax.ezschoolpay.R;

import java.util.ArrayList;

public class Navstack {

    private Context context;
    private ArrayList<NavFragment> fragstack = new ArrayList<>();
    private int containerView;
    private FragmentManager fragmentManager;

    public Navstack(Context ctx, @IdRes int containerViewId){
        context = ctx;
        containerView = containerViewId;
        // ctx must be an AppCompatActivity; any other Context fails this cast.
        fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
    }

    public Navstack(Fragment f, @IdRes int containerViewId){
        context = f.getContext();
        containerView = containerViewId;
        // Uses the child fragment manager, so the stack lives inside the host fragment.
        fragmentManager = f.getChildFragmentManager();
    }

    public NavFragment getTopFragment() {
        if (fragstack.size() == 0) return null;
        return fragstack.get(fragstack.size() - 1);
    }

    public NavFragment getRootFragment() {
        if (fragstack.size() == 0) return null;
        return fragstack.get(0);
    }

    public int count() {
        return fragstack.size();
    }

    public void pushFragment(NavFragment newFragment) {
        // The first push shows the root with no animation. Later pushes slide in from the right
        // and set reverse slides for when they are popped.
        if (fragstack.size() == 0) {
            fragstack.add(newFragment);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(containerView, newFragment);
            transaction.commit();
        } else {
            fragstack.add(newFragment);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(containerView, newFragment);
            transaction.commit();
        }
        newFragment.setParentStack(this);
    }

    public void popFragment(int animation1, int animation2) {
        if (fragstack.size() <= 1) return; // can't pop root

        NavFragment prevFragment = fragstack.get(fragstack.size() - 2);
        NavFragment currentFragment = fragstack.get(fragstack.size() - 1);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The two-argument form sets only the enter and exit animations for this transaction.
        transaction.setCustomAnimations(animation1, animation2);
        transaction.replace(containerView, prevFragment);
        transaction.commit();

        currentFragment.setParentStack(null);
        prevFragment.setParentStack(this);
        // The list shrinks right after the commit is scheduled, and the commit itself runs
        // asynchronously.
        fragstack.remove(fragstack.size() - 1);
    }

    public void popToRoot(int animation1, int animation2) {
        if (fragstack.size() <= 1) return; // can't pop root
        NavFragment rootFragment = fragstack.get(0);
        NavFragment currentFragment = fragstack.get(fragstack.size() - 1);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(animation1, animation2);
        transaction.replace(containerView, rootFragment);
        transaction.commit();

        currentFragment.setParentStack(null);
        rootFragment.setParentStack(this);

        // Counting down keeps the remaining indexes valid during removal. With four entries it
        // removes indexes 3, 2 and 1, leaving only the root.
        for (int i = fragstack.size() - 1; i > 0; i--) {
            fragstack.get(i).setParentStack(null);
            fragstack.remove(i);
        }
    }

    public void defaultPopFragment() {
        // The reverse of the push slide: the revealed fragment enters from the left as the top one
        // exits to the right.
        popFragment(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void defaultPopToRoot() {
        popToRoot(R.anim.enter_from_left, R.anim.exit_to_right);
    }
}
