/*
 * Static UI and storage helpers shared across screens: finding the Activity behind a Context,
 * storing district names in default SharedPreferences, showing alert dialogs, and converting
 * between dp and pixels. Every dialog helper posts its work to an Activity's UI thread, so it can
 * be called from background threads. Each builds an AlertDialog with an HTML-coloured title, then
 * tints the platform title divider with the same colour when that view exists. Yes/no prompts
 * report the choice through OkayCancelListener or a raw DialogInterface listener.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

public class Helpers
{
    public static Activity getActivityFromContext(Context ctx)
    {
        // gets Activity from context (returns null if the context does not have one)
        if (ctx == null)
        {
            return null;
        } else if (ctx instanceof ContextWrapper)
        {
            if (ctx instanceof Activity)
            {
                return (Activity) ctx;
            } else
            {
                // Walks down the wrapper chain one base context at a time, so an Activity wrapped
                // in several ContextWrappers is still found. A Context that is not a wrapper ends
                // the search with null.
                return getActivityFromContext(((ContextWrapper) ctx).getBaseContext());
            }
        }

        return null;
    }

    public static void SaveDistrictName(Context ctx, String districtCode, String districtName)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Each district code gets its own key, "DistrictName" plus the code. Names for several
        // districts can coexist, and a later save for the same code overwrites the earlier one.
        editor.putString("DistrictName" + districtCode, districtName);
        // apply writes to disk asynchronously, but a following GetDistrictName already sees the
        // new value through the in-memory preferences.
        editor.apply();
    }

    public static String GetDistrictName(Context ctx, String districtCode)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Returns an empty string when nothing was saved for this code.
        return sharedPreferences.getString("DistrictName" + districtCode, "");
    }

    public interface OkayCancelListener
    {
        /**
         * true when the affirmative button was chosen, false for the other one.
         */
        void OkayCancelSelected(boolean chooseOkay);
    }

    /**
     * Shows a single-button error dialog; the OK button only dismisses it.
     */
    public static void StandardErrorMessage(final Context ctx, final String title, final String error)
    {
        Activity act = getActivityFromContext(ctx);
        // When ctx leads to no Activity, the message is silently skipped.
        if (act != null)
        {
            act.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The builder takes ctx, so the dialog uses that context's theme.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    // Add the buttons
                    builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                    // setCancelable(false) blocks back-button and outside-tap dismissal, so OK is
                    // the only way to close it.
                    builder.setMessage(error).setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                    //find divider
                    int dividerId = ctx.getResources().getIdentifier("titleDivider", "id", "android");
                    //path to divider
                    View divider = alert.findViewById(dividerId);
                    // The divider is found by its platform id name at run time, and the null check
                    // covers dialogs that have no such view.
                    if (divider != null) divider.setBackgroundColor(0xFFFF7A4F);
                }
            });
        }
    }


    /**
     * Same dialog as the three-argument version, plus a dismiss listener for callers that must
     * continue after the user closes it.
     */
    public static void StandardErrorMessage(final Context ctx, final String title, final String error, final DialogInterface.OnDismissListener dListener)
    {
        Activity act = getActivityFromContext(ctx);
        if (act != null)
        {
            act.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    // Add the buttons
                    builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                    builder.setMessage(error).setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder.create();
                    // The listener runs on every dismissal, including the one the OK button
                    // triggers.
                    alert.setOnDismissListener(dListener);
                    alert.show();
                    //find divider
                    int dividerId = ctx.getResources().getIdentifier("titleDivider", "id", "android");
                    //path to divider
                    View divider = alert.findViewById(dividerId);
                    if (divider != null) divider.setBackgroundColor(0xFFFF7A4F);
                }
            });
        }
    }

    /**
     * Takes the Activity directly instead of resolving it from a Context; a null Activity shows
     * nothing.
     */
    public static void FragmentedErrorMessage(final Activity act, final String title, final String error)
    {
        if (act != null)
        {
            act.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Uses act for both the builder and the resource lookup, since no Context is
                    // passed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    // Add the buttons
                    builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                    builder.setMessage(error).setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                    //find divider
                    int dividerId = act.getResources().getIdentifier("titleDivider", "id", "android");
                    //path to divider
                    View divider = alert.findViewById(dividerId);
                    if (divider != null) divider.setBackgroundColor(0xFFFF7A4F);
                }
            });
        }
    }

    /**
     * Non-cancelable two-button prompt: yesString labels the positive button and noString the
     * negative one.
     */
    public static void StandardYesNoPrompt(final Context ctx, final String title, final String text, final String yesString, final String noString, final OkayCancelListener onYesListener)
    {
        Activity act = getActivityFromContext(ctx);
        // ctx must resolve to an Activity, because act is used here without the null check that
        // StandardErrorMessage has.
        act.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                // Add the buttons
                builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                builder.setMessage(text).setCancelable(false)
                        .setPositiveButton(yesString, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The same listener receives both outcomes: true here and false
                                // from the no button.
                                onYesListener.OkayCancelSelected(true);
                            }
                        }).setNegativeButton(noString, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Dismisses the dialog before reporting false, so the listener runs with
                        // the dialog already closing.
                        dialogInterface.dismiss();
                        onYesListener.OkayCancelSelected(false);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                //find divider
                int dividerId = ctx.getResources().getIdentifier("titleDivider", "id", "android");
                //path to divider
                View divider = alert.findViewById(dividerId);
                if (divider != null) divider.setBackgroundColor(0xFFFF7A4F);
            }
        });
    }

    /**
     * Variant for destructive choices: the caller's OnClickListener runs only for the yes button,
     * and the no button just dismisses.
     */
    public static void DestructiveYesNoPrompt(final Context ctx, final String title, final String text, final String yesString, final String noString, final DialogInterface.OnClickListener onYesListener)
    {
        // Like StandardYesNoPrompt, this needs ctx to resolve to an Activity.
        Activity act = getActivityFromContext(ctx);
        act.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                // Add the buttons
                builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                // Roles are swapped: the confirming action sits on the negative button and the
                // refusal on the positive one. The caller's listener is passed straight to
                // AlertDialog.
                builder.setMessage(text).setCancelable(false)
                        .setNegativeButton(yesString, onYesListener);
                builder.setPositiveButton(noString, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                //find divider
                int dividerId = ctx.getResources().getIdentifier("titleDivider", "id", "android");
                //path to divider
                View divider = alert.findViewById(dividerId);
                if (divider != null) divider.setBackgroundColor(0xFFFF7A4F);
            }
        });
    }

    public static void DestructiveYesNoPrompt(final Context ctx, final String title, final String text, final String yesString, final String noString, final OkayCancelListener onYesListener)
    {
        Activity act = getActivityFromContext(ctx);
        act.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                // Add the buttons
                builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                builder.setMessage(text).setCancelable(false)
                        .setNegativeButton(yesString, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Yes is the negative button and reports true; no is the positive
                                // button, which dismisses and then reports false.
                                onYesListener.OkayCancelSelected(true);
                            }
                        });
                builder.setPositiveButton(noString, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        onYesListener.OkayCancelSelected(false);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                //find divider
                int dividerId = ctx.getResources().getIdentifier("titleDivider", "id", "android");
                //path to divider
                View divider = alert.findViewById(dividerId);
                if (divider != null) divider.setBackgroundColor(0xFFFF7A4F);
            }
        });
    }

    public static float dpToPixel(float dps, Context ctx)
    {
        // densityDpi divided by 160 gives the scale factor. At 480 dpi that factor is 3, so 10 dp
        // becomes 30 pixels.
        return dps * (ctx.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float pixelToDP(float pixels, Context ctx)
    {
        // Inverse of dpToPixel: at 480 dpi, 30 pixels becomes 10 dp.
        return pixels / (ctx.getResources().getDisplayMetrics().densityDpi / 160f);
    }
}
