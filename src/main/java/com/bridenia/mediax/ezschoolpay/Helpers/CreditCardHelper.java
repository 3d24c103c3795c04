/*
 * Classifies a card number string as one of the int card-type constants and maps a constant to a
 * display name. cardTypeFromString strips dashes, spaces and dots, then runs the brand tests in a
 * fixed order and returns the first match. A number that passes two tests therefore gets the
 * earlier brand.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.util.Log;

import java.util.regex.Pattern;

public class CreditCardHelper {

    public static final int NoCreditCard = 0;
    public static final int Visa = 1;
    public static final int Mastercard = 2;
    public static final int American_Express = 3;
    public static final int DebitCard = 6;
    public static final int Sears = 9;
    public static final int Discover = 4;
    public static final int DinersClub = 5;
    public static final int JCB = 8;
    public static final int OnlineCheck = 7;

    public static boolean isDiscover(String s)
    {
        // Checks only the leading prefix, and any number of trailing digits matches, including
        // none, so "65" alone passes.
        return Pattern.matches("^(6011|65|64[4-9]|62212[6-9]|6221[3-9]|622[2-8]|6229[01]|62292[0-5])[0-9]{0,}$", s);
    }

    public static boolean isAMEX(String s)
    {
        // Only exactly 15 characters qualify; "378282246310005" then passes both digit checks and
        // returns true.
        if (s.length() != 15)
        {
            return false;
        }

        try {
            int validatechar = Integer.valueOf(s.substring(0, 1));
            if (validatechar != 3)
            {
                return false;
            }

            int secondchar = Integer.valueOf(s.substring(1, 2));

            return (secondchar == 4 || secondchar == 7);
        } catch (NumberFormatException nfe) {
            Log.d("NUM", "Number exception testing for amex: " + nfe.getLocalizedMessage());
        }
        return false;
    }

    public static boolean isMasterCard(String s)
    {
        return Pattern.matches("^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)[0-9]{0,}$", s);
    }

    public static boolean isVisa(String cardNum)
    {
        // Only the first character is checked; a non-digit gives -1 from Character.digit and so
        // false.
        if (cardNum.length() <= 0) return false;

        return Character.digit(cardNum.charAt(0), 10) == 4;
    }

    public static int cardTypeFromString(String cardNum)
    {
        // Example: "4111-1111-1111-1111" becomes "4111111111111111". It fails Mastercard, AMEX (16
        // characters) and Discover, then returns Visa.
        cardNum = cardNum.replace("-","");
        cardNum = cardNum.replace(" ","");
        cardNum = cardNum.replace(".","");

        if (isMasterCard(cardNum))
        {
            return Mastercard;
        }
        if (isAMEX(cardNum))
        {
            return American_Express;
        }
        if (isDiscover(cardNum))
        {
            return Discover;
        }
        if (isVisa(cardNum))
        {
            return Visa;
        }
        return NoCreditCard;
    }

    public static String nameForCard(int cardType)
    {
        // DebitCard, JCB and OnlineCheck have no case here and fall through to "Unknown".
        switch (cardType)
        {
            case NoCreditCard:
                return "Unknown";
            case Visa:
                return "VISA";
            case Mastercard:
                return "Mastercard";
            case American_Express:
                return "American Express";
            case Discover:
                return "Discover";
            case DinersClub:
                return "DinersClub";
            case Sears:
                return "Sears";
        }
        return "Unknown";
    }

}
