package com.galvano.platform.account.core;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * The rules of a Joyple ID's email and password.
 */
public class JoypleUtil {

    /** 6 to 20 letters and digits, with at least one of each. */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9])[A-Za-z0-9]{6,20}$");

    public static boolean isValidateEmailAddress(String email) {
        // Null is invalid rather than an exception; the form is Android's EMAIL_ADDRESS pattern.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidatePassword(String password) {
        // For example "abc123" passes, "abcdef" fails for lack of a digit, and "abc12!" fails on
        // the symbol.
        return password != null && PASSWORD.matcher(password).matches();
    }
}
