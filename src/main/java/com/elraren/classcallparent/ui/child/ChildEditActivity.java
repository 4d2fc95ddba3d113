/*
 * Lets a parent edit one child's profile, starting from values passed in the launching intent's
 * extras. The user edits name, birthdate, gender and photo, and save sends only what differs from
 * those starting values. A picked image is shrunk, rotated by its EXIF orientation and
 * JPEG-compressed on a background thread, then held in pendingPhotoBytes and previewed in the
 * avatar. Saving does a photo-only upload, a photo upload followed by a profile update, or a
 * profile update alone, and the activity returns RESULT_OK and finishes only after the last call
 * of that path succeeds. setLoading disables the save and photo buttons while work is in flight.
 */
package com.elraren.classcallparent.ui.child;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentChildPhotoUploadResponse;
import com.elraren.classcallparent.model.ParentChildUpdateRequest;
import com.elraren.classcallparent.model.SimpleApiResponse;
import com.elraren.classcallparent.util.BirthdateInputUtil;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChildEditActivity extends AppCompatActivity {

    /**
     * Intent extra keys for the child's current values; the profile id is required, and school and
     * grade are only displayed and never sent back on save.
     */
    public static final String EXTRA_CHILD_PROFILE_ID = "extra_child_profile_id";
    public static final String EXTRA_CHILD_NAME = "extra_child_name";
    public static final String EXTRA_CHILD_BIRTHDATE = "extra_child_birthdate";
    public static final String EXTRA_CHILD_GENDER = "extra_child_gender";
    public static final String EXTRA_CHILD_SCHOOL = "extra_child_school";
    public static final String EXTRA_CHILD_GRADE = "extra_child_grade";
    public static final String EXTRA_CHILD_PHOTO_URL = "extra_child_photo_url";

    private ParentApiService api;
    private int childProfileId;

    private ImageView imgChildAvatar;
    private EditText edtChildName;
    private TextView txtBirthdate;
    private RadioButton radioMale;
    private RadioButton radioFemale;
    private TextView txtSchoolValue;
    private TextView txtGradeValue;
    private ProgressBar progressBar;
    private Button btnSave;
    private Button btnChangePhoto;

    /**
     * birthdate is the working value shown in txtBirthdate and sent on save, while the three
     * original fields keep the intent values so hasProfileFieldChanges can tell whether anything
     * was edited.
     */
    private String birthdate = "";
    private String currentPhotoUrl = "";
    /**
     * Compressed JPEG of a newly picked photo, null until one is chosen and reset to null after a
     * successful upload; while set, it takes priority over currentPhotoUrl in the avatar.
     */
    private byte[] pendingPhotoBytes = null;
    private String originalName = "";
    private String originalBirthdate = "";
    private String originalGender = "";

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires; the callback receives null when the picker is dismissed
     * without a choice, and nothing happens then.
     */
    private final ActivityResultLauncher<String> photoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) compressAndPreviewPhoto(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_edit);
        SystemInsetsUtil.applySafeArea(this);

        api = ApiClient.get(this).create(ParentApiService.class);
        // A missing extra reads as 0, so a missing id and a non-positive id both close the screen
        // before any view is bound.
        childProfileId = getIntent().getIntExtra(EXTRA_CHILD_PROFILE_ID, 0);
        if (childProfileId <= 0) {
            Toast.makeText(this, "자녀 정보가 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        imgChildAvatar = findViewById(R.id.imgChildAvatar);
        edtChildName = findViewById(R.id.edtChildName);
        txtBirthdate = findViewById(R.id.txtBirthdate);
        radioMale = findViewById(R.id.radioMale);
        radioFemale = findViewById(R.id.radioFemale);
        txtSchoolValue = findViewById(R.id.txtSchoolValue);
        txtGradeValue = findViewById(R.id.txtGradeValue);
        progressBar = findViewById(R.id.progressBar);
        btnSave = findViewById(R.id.btnSave);
        btnChangePhoto = findViewById(R.id.btnChangePhoto);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());

        String name = getIntent().getStringExtra(EXTRA_CHILD_NAME);
        birthdate = nullSafe(getIntent().getStringExtra(EXTRA_CHILD_BIRTHDATE));
        String gender = nullSafe(getIntent().getStringExtra(EXTRA_CHILD_GENDER));
        String school = nullSafe(getIntent().getStringExtra(EXTRA_CHILD_SCHOOL));
        String grade = nullSafe(getIntent().getStringExtra(EXTRA_CHILD_GRADE));
        currentPhotoUrl = nullSafe(getIntent().getStringExtra(EXTRA_CHILD_PHOTO_URL));

        originalName = nullSafe(getIntent().getStringExtra(EXTRA_CHILD_NAME));
        originalBirthdate = nullSafe(getIntent().getStringExtra(EXTRA_CHILD_BIRTHDATE));
        originalGender = nullSafe(getIntent().getStringExtra(EXTRA_CHILD_GENDER));

        edtChildName.setText(originalName);
        birthdate = originalBirthdate;
        edtChildName.setText(nullSafe(name));
        // An empty birthdate shows prompt text in the label, but the field itself stays empty and
        // save rejects it.
        txtBirthdate.setText(TextUtils.isEmpty(birthdate) ? "생년월일 선택" : birthdate);

        // Any gender value other than F in any letter case, including an empty one, selects male.
        if ("F".equalsIgnoreCase(gender)) {
            radioFemale.setChecked(true);
        } else {
            radioMale.setChecked(true);
        }
        txtSchoolValue.setText(TextUtils.isEmpty(school) ? "승인 후 자동 동기화" : school);
        txtGradeValue.setText(TextUtils.isEmpty(grade) ? "승인 후 자동 동기화" : grade);
        renderAvatar();

        // Gender clicks re-render the avatar because its background drawable depends on the
        // selected gender.
        txtBirthdate.setOnClickListener(v -> openBirthdateEditor());
        radioMale.setOnClickListener(v -> renderAvatar());
        radioFemale.setOnClickListener(v -> renderAvatar());
        btnChangePhoto.setOnClickListener(v -> photoPickerLauncher.launch("image/*"));
        btnSave.setOnClickListener(v -> save());
    }

    private void openBirthdateEditor() {
        // The dialog starts from the current birthdate and writes the confirmed value into both
        // the field and the label; the value's format is whatever BirthdateInputUtil returns.
        BirthdateInputUtil.showInputDialog(this, birthdate, value -> {
            birthdate = value;
            txtBirthdate.setText(value);
        });
    }

    /**
     * Compares the trimmed name, the working birthdate and the radio-derived gender with the
     * intent values. Because gender here is always F or M, an original gender that was empty or
     * lowercase compares as changed, e.g. an original "" against a current "M".
     */
    private boolean hasProfileFieldChanges() {
        String name = edtChildName.getText().toString().trim();
        String gender = radioFemale.isChecked() ? "F" : "M";
        return !TextUtils.equals(originalName, name)
                || !TextUtils.equals(originalBirthdate, birthdate)
                || !TextUtils.equals(originalGender, gender);
    }

    private void openDatePicker() {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(birthdate) && birthdate.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
            try {
                String[] parts = birthdate.split("-");
                calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            } catch (Exception ignored) {
            }
        }

        new DatePickerDialog(this,
                (view, year, month, dayOfMonth) -> {
                    birthdate = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                    txtBirthdate.setText(birthdate);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Loading is turned on before the worker thread starts and turned off on the UI thread in
     * every outcome, and pendingPhotoBytes and the avatar are only touched on the UI thread.
     */
    private void compressAndPreviewPhoto(Uri uri) {
        setLoading(true);
        new Thread(() -> {
            try {
                byte[] bytes = compressImageUri(uri);
                runOnUiThread(() -> {
                    setLoading(false);
                    // An empty result counts as failure, so a photo picked earlier stays pending.
                    if (bytes == null || bytes.length == 0) {
                        Toast.makeText(this, "사진 처리에 실패했습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    pendingPhotoBytes = bytes;
                    renderAvatar();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(this, "사진 처리에 실패했습니다.", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Opens the uri three times because each read consumes its stream: once for dimensions only,
     * once to decode with subsampling, and once for the EXIF orientation.
     */
    private byte[] compressImageUri(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated; for a stream that is not an image they are -1, so the sampling loop is
            // skipped and the decode below returns null.
            BitmapFactory.decodeStream(in, null, bounds);
        }

        // Smallest power-of-two sample size that fits both sides within 1600px
        int sample = 1;
        // For example, 4000x3000 gives 2000x1500 at sample 2, still over 1600, and 1000x750 at
        // sample 4, so sample ends at 4.
        while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // The exception is caught by compressAndPreviewPhoto, which shows the failure toast.
        if (bitmap == null) throw new IllegalStateException("bitmap decode failed");

        // Orientation tags for 90, 180 and 270 degrees map to a rotation; any other tag value or
        // an EXIF read error leaves rotation at 0 and keeps the image as decoded.
        int rotation = 0;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(in);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
        } catch (Exception ignored) {
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // Returns a new rotated bitmap, and for 90 or 270 degrees width and height swap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // Ensures the long side ends at no more than 1600 px whatever sampling produced, e.g.
        // 2000x1500 gives ratio 0.8 and 1600x1200, keeping the aspect ratio up to rounding.
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max > 1600) {
            float ratio = 1600f / max;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
        }

        // Lower JPEG quality step by step until the output is at most 450 KB or quality reaches 72
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 88;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // The qualities tried are 88, 84, 80, 76 and 72, so there are at most four re-encodings;
        // 450 KB is 460800 bytes, and an image still larger at quality 72 is returned as it is.
        while (out.size() > 450 * 1024 && quality > 72) {
            // Clearing the buffer keeps only the latest encoding in out, so its size reflects the
            // current quality alone.
            out.reset();
            quality -= 4;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    /**
     * Validates name and birthdate first, then picks a path from two flags: no change shows a
     * toast, a photo alone uploads and finishes, a photo with field changes uploads and then
     * updates, and field changes alone only update.
     */
    private void save() {
        String name = edtChildName.getText().toString().trim();
        String gender = radioFemale.isChecked() ? "F" : "M";
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "자녀 이름을 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(birthdate)) {
            Toast.makeText(this, "생년월일을 선택해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean profileChanged = hasProfileFieldChanges();
        boolean hasPendingPhoto = pendingPhotoBytes != null && pendingPhotoBytes.length > 0;

        if (!profileChanged && !hasPendingPhoto) {
            Toast.makeText(this, "변경된 내용이 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (hasPendingPhoto && !profileChanged) {
            uploadPhotoOnlyAndFinish();
            return;
        }

        if (hasPendingPhoto) {
            uploadPhotoThenSave();
            return;
        }

        saveProfileFields();
    }

    /**
     * Sends the child id as a text/plain part and the JPEG as a part named photo with filename
     * child_<id>.jpg, e.g. child_12.jpg for id 12. Success needs an HTTP success, a non-null body
     * and body.ok; on any failure pendingPhotoBytes stays set, so pressing save again retries the
     * upload.
     */
    private void uploadPhotoOnlyAndFinish() {
        setLoading(true);
        RequestBody idBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(childProfileId));
        RequestBody photoBody = RequestBody.create(MediaType.parse("image/jpeg"), pendingPhotoBytes);
        MultipartBody.Part photo = MultipartBody.Part.createFormData("photo", "child_" + childProfileId + ".jpg", photoBody);

        api.uploadChildPhoto(idBody, photo).enqueue(new Callback<ParentChildPhotoUploadResponse>() {
            @Override
            public void onResponse(Call<ParentChildPhotoUploadResponse> call,
                                   Response<ParentChildPhotoUploadResponse> response) {
                setLoading(false);
                ParentChildPhotoUploadResponse body = response.body();
                if (!response.isSuccessful() || body == null || !body.ok) {
                    Toast.makeText(ChildEditActivity.this, "사진 업로드에 실패했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                currentPhotoUrl = nullSafe(body.profileImageUrl);
                pendingPhotoBytes = null;
                Toast.makeText(ChildEditActivity.this, "자녀 정보가 수정되었습니다.", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Call<ParentChildPhotoUploadResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(ChildEditActivity.this, "사진 업로드 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same upload as uploadPhotoOnlyAndFinish, but on success loading stays on and
     * saveProfileFields runs next. pendingPhotoBytes is cleared and currentPhotoUrl updated before
     * that call, so a retry after a failed profile update does not upload the photo again.
     */
    private void uploadPhotoThenSave() {
        setLoading(true);
        RequestBody idBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(childProfileId));
        RequestBody photoBody = RequestBody.create(MediaType.parse("image/jpeg"), pendingPhotoBytes);
        MultipartBody.Part photo = MultipartBody.Part.createFormData("photo", "child_" + childProfileId + ".jpg", photoBody);

        api.uploadChildPhoto(idBody, photo).enqueue(new Callback<ParentChildPhotoUploadResponse>() {
            @Override
            public void onResponse(Call<ParentChildPhotoUploadResponse> call,
                                   Response<ParentChildPhotoUploadResponse> response) {
                ParentChildPhotoUploadResponse body = response.body();
                if (!response.isSuccessful() || body == null || !body.ok) {
                    setLoading(false);
                    Toast.makeText(ChildEditActivity.this, "사진 업로드에 실패했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                currentPhotoUrl = nullSafe(body.profileImageUrl);
                pendingPhotoBytes = null;
                saveProfileFields();
            }

            @Override
            public void onFailure(Call<ParentChildPhotoUploadResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(ChildEditActivity.this, "사진 업로드 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads name, birthdate and gender from the current widgets at send time, and clears loading
     * in both callbacks, which ends the loading state that uploadPhotoThenSave left on.
     */
    private void saveProfileFields() {
        ParentChildUpdateRequest request = new ParentChildUpdateRequest();
        request.child_profile_id = childProfileId;
        request.name = edtChildName.getText().toString().trim();
        request.birthdate = birthdate;
        request.gender = radioFemale.isChecked() ? "F" : "M";

        api.updateChildProfile(request)
                .enqueue(new Callback<SimpleApiResponse>() {
                    @Override
                    public void onResponse(Call<SimpleApiResponse> call, Response<SimpleApiResponse> response) {
                        setLoading(false);
                        SimpleApiResponse body = response.body();
                        if (!response.isSuccessful() || body == null || !body.ok) {
                            Toast.makeText(ChildEditActivity.this, "자녀 정보 수정에 실패했습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(ChildEditActivity.this, "자녀 정보가 수정되었습니다.", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<SimpleApiResponse> call, Throwable t) {
                        setLoading(false);
                        Toast.makeText(ChildEditActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The background follows the selected gender, and the image then comes from pendingPhotoBytes
     * first, else currentPhotoUrl through Glide, else the built-in person icon.
     */
    private void renderAvatar() {
        String gender = radioFemale.isChecked() ? "F" : "M";
        if ("F".equalsIgnoreCase(gender)) {
            imgChildAvatar.setBackgroundResource(R.drawable.bg_child_avatar_girl);
        } else if ("M".equalsIgnoreCase(gender)) {
            imgChildAvatar.setBackgroundResource(R.drawable.bg_child_avatar_boy);
        } else {
            imgChildAvatar.setBackgroundResource(R.drawable.bg_child_avatar_neutral);
        }

        if (pendingPhotoBytes != null && pendingPhotoBytes.length > 0) {
            // The preview is decoded again from the compressed bytes on every render, so it shows
            // exactly what will be uploaded.
            Bitmap bmp = BitmapFactory.decodeByteArray(pendingPhotoBytes, 0, pendingPhotoBytes.length);
            imgChildAvatar.setPadding(0, 0, 0, 0);
            imgChildAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgChildAvatar.setImageBitmap(bmp);
            return;
        }
        if (!TextUtils.isEmpty(currentPhotoUrl)) {
            imgChildAvatar.setPadding(0, 0, 0, 0);
            imgChildAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The same person icon serves as placeholder while loading and as the error image if
            // the URL fails to load.
            Glide.with(this)
                    .load(currentPhotoUrl)
                    .placeholder(R.drawable.ic_child_avatar_person)
                    .error(R.drawable.ic_child_avatar_person)
                    .into(imgChildAvatar);
            return;
        }
        // The fallback icon gets 14 dp of padding and is centered inside, while photos fill the
        // view with zero padding and a center crop.
        imgChildAvatar.setPadding(dp(14), dp(14), dp(14), dp(14));
        imgChildAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgChildAvatar.setImageResource(R.drawable.ic_child_avatar_person);
    }

    /**
     * Disabling both buttons while loading keeps a second save or a new pick from starting during
     * an upload or compression.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnSave.setEnabled(!loading);
        btnChangePhoto.setEnabled(!loading);
    }

    /**
     * Converts dp to pixels by screen density, e.g. 14 dp at density 2.0 is 28 px, and at 2.625 it
     * is 36.75, rounded to 37.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Maps null extras and response fields to an empty string, so later TextUtils checks and
     * comparisons see "" instead of null.
     */
    private String nullSafe(String value) {
        return value == null ? "" : value;
    }
}
