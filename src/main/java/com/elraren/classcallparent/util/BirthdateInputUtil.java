package com.elraren.classcallparent.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Birthdate entry as YYYY-MM-DD: a typing aid, the normalising of what was typed, the check that
 * it is a real date not in the future, and a small input dialog.
 */
public final class BirthdateInputUtil {

    public interface Callback {
        void onBirthdate(String birthdate);
    }

    private BirthdateInputUtil() {}

    /** Inserts the dashes while digits are typed: 20150302 becomes 2015-03-02. */
    public static void attachToEditText(EditText editText) {
        // Digits and dashes anywhere: a signed-number key listener would strip the dashes put in below.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
        editText.addTextChangedListener(new TextWatcher() {
            private boolean editing;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (editing) return;
                String digits = s.toString().replaceAll("\\D", "");
                if (digits.length() > 8) digits = digits.substring(0, 8);
                StringBuilder out = new StringBuilder(digits);
                if (out.length() > 6) out.insert(6, '-');
                if (out.length() > 4) out.insert(4, '-');
                if (out.toString().equals(s.toString())) return;
                editing = true;
                s.replace(0, s.length(), out);
                editing = false;
            }
        });
    }

    /** "20150302", "2015.3.2" or "2015/03/02" become "2015-03-02"; anything else is returned trimmed. */
    public static String normalize(String input) {
        if (input == null) return "";
        String value = input.trim();
        if (value.matches("^\\d{8}$")) {
            return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6);
        }
        String[] parts = value.split("[-./\\s]+");
        if (parts.length == 3 && parts[0].matches("\\d{4}")
                && parts[1].matches("\\d{1,2}") && parts[2].matches("\\d{1,2}")) {
            return String.format(Locale.US, "%s-%02d-%02d",
                    parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
        return value;
    }

    /** True for a real YYYY-MM-DD date that is not after today. */
    public static boolean isValidPastDate(String value) {
        if (value == null || !value.matches("^\\d{4}-\\d{2}-\\d{2}$")) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            Date date = format.parse(value);
            return date != null && !date.after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    /** Asks for a birthdate; the callback gets only a valid, normalised one. */
    public static void showInputDialog(Context context, String current, Callback callback) {
        EditText input = new EditText(context);
        input.setHint("YYYY-MM-DD");
        attachToEditText(input);
        input.setText(current == null ? "" : current);
        new AlertDialog.Builder(context)
                .setTitle("생년월일")
                .setView(input)
                .setNegativeButton("취소", null)
                .setPositiveButton("확인", (dialog, which) -> {
                    String birthdate = normalize(input.getText().toString());
                    if (isValidPastDate(birthdate)) {
                        callback.onBirthdate(birthdate);
                    } else {
                        Toast.makeText(context, "생년월일은 YYYY-MM-DD 형식으로 입력해주세요.", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }
}
