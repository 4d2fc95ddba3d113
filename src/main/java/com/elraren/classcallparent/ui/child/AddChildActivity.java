/*
 * Lets a parent enter a child's name, birthdate and gender and sends them to createChildProfile.
 * saveChild checks the name first, then the birthdate, then the gender, and stops with a toast at
 * the first that fails. While the request is pending the save button is disabled. On success the
 * activity sets RESULT_OK and closes. On failure extractErrorMessage picks the most specific
 * message it can find in the response.
 */
package com.elraren.classcallparent.ui.child;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentChildCreateRequest;
import com.elraren.classcallparent.model.ParentChildCreateResponse;
import com.elraren.classcallparent.util.BirthdateInputUtil;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddChildActivity extends AppCompatActivity {
    private EditText edtName;
    private EditText edtBirthdate;
    private RadioButton radioMale;
    private RadioButton radioFemale;
    private Button btnSave;
    private ProgressBar progressBar;
    private ParentApiService api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_child);
        SystemInsetsUtil.applySafeArea(this);

        api = ApiClient.get(this).create(ParentApiService.class);

        edtName = findViewById(R.id.edtChildName);
        edtBirthdate = findViewById(R.id.edtChildBirthdate);
        radioMale = findViewById(R.id.radioMale);
        radioFemale = findViewById(R.id.radioFemale);
        btnSave = findViewById(R.id.btnSaveChild);
        progressBar = findViewById(R.id.progressBar);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> saveChild());
        BirthdateInputUtil.attachToEditText(edtBirthdate);
    }

    /**
     * Opens the dialog on the date already in the field when that text has the form yyyy-MM-dd,
     * otherwise on today. Any parse error leaves today in place.
     */
    private void showBirthdatePicker() {
        Calendar calendar = Calendar.getInstance();

        String current = edtBirthdate.getText().toString().trim();
        if (current.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
            try {
                String[] parts = current.split("-");
                // Calendar months count from zero, so "2015-03-09" sets month 2.
                calendar.set(
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]) - 1,
                        Integer.parseInt(parts[2])
                );
            } catch (Exception ignored) {
            }
        }

        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> {
                    // The picker also reports zero-based months, hence the month + 1. The fixed
                    // locale keeps the output format independent of the device locale.
                    String selected = String.format(
                            Locale.KOREA,
                            "%04d-%02d-%02d",
                            year,
                            month + 1,
                            dayOfMonth
                    );
                    edtBirthdate.setText(selected);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        // 생년월일은 미래 날짜를 허용하지 않음
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());

        dialog.show();
    }

    /**
     * Disabling the button while the request runs stops a second tap from sending a duplicate
     * create request.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnSave.setEnabled(!loading);
    }

    private void saveChild() {
        String name = edtName.getText().toString().trim();
        // The birthdate is normalised before it is validated. The normalised text is written back
        // to the field only once it passes.
        String birthdate = BirthdateInputUtil.normalize(edtBirthdate.getText().toString().trim());
        String gender = "";

        // Gender stays empty when neither button is checked, which the check below rejects.
        if (radioMale.isChecked()) {
            gender = "M";
        } else if (radioFemale.isChecked()) {
            gender = "F";
        }

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "자녀 이름을 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!BirthdateInputUtil.isValidPastDate(birthdate)) {
            Toast.makeText(this, "생년월일은 YYYY-MM-DD 형식으로 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        // This runs before the gender check, so a user who forgot the gender still sees the
        // normalised date in the field.
        edtBirthdate.setText(birthdate);
        if (TextUtils.isEmpty(gender)) {
            Toast.makeText(this, "성별을 선택해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        ParentChildCreateRequest request = new ParentChildCreateRequest();
        request.name = name;
        request.birthdate = birthdate;
        request.gender = gender;

        // Both callbacks call setLoading(false), so the button is enabled again whatever the
        // outcome.
        setLoading(true);

        api.createChildProfile(request).enqueue(new Callback<ParentChildCreateResponse>() {
            @Override
            public void onResponse(Call<ParentChildCreateResponse> call, Response<ParentChildCreateResponse> response) {
                setLoading(false);

                ParentChildCreateResponse body = response.body();
                // A 2xx response whose body has ok false, or has no body, takes the error path. In
                // that case any message in the body is shown first.
                if (response.isSuccessful() && body != null && body.ok) {
                    Toast.makeText(AddChildActivity.this, "자녀가 등록되었습니다.", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    String message = extractErrorMessage(
                            response,
                            body != null ? body.message : null,
                            "자녀 추가 실패"
                    );
                    Toast.makeText(AddChildActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ParentChildCreateResponse> call, Throwable t) {
                setLoading(false);
                // onFailure covers requests that produced no response, such as network or
                // conversion errors, and shows the throwable's message.
                Toast.makeText(AddChildActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Tries, in order: the body's message, the "message" field of the JSON error body, the "error"
     * field (with one known code mapped to a fixed text), and finally the fallback. A missing,
     * unreadable or non-JSON error body throws and ends in the fallback.
     */
    private String extractErrorMessage(Response<?> response, String bodyMessage, String fallbackMessage) {
        if (!TextUtils.isEmpty(bodyMessage)) {
            return bodyMessage;
        }

        try {
            if (response.errorBody() != null) {
                String errorJson = response.errorBody().string();
                JSONObject json = new JSONObject(errorJson);

                // optString gives "" for an absent key, so the emptiness check also covers a
                // missing field.
                String message = json.optString("message");
                if (!TextUtils.isEmpty(message)) {
                    return message;
                }

                String error = json.optString("error");
                if ("duplicate_child_profile".equals(error)) {
                    return "이미 등록된 자녀 프로필입니다.";
                }
                if (!TextUtils.isEmpty(error)) {
                    return error;
                }
            }
        } catch (Exception ignored) {
        }

        return fallbackMessage;
    }
}
