/*
 * Runs one chat room screen. It reads the room id, title, subtitle and a phone number from the
 * launching intent, loads the room's messages and reloads them every three seconds while the
 * screen is in the foreground. Each load rebuilds a display list with date dividers and a read
 * marker, hands it to the adapter with the current search text, refreshes the invite banner from
 * the peer's status and reports the newest message as read. Attachments are first copied or
 * recompressed into the cache directory on a worker thread, then uploaded, then posted through the
 * same send call as text. Server error codes on a send choose between a wait dialog, a re-invite
 * prompt and closing the screen.
 */
package com.elraren.classcallparent.ui.cctalk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.CCTalkMessage;
import com.elraren.classcallparent.model.CCTalkMessageSendResponse;
import com.elraren.classcallparent.model.CCTalkMessagesResponse;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CCTalkChatActivity extends AppCompatActivity {

    private static final String TAG = "CCTalkChatActivity";

    /**
     * Set from the intent extra, which defaults to 0 when missing; onCreate skips the first shown
     * load when this is not positive. Every room endpoint path is built from it.
     */
    private long roomId;
    private String roomTitle;

    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvEmpty;
    private ProgressBar progressBar;

    private RecyclerView recyclerMessages;
    private EditText etMessage;
    private ImageButton btnSend;

    /**
     * Both come from optional intent extras and may be null; the subtitle view is hidden and the
     * call button refuses to dial when they are blank.
     */
    private String roomSubtitle;
    private String fallbackPhone;

    private ParentApiService api;
    private CCTalkMessageAdapter adapter;

    private View layoutComposer;
    private ImageButton btnPickImage;
    private ImageButton btnPickFile;
    private ImageButton btnCall;
    private ImageButton btnSearchChat;
    private ImageButton btnLeaveChat;
    private EditText etChatSearch;

    private View layoutInviteBanner;
    private TextView tvInviteBanner;
    private Button btnInvitePeer;

    private ActivityResultLauncher<String> pickImageLauncher;
    private ActivityResultLauncher<String[]> pickFileLauncher;

    /**
     * Defaults used until a load reports the room's my_user_type. After that, peerUserType is the
     * opposite side: "parent" gives "owner", and any other value gives "parent".
     */
    private String myUserType = "parent";
    private String peerUserType = "owner";
    /**
     * Recomputed from scratch on every successful load. Only invitePeerBack clears it between
     * loads.
     */
    private boolean peerLeft = false;

    /**
     * Replaced wholesale with the server's message_dates on each successful load. openDatePicker
     * refuses to open while it is empty, for example before the first load finishes.
     */
    private final Set<String> availableMessageDates = new HashSet<>();
    /**
     * Null means the default message range. Once a calendar date is picked, it is sent with every
     * later load, polls included, and nothing here resets it.
     */
    private String currentTargetDate = null;

    /**
     * Bound to the main looper, so each poll runs on the UI thread, where loadMessages touches
     * views directly.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself at the end of each run, giving a loop of silent loads 3000 ms apart.
     * onResume starts the loop and onPause removes it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            loadMessages(false);
            pollHandler.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cctalk_chat);

        SystemInsetsUtil.applySafeArea(this);

        // getLongExtra returns 0L when the extra is absent, which leads to the early return
        // further down instead of a request for room 0.
        roomId = getIntent().getLongExtra("room_id", 0L);
        roomTitle = getIntent().getStringExtra("room_title");

        tvTitle = findViewById(R.id.tvChatTitle);
        tvSubtitle = findViewById(R.id.tvChatSubtitle);
        tvEmpty = findViewById(R.id.tvEmptyMessages);
        progressBar = findViewById(R.id.progressChat);

        recyclerMessages = findViewById(R.id.recyclerMessages);
        etMessage = findViewById(R.id.etMessage);
        btnSend = findViewById(R.id.btnSend);

        layoutComposer = findViewById(R.id.layoutComposer);
        btnPickImage = findViewById(R.id.btnPickImage);
        btnPickFile = findViewById(R.id.btnPickFile);
        btnCall = findViewById(R.id.btnCall);
        btnSearchChat = findViewById(R.id.btnSearchChat);
        btnLeaveChat = findViewById(R.id.btnLeaveChat);
        etChatSearch = findViewById(R.id.etChatSearch);

        layoutInviteBanner = findViewById(R.id.layoutInviteBanner);
        tvInviteBanner = findViewById(R.id.tvInviteBanner);
        btnInvitePeer = findViewById(R.id.btnInvitePeer);

        // The same invite action is reached from the re-invite dialog shown after a failed send.
        btnInvitePeer.setOnClickListener(v -> invitePeerBack());

        roomSubtitle = getIntent().getStringExtra("room_subtitle");
        fallbackPhone = getIntent().getStringExtra("fallback_phone");

        tvTitle.setText(roomTitle != null ? roomTitle : "ClassCall 채팅");
        if (roomSubtitle != null && !roomSubtitle.trim().isEmpty()) {
            tvSubtitle.setText(roomSubtitle);
            tvSubtitle.setVisibility(View.VISIBLE);
        } else {
            tvSubtitle.setVisibility(View.GONE);
        }

        // One service instance is created per screen and shared by every request below.
        api = ApiClient.get(this).create(ParentApiService.class);

        // The adapter calls back with a tapped attachment message, and with no argument when its
        // date action is used, which opens the calendar.
        adapter = new CCTalkMessageAdapter(
                this::handleAttachmentClick,
                this::openDatePicker
        );

        recyclerMessages.setLayoutManager(new LinearLayoutManager(this));
        recyclerMessages.setAdapter(adapter);

        pickImageLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // The uri is null when the picker is cancelled. Copying, decoding and compressing
                    // a big file take long, so the attachment is prepared off the main thread.
                    if (uri != null) {
                        new Thread(() -> uploadAndSendAttachment(uri, true)).start();
                    }
                }
        );

        // OpenDocument takes an array of MIME types. Files picked here are copied byte for byte,
        // never recompressed, because isImage is false.
        pickFileLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    if (uri != null) {
                        new Thread(() -> uploadAndSendAttachment(uri, false)).start();
                    }
                }
        );

        btnCall.setOnClickListener(v -> {
            // openFallbackDial repeats this check. Here it keeps the confirmation dialog from
            // appearing at all when no number was passed in.
            if (fallbackPhone == null || fallbackPhone.trim().isEmpty()) {
                Toast.makeText(this, "연결할 전화번호가 없습니다.", Toast.LENGTH_LONG).show();
                return;
            }

            new AlertDialog.Builder(this)
                    .setTitle("전화 연결")
                    .setMessage("휴대전화로 바로 연결할까요?")
                    .setPositiveButton("전화걸기", (dialog, which) -> openFallbackDial())
                    .setNegativeButton("취소", null)
                    .show();
        });

        btnSearchChat.setOnClickListener(v -> {
            // Closing the search clears the text and the filter so the full list returns.
            // setText("") also fires the watcher below, which filters with "" as well.
            if (etChatSearch.getVisibility() == View.VISIBLE) {
                etChatSearch.setVisibility(View.GONE);
                etChatSearch.setText("");
                adapter.filter("");
            } else {
                etChatSearch.setVisibility(View.VISIBLE);
                etChatSearch.requestFocus();
            }
        });

        btnLeaveChat.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("채팅방 나가기")
                    .setMessage("이 채팅방에서 나가시겠습니까?\n나간 뒤에는 상대방이 다시 초대해야 입장할 수 있습니다.")
                    .setPositiveButton("나가기", (dialog, which) -> {
                        leaveThisRoom();
                    })
                    .setNegativeButton("취소", null)
                    .show();
        });

        etChatSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on each keystroke. loadMessages reapplies the same text after every
                // submitList, so polled updates keep the filter.
                adapter.filter(s == null ? "" : s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        btnPickImage.setOnClickListener(v -> pickImageLauncher.launch("image/*"));
        btnPickFile.setOnClickListener(v -> pickFileLauncher.launch(new String[]{"*/*"}));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSend.setOnClickListener(v -> sendMessage());

        // Scrolls at once and again 120 ms later, so the last row is targeted a second time after
        // any layout change in between.
        etMessage.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                scrollToLatestMessage();
                recyclerMessages.postDelayed(this::scrollToLatestMessage, 120);
            }
        });

        // A tap on a field that already has focus fires no focus change, so the tap scrolls too.
        etMessage.setOnClickListener(v -> scrollToLatestMessage());

        // The error text stays on screen. onResume, which runs after onCreate, still issues a
        // silent load and starts polling.
        if (roomId <= 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("잘못된 room_id 입니다.");
            return;
        }

        // The first load shows the spinner. onResume follows with a silent load of its own.
        loadMessages();
    }

    /**
     * Shown after a send fails because the peer left. It does not set peerLeft, so the next load's
     * updateInviteBanner hides it again unless the server also reports the peer as gone.
     */
    private void showInviteBanner(String message) {
        if (layoutInviteBanner != null) {
            layoutInviteBanner.setVisibility(View.VISIBLE);
        }
        if (tvInviteBanner != null) {
            tvInviteBanner.setText(
                    message == null || message.trim().isEmpty()
                            ? "상대방이 상담방을 나간 상태입니다.\n다시 초대 후 메시지를 보낼 수 있어요."
                            : message
            );
        }
        if (btnInvitePeer != null) {
            btnInvitePeer.setVisibility(View.VISIBLE);
            btnInvitePeer.setEnabled(true);
        }
    }

    private void hideInviteBanner() {
        if (layoutInviteBanner != null) {
            layoutInviteBanner.setVisibility(View.GONE);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call, so no
     * call permission is involved. Any launch failure becomes a toast.
     */
    private void openFallbackDial() {
        if (fallbackPhone == null || fallbackPhone.trim().isEmpty()) {
            Toast.makeText(this, "연결할 전화번호가 없습니다.", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + fallbackPhone));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "기본 전화 앱 실행에 실패했습니다.\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts an empty body to the room's leave path. The screen finishes only on a 2xx response; a
     * failure or network error leaves the user in the room.
     */
    private void leaveThisRoom() {
        Map<String, Object> body = new HashMap<>();

        api.leaveRoom("cctalk/rooms/" + roomId + "/leave", 1, body)
                .enqueue(new Callback<Map<String, Object>>() {
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(CCTalkChatActivity.this, "나가기 실패", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Toast.makeText(CCTalkChatActivity.this, "채팅방에서 나갔습니다.", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        Toast.makeText(CCTalkChatActivity.this, "네트워크 오류\n" + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Reads the error body once, since an OkHttp body can be consumed only one time, and matches
     * quoted tokens by substring rather than parsing JSON. For example, a body containing
     * "error":"room_closed" yields room_closed. Any other text comes back raw, so the callers'
     * equality checks fall through to their generic toast. Returns "" when there is no body or
     * reading it throws.
     */
    private String extractErrorCode(Response<?> response) {
        try {
            if (response == null || response.errorBody() == null) return "";
            String raw = response.errorBody().string();
            if (raw == null) return "";

            if (raw.contains("\"room_left_wait_invite\"")) return "room_left_wait_invite";
            if (raw.contains("\"peer_left_reinvite_required\"")) return "peer_left_reinvite_required";
            if (raw.contains("\"room_closed\"")) return "room_closed";
            return raw;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Runs on a worker thread started by the picker callbacks. It prepares a cache file, uploads
     * it, and in the upload callback posts a message that points at the uploaded file. View
     * changes before the request go through runOnUiThread. Retrofit delivers the enqueue callbacks
     * on the Android main thread, so those callbacks touch views directly.
     */
    private void uploadAndSendAttachment(Uri uri, boolean isImage) {
        try {
            File temp;

            if (isImage) {
                temp = compressImageUriToTempFile(uri);
            } else {
                temp = copyUriToTempFile(uri);
            }

            // A null temp file means the content stream could not be opened.
            if (temp == null || !temp.exists()) {
                runOnUiThread(() -> Toast.makeText(this, "파일 준비에 실패했습니다.", Toast.LENGTH_LONG).show());
                return;
            }

            // The MIME type comes from the temp file's extension first. A recompressed image is
            // therefore sent as image/jpeg whatever its source format was.
            String mime = resolveUploadMimeType(uri, temp, isImage);
            String uploadFileName = resolveUploadFileName(uri, temp, isImage, mime);

            RequestBody roomIdBody = RequestBody.create(
                    MediaType.parse("text/plain"),
                    String.valueOf(roomId)
            );

            RequestBody filePart = RequestBody.create(
                    MediaType.parse(mime),
                    temp
            );

            MultipartBody.Part part = MultipartBody.Part.createFormData(
                    "file",
                    uploadFileName,
                    filePart
            );

            // Shown before the request is enqueued. Both callbacks hide it again.
            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));

            api.uploadFile(roomIdBody, part)
                    .enqueue(new Callback<Map<String, Object>>() {
                        @Override
                        public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                            progressBar.setVisibility(View.GONE);

                            if (!response.isSuccessful() || response.body() == null) {
                                Toast.makeText(CCTalkChatActivity.this, "업로드 실패", Toast.LENGTH_LONG).show();
                                return;
                            }

                            Map<String, Object> body = response.body();
                            Object okObj = body.get("ok");
                            // The upload counts as done only when "ok" is a real Boolean true; a
                            // missing key or a string value fails.
                            if (!(okObj instanceof Boolean) || !((Boolean) okObj)) {
                                Toast.makeText(CCTalkChatActivity.this, "업로드 실패", Toast.LENGTH_LONG).show();
                                return;
                            }

                            Object fileObj = body.get("file");
                            if (!(fileObj instanceof Map)) {
                                Toast.makeText(CCTalkChatActivity.this, "업로드 응답 오류", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The url, name, mime_type and size keys are read through asString and
                            // asLong, which turn missing values into "" and 0 rather than failing.
                            Map<?, ?> uploadedFile = (Map<?, ?>) fileObj;

                            Map<String, Object> payload = new HashMap<>();
                            payload.put("room_id", roomId);
                            payload.put("message_type", isImage ? "image" : "file");
                            payload.put("body", "");
                            payload.put("file_url", asString(uploadedFile.get("url")));
                            payload.put("file_name", asString(uploadedFile.get("name")));
                            payload.put("mime_type", asString(uploadedFile.get("mime_type")));
                            payload.put("file_size", asLong(uploadedFile.get("size")));
                            // Built from the millisecond clock, so two sends in the same
                            // millisecond would share an id.
                            payload.put("client_message_id", "parent_" + System.currentTimeMillis());

                            // This is a second request. Its success reloads silently, so the view
                            // follows the new message only if the newest row was already in view.
                            sendAttachmentMessage(payload);
                        }

                        @Override
                        public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(CCTalkChatActivity.this, "업로드 네트워크 오류\n" + t.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

        } catch (Exception e) {
            // Covers file preparation and request building on the worker thread, so the toast has
            // to be posted to the UI thread.
            runOnUiThread(() -> Toast.makeText(this, "첨부 처리 실패\n" + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Returns the original bytes unchanged for GIFs, for images with a known size under 350 KB,
     * and whenever bounds or pixels can't be decoded. Otherwise it downsamples, scales to a
     * size-dependent longest side, flattens onto white and picks a JPEG quality. It returns the
     * original copy again when the JPEG saves less than 8%. Null comes back only when a content
     * stream cannot be opened.
     */
    private File compressImageUriToTempFile(Uri uri) throws Exception {
        long originalSize = getFileSize(uri);
        String originalName = getDisplayName(uri, "image.jpg");

        String lowerName = originalName == null ? "" : originalName.toLowerCase(Locale.ROOT);
        String resolvedMime = getContentResolver().getType(uri);
        String lowerMime = resolvedMime == null ? "" : resolvedMime.toLowerCase(Locale.ROOT);

        boolean isGif = lowerName.endsWith(".gif") || "image/gif".equals(lowerMime);

        if (isGif) {
            return copyUriToTempFile(uri);
        }

        // getFileSize reports 0 for an unknown size, so unknown sizes skip this shortcut and go on
        // to recompression. A 300 KB photo is copied as is; a 400 KB one is recompressed.
        if (originalSize > 0 && originalSize < 350 * 1024) {
            return copyUriToTempFile(uri);
        }

        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        // Reads only the dimensions, without allocating pixels. The stream is opened again for the
        // real decode because this one is consumed.
        boundsOptions.inJustDecodeBounds = true;

        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) return null;
            BitmapFactory.decodeStream(inputStream, null, boundsOptions);
        }

        int rawWidth = boundsOptions.outWidth;
        int rawHeight = boundsOptions.outHeight;

        if (rawWidth <= 0 || rawHeight <= 0) {
            return copyUriToTempFile(uri);
        }

        // Sampling targets twice the final side, so the decoded bitmap keeps enough pixels for a
        // smooth scale. For a 4000x3000 photo of 2 MB: max side 1920, limit 3840, sample 2 gives
        // 2000x1500. The ratio is min(0.96, 1.28) = 0.96, which gives 1920x1440.
        int targetMaxSide = resolveCCTalkImageMaxSide(originalSize);

        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = Math.max(1, calculateCCTalkImageSampleSize(
                rawWidth,
                rawHeight,
                targetMaxSide * 2
        ));
        sampleOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap source = null;
        Bitmap scaled = null;
        Bitmap flattened = null;

        try {
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                if (inputStream == null) return null;
                source = BitmapFactory.decodeStream(inputStream, null, sampleOptions);
            }

            if (source == null) {
                return copyUriToTempFile(uri);
            }

            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            float ratio = Math.min(
                    ((float) targetMaxSide) / sourceWidth,
                    ((float) targetMaxSide) / sourceHeight
            );
            // Capping the ratio at 1 means a small image is never enlarged. A 1000x800 decode
            // keeps its size, and the scale step is skipped.
            ratio = Math.min(1f, ratio);

            int newWidth = Math.max(1, Math.round(sourceWidth * ratio));
            int newHeight = Math.max(1, Math.round(sourceHeight * ratio));

            // When no resize is needed, the source bitmap itself is reused. The finally block
            // checks for this so that it never recycles the same bitmap twice.
            scaled = newWidth == sourceWidth && newHeight == sourceHeight
                    ? source
                    : Bitmap.createScaledBitmap(source, newWidth, newHeight, true);

            // Flatten onto a white background so transparent areas don't turn black in JPEG
            flattened = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(flattened);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(scaled, 0f, 0f, null);

            // Qualities are tried from highest to lowest. The smallest result is kept, and the
            // loop stops at the first result within the target. For a 2 MB original, the target is
            // min(900 KB, max(220 KB, 1433.6 KB)) = 900 KB.
            long targetBytes = resolveCCTalkImageTargetBytes(originalSize);
            byte[] bestBytes = null;
            int bestQuality = 0;
            int[] qualities = new int[]{86, 82, 78, 74};

            for (int quality : qualities) {
                byte[] candidate = compressBitmapToJpegBytes(flattened, quality);
                if (candidate == null || candidate.length <= 0) continue;

                if (bestBytes == null || candidate.length < bestBytes.length) {
                    bestBytes = candidate;
                    bestQuality = quality;
                }

                if (candidate.length <= targetBytes) {
                    break;
                }
            }

            if (bestBytes == null || bestBytes.length <= 0) {
                return copyUriToTempFile(uri);
            }

            // If the JPEG saves less than 8%, the original is sent instead. For a 1024 KB
            // original, the threshold is about 942 KB, so a 950 KB result is discarded.
            if (originalSize > 0 && bestBytes.length >= (long) (originalSize * 0.92f)) {
                return copyUriToTempFile(uri);
            }

            // The name has the form cctalk_<millis>_<base>_q<quality>.jpg. Its prefix and .jpg
            // ending make resolveUploadFileName keep it as the upload name.
            String safeBase = safeCCTalkBaseName(originalName);
            File outFile = new File(
                    getCacheDir(),
                    "cctalk_" + System.currentTimeMillis() + "_" + safeBase + "_q" + bestQuality + ".jpg"
            );

            try (FileOutputStream fos = new FileOutputStream(outFile, false)) {
                fos.write(bestBytes);
                fos.flush();
            }

            // An empty or missing output falls back to the original bytes rather than uploading
            // nothing.
            if (!outFile.exists() || outFile.length() <= 0) {
                return copyUriToTempFile(uri);
            }

            return outFile;

        } finally {
            // Recycling runs on every exit, including the early fallbacks to copyUriToTempFile.
            if (flattened != null && !flattened.isRecycled()) flattened.recycle();
            if (scaled != null && scaled != source && !scaled.isRecycled()) scaled.recycle();
            if (source != null && !source.isRecycled()) source.recycle();
        }
    }

    /**
     * Known image extensions win over the content resolver. Only other names consult the resolver,
     * and the final defaults depend on whether the attachment came from the image picker.
     */
    private String resolveUploadMimeType(Uri uri, File file, boolean isImage) {
        String lowerName = file == null ? "" : file.getName().toLowerCase(Locale.ROOT);

        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) return "image/jpeg";
        if (lowerName.endsWith(".png")) return "image/png";
        if (lowerName.endsWith(".webp")) return "image/webp";
        if (lowerName.endsWith(".gif")) return "image/gif";
        if (lowerName.endsWith(".heic")) return "image/heic";
        if (lowerName.endsWith(".heif")) return "image/heif";

        String resolved = getContentResolver().getType(uri);
        if (resolved != null && !resolved.trim().isEmpty()) {
            return resolved.trim();
        }

        return isImage ? "image/jpeg" : "application/octet-stream";
    }

    /**
     * Image uploads whose temp file is a cctalk_ JPEG keep that temp name. copyUriToTempFile's
     * names also start with cctalk_, so a copied .jpg image qualifies too. Everything else uses
     * the source's display name; for example, report.pdf is uploaded as report.pdf, not as
     * cctalk_<millis>_report.pdf.
     */
    private String resolveUploadFileName(Uri uri, File file, boolean isImage, String mime) {
        String currentFileName = file == null ? "" : file.getName();
        String lowerName = currentFileName == null ? "" : currentFileName.toLowerCase(Locale.ROOT);
        String lowerMime = mime == null ? "" : mime.toLowerCase(Locale.ROOT);

        if (isImage
                && (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg"))
                && "image/jpeg".equals(lowerMime)
                && lowerName.startsWith("cctalk_")) {
            return currentFileName;
        }

        return getDisplayName(uri, currentFileName == null || currentFileName.trim().isEmpty() ? "file" : currentFileName);
    }

    /**
     * The base is 1200 KB at 8 MB or more, 1000 KB at 3 MB or more, and 900 KB otherwise. It is
     * then lowered to 70% of the original, but never below 220 KB. A 5 MB file gets 1000 KB. A 400
     * KB file gets max(220, 280) = 280 KB. An unknown size (0) gets the 900 KB base.
     */
    private long resolveCCTalkImageTargetBytes(long originalSize) {
        long base;
        if (originalSize >= 8 * 1024 * 1024) {
            base = 1200 * 1024;
        } else if (originalSize >= 3 * 1024 * 1024) {
            base = 1000 * 1024;
        } else {
            base = 900 * 1024;
        }

        if (originalSize <= 0) return base;
        return Math.min(base, Math.max(220 * 1024, (long) (originalSize * 0.70f)));
    }

    /**
     * Larger originals get a smaller longest side: 1600, 1800, or else 1920 pixels.
     */
    private int resolveCCTalkImageMaxSide(long originalSize) {
        if (originalSize >= 8 * 1024 * 1024) return 1600;
        if (originalSize >= 3 * 1024 * 1024) return 1800;
        return 1920;
    }

    /**
     * Doubling yields the power-of-two sample sizes that BitmapFactory honours. For 8000x6000 with
     * a limit of 3200, the steps are 1 (8000), 2 (4000), then 4 (2000x1500), so the result is 4.
     * The loop ends because the divided sizes shrink toward zero.
     */
    private int calculateCCTalkImageSampleSize(int width, int height, int targetMaxSide) {
        int sampleSize = 1;
        while (width / sampleSize > targetMaxSide || height / sampleSize > targetMaxSide) {
            sampleSize *= 2;
        }
        return Math.max(1, sampleSize);
    }

    /**
     * Compresses into memory so each quality's size can be compared before anything is written.
     * Returns null for a missing or recycled bitmap, or when compression fails.
     */
    private byte[] compressBitmapToJpegBytes(Bitmap bitmap, int quality) {
        if (bitmap == null || bitmap.isRecycled()) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            if (!ok) return null;
            return baos.toByteArray();
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                baos.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Strips the last extension, unless the only dot is the first character. It then replaces runs
     * of path, wildcard and control characters with one underscore and caps the result at 60
     * characters. For example, "my:photo?.png" becomes "my_photo_".
     */
    private String safeCCTalkBaseName(String input) {
        String raw = input == null ? "image" : input.trim();
        if (raw.isEmpty()) raw = "image";

        int dotIndex = raw.lastIndexOf('.');
        if (dotIndex > 0) {
            raw = raw.substring(0, dotIndex);
        }

        raw = raw.replaceAll("[\\\\/:*?\\\"<>|\\r\\n\\t]+", "_").trim();
        if (raw.isEmpty()) raw = "image";
        if (raw.length() > 60) raw = raw.substring(0, 60);
        return raw;
    }

    /**
     * Returns 0 when the provider gives no row or no size column, or when the query throws.
     * Callers read 0 as unknown.
     */
    private long getFileSize(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0) {
                    return cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0L;
    }

    /**
     * Image messages open the preview screen with the absolute URL. File messages are downloaded
     * and handed to another app. Other message types do nothing.
     */
    private void handleAttachmentClick(CCTalkMessage message) {
        String absolute = toAbsoluteUrl(message.file_url);

        if (absolute == null || absolute.trim().isEmpty()) {
            Toast.makeText(this, "첨부 파일 URL이 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        if ("image".equalsIgnoreCase(message.message_type)) {
            Intent intent = new Intent(this, CCTalkImagePreviewActivity.class);
            intent.putExtra("image_url", absolute);
            startActivity(intent);
            return;
        }

        if ("file".equalsIgnoreCase(message.message_type)) {
            openFileUrl(absolute);
        }
    }

    /**
     * Turns a blank result from CCTalkUrl into null, so callers need only one check.
     */
    private String toAbsoluteUrl(String url) {
        String absolute = CCTalkUrl.toAbsoluteUrl(url);
        if (absolute == null || absolute.trim().isEmpty()) return null;
        return absolute;
    }

    /**
     * The spinner is shown on the UI thread before the worker starts. The blocking download then
     * runs on its own thread with a new OkHttpClient, and every outcome hides the spinner again
     * through runOnUiThread.
     */
    private void openFileUrl(String fileUrl) {
        progressBar.setVisibility(View.VISIBLE);

        new Thread(() -> {
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(fileUrl)
                        .build();

                okhttp3.Response response = client.newCall(request).execute();
                // The response is closed before throwing, because the body will not be read. The
                // catch below turns the failure into a toast.
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    throw new IOException("download failed: " + response.code());
                }

                // Uses the URL's last path segment, with directory parts removed, as the cache
                // file name. A later download with the same name overwrites it. A URL with no
                // segment falls back to download_file.
                String outputName = toFileNameOnly(Uri.parse(fileUrl).getLastPathSegment(), "download_file");

                File out = new File(getCacheDir(), outputName);

                is = new BufferedInputStream(response.body().byteStream());
                fos = new FileOutputStream(out);

                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
                fos.flush();

                // The file is opened on the UI thread after the stream is fully written and
                // flushed.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    openDownloadedFile(out);
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(CCTalkChatActivity.this, "파일 다운로드/열기 실패\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            } finally {
                try {
                    if (is != null) is.close();
                } catch (Exception ignored) {
                }
                try {
                    if (fos != null) fos.close();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private void openDownloadedFile(File file) {
        try {
            // FileProvider turns the cache file into a content URI. It throws when the authority
            // or its configured paths do not cover the file, and the generic catch shows that as a
            // toast.
            Uri uri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    file
            );

            String ext = getFileExtension(file.getName());
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime == null || mime.trim().isEmpty()) {
                mime = "*/*";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            // The read grant lets the receiving app open the content URI. Without it, the viewer
            // would be refused access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "이 파일을 열 수 있는 앱이 없습니다.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "파일 열기 실패\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "" when there is no dot or the dot is the last character. Otherwise it returns the
     * lower-cased text after the last dot, for MimeTypeMap.
     */
    private String getFileExtension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase();
    }

    /**
     * Handles the same server error codes as sendMessage. It has no send button to re-enable, and
     * on success it reloads silently instead of with the spinner.
     */
    private void sendAttachmentMessage(Map<String, Object> payload) {
        api.sendMessage(payload).enqueue(new Callback<CCTalkMessageSendResponse>() {
            @Override
            public void onResponse(Call<CCTalkMessageSendResponse> call, Response<CCTalkMessageSendResponse> response) {
                if (!response.isSuccessful()) {
                    String code = extractErrorCode(response);

                    // The current user has left: sending stays blocked until the other side
                    // invites them back.
                    if ("room_left_wait_invite".equals(code)) {
                        new AlertDialog.Builder(CCTalkChatActivity.this)
                                .setTitle("재입장 대기")
                                .setMessage("현재 이 채팅방에서 나간 상태입니다.\n상대방이 다시 초대해야 입장할 수 있어요.")
                                .setPositiveButton("확인", null)
                                .show();
                        return;
                    }

                    // The peer has left: the banner and a dialog both offer invitePeerBack.
                    if ("peer_left_reinvite_required".equals(code)) {
                        showInviteBanner("상대방이 이 상담방을 나간 상태입니다. 다시 초대 후 메시지를 보낼 수 있어요.");
                        new AlertDialog.Builder(CCTalkChatActivity.this)
                                .setTitle("상대방 재초대")
                                .setMessage("상대방이 이 방에서 나간 상태입니다.\n다시 초대하시겠어요?")
                                .setPositiveButton("초대", (dialog, which) -> invitePeerBack())
                                .setNegativeButton("취소", null)
                                .show();
                        return;
                    }

                    // The room is closed: confirming the dialog finishes the screen.
                    if ("room_closed".equals(code)) {
                        new AlertDialog.Builder(CCTalkChatActivity.this)
                                .setTitle("종료된 채팅방")
                                .setMessage("이 채팅방은 종료되었습니다.")
                                .setPositiveButton("확인", (dialog, which) -> finish())
                                .show();
                        return;
                    }

                    Toast.makeText(CCTalkChatActivity.this, "전송 실패 code=" + response.code(), Toast.LENGTH_LONG).show();
                    return;
                }

                CCTalkMessageSendResponse body = response.body();
                if (body == null || !body.ok) {
                    Toast.makeText(CCTalkChatActivity.this, "첨부 메시지 전송 실패", Toast.LENGTH_LONG).show();
                    return;
                }

                loadMessages(false);
            }

            @Override
            public void onFailure(Call<CCTalkMessageSendResponse> call, Throwable t) {
                Toast.makeText(CCTalkChatActivity.this, "첨부 메시지 네트워크 오류\n" + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Driven only by peerLeft and peerUserType. It does nothing if any banner view is missing.
     * Called after every successful load and after a successful invite.
     */
    private void updateInviteBanner() {
        if (layoutInviteBanner == null || tvInviteBanner == null || btnInvitePeer == null) return;

        if (peerLeft) {
            layoutInviteBanner.setVisibility(View.VISIBLE);

            if ("owner".equalsIgnoreCase(peerUserType)) {
                tvInviteBanner.setText("원장님이 방을 나간 상태입니다.\n다시 초대 후 대화를 이어갈 수 있어요.");
            } else {
                tvInviteBanner.setText("학부모님이 방을 나간 상태입니다.\n다시 초대 후 대화를 이어갈 수 있어요.");
            }

            btnInvitePeer.setVisibility(View.VISIBLE);
            btnInvitePeer.setEnabled(true);
        } else {
            layoutInviteBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the peer's side as target_user_type. On success it clears peerLeft and hides the
     * banner right away, then reloads silently so the server's status can confirm it.
     */
    private void invitePeerBack() {
        Map<String, Object> body = new HashMap<>();
        body.put("target_user_type", peerUserType);

        api.inviteRoom("cctalk/rooms/" + roomId + "/invite", 1, body)
                .enqueue(new Callback<Map<String, Object>>() {
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(CCTalkChatActivity.this, "초대에 실패했습니다.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Toast.makeText(CCTalkChatActivity.this, "상대방을 다시 초대했습니다.", Toast.LENGTH_SHORT).show();
                        peerLeft = false;
                        updateInviteBanner();
                        loadMessages(false);
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        Toast.makeText(CCTalkChatActivity.this, "초대 중 네트워크 오류\n" + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Copies the source bytes unchanged into the cache under cctalk_<millis>_<display name>. The
     * name goes through toFileNameOnly so it cannot point outside the cache directory.
     */
    private File copyUriToTempFile(Uri uri) throws Exception {
        String display = toFileNameOnly(getDisplayName(uri, "upload.bin"), "upload.bin");
        File out = new File(getCacheDir(), "cctalk_" + System.currentTimeMillis() + "_" + display);

        try (InputStream is = getContentResolver().openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(out)) {

            if (is == null) return null;

            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        }

        return out;
    }

    /**
     * Backslashes are turned into slashes so File.getName drops directory parts of either style.
     * For example, "a\b/../c.txt" becomes "c.txt". Empty, "." and ".." names give the fallback.
     */
    private String toFileNameOnly(String name, String fallback) {
        if (name == null) return fallback;
        String base = new File(name.replace('\\', '/')).getName().trim();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) return fallback;
        return base;
    }

    /**
     * Returns the fallback when the query throws, returns no row, lacks the column, or holds a
     * blank name.
     */
    private String getDisplayName(Uri uri, String fallback) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String value = cursor.getString(index);
                    if (value != null && !value.trim().isEmpty()) {
                        return value;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return fallback;
    }

    /**
     * A missing value becomes "" rather than the text "null", so the payload never carries that
     * string.
     */
    private String asString(Object value) {
        if (value == null) return "";
        return String.valueOf(value);
    }

    /**
     * Numbers are truncated, so 1234.0 becomes 1234. Strings are parsed as whole numbers, so
     * "12.5" and a null value both give 0.
     */
    private long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * The shown variant: it shows the spinner and, when no date is selected, always scrolls to the
     * newest message.
     */
    private void loadMessages() {
        loadMessages(true);
    }

    /**
     * Silent loads (polls and post-send refreshes) skip the spinner and hide network failures.
     * Shown loads report them in the empty-state text. Every load sends currentTargetDate, so a
     * picked date shapes the polls too.
     */
    private void loadMessages(boolean showLoading) {
        if (showLoading) {
            progressBar.setVisibility(View.VISIBLE);
        }
        tvEmpty.setVisibility(View.GONE);

        api.getMessages(
                "cctalk/rooms/" + roomId + "/messages",
                null,
                300,
                currentTargetDate,
                1
        ).enqueue(new Callback<CCTalkMessagesResponse>() {
            @Override
            public void onResponse(Call<CCTalkMessagesResponse> call, Response<CCTalkMessagesResponse> response) {
                progressBar.setVisibility(View.GONE);

                // Puts the status code and the raw error body into the empty-state text.
                if (!response.isSuccessful()) {
                    String error = "메시지를 불러오지 못했습니다. code=" + response.code();

                    try {
                        if (response.errorBody() != null) {
                            error += "\n" + response.errorBody().string();
                        }
                    } catch (IOException ignored) {
                    }

                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText(error);
                    return;
                }

                CCTalkMessagesResponse body = response.body();
                if (body == null || !body.ok) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("메시지 응답이 올바르지 않습니다.");
                    return;
                }

                availableMessageDates.clear();
                if (body.message_dates != null) {
                    availableMessageDates.addAll(body.message_dates);
                }

                // A blank or missing my_user_type keeps the earlier values, which are the defaults
                // on the first load.
                if (body.room != null && body.room.my_user_type != null && !body.room.my_user_type.trim().isEmpty()) {
                    myUserType = body.room.my_user_type;
                    peerUserType = "parent".equalsIgnoreCase(myUserType) ? "owner" : "parent";
                }

                // The server's peer_member_status wins when present, and only "left" counts.
                // Otherwise the status is inferred from system messages, using the peerUserType
                // just updated above.
                peerLeft = false;

                if (body.room != null && body.room.peer_member_status != null && !body.room.peer_member_status.trim().isEmpty()) {
                    peerLeft = "left".equalsIgnoreCase(body.room.peer_member_status);
                } else {
                    peerLeft = detectPeerLeftFromMessages(body.messages);
                }

                // A missing room passes 0, which adds no read marker.
                List<CCTalkMessage> decorated = buildDecoratedMessages(
                        body.messages,
                        body.room != null ? body.room.peer_last_read_message_id : 0
                );

                // Whether the newest row was in view before this update, read before the list changes
                boolean wasAtLatest = !recyclerMessages.canScrollVertically(1);
                adapter.submitList(decorated);
                adapter.filter(etChatSearch.getText().toString());

                Log.d(TAG, "room status myUserType=" + myUserType
                        + " peerUserType=" + peerUserType
                        + " roomPeerStatus=" + (body.room != null ? body.room.peer_member_status : "null")
                        + " peerLeft=" + peerLeft);

                updateInviteBanner();

                // The banner is updated before this return, so an empty room still shows it.
                // Marking as read is skipped because there is no message to report.
                if (decorated == null || decorated.isEmpty()) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("아직 대화가 없습니다.");
                    return;
                }

                tvEmpty.setVisibility(View.GONE);

                // A silent load (each poll) keeps the place the user scrolled to, and follows the
                // newest message only when it was in view.
                if (currentTargetDate != null && !currentTargetDate.trim().isEmpty()) {
                    if (showLoading) scrollToDate(currentTargetDate);
                } else if (showLoading || wasAtLatest) {
                    scrollToLatestMessage();
                }

                // Runs after every successful, non-empty load, each poll included, so a read
                // report is sent about every three seconds while the screen is open.
                markReadIfNeeded();
            }

            @Override
            public void onFailure(Call<CCTalkMessagesResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                if (showLoading) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("네트워크 오류\n" + t.getMessage());
                }
            }
        });
    }

    /**
     * Adds a date divider before a message whose date key differs from the last divider's. It adds
     * a read marker right after the message whose id equals peerLastReadId. For messages A and B
     * on day 1 and C on day 2, with B as last read, the output is: divider 1, A, B, marker,
     * divider 2, C. Messages without a date key get no divider and leave the last date unchanged.
     */
    private List<CCTalkMessage> buildDecoratedMessages(List<CCTalkMessage> messages, long peerLastReadId) {
        List<CCTalkMessage> out = new ArrayList<>();
        if (messages == null || messages.isEmpty()) return out;

        String prevDate = "";

        for (CCTalkMessage msg : messages) {
            if (msg == null) continue;

            String dateKey = extractDateKey(msg.created_at);
            if (!TextUtils.isEmpty(dateKey) && !dateKey.equals(prevDate)) {
                CCTalkMessage divider = new CCTalkMessage();
                divider.ui_virtual = true;
                divider.ui_virtual_type = "date";
                divider.ui_date_key = dateKey;
                divider.ui_anchor_message_id = msg.id;
                divider.ui_label = formatDateDividerLabel(dateKey);
                out.add(divider);
                prevDate = dateKey;
            }

            out.add(msg);

            if (peerLastReadId > 0 && msg.id == peerLastReadId) {
                CCTalkMessage readMarker = new CCTalkMessage();
                readMarker.ui_virtual = true;
                readMarker.ui_virtual_type = "read_marker";
                readMarker.ui_label = "여기까지 읽음";
                readMarker.ui_anchor_message_id = msg.id;
                out.add(readMarker);
            }
        }

        return out;
    }

    /**
     * Takes the first ten characters, which the divider formatter parses as yyyy-MM-dd. Shorter or
     * blank timestamps give "" and no divider.
     */
    private String extractDateKey(String createdAt) {
        if (createdAt == null || createdAt.trim().isEmpty()) return "";
        if (createdAt.length() >= 10) return createdAt.substring(0, 10);
        return "";
    }

    /**
     * If the key does not parse as yyyy-MM-dd, it is shown as is instead of failing the list
     * build.
     */
    private String formatDateDividerLabel(String dateKey) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN);
            SimpleDateFormat out = new SimpleDateFormat("yyyy년 M월 d일", Locale.KOREAN);
            return out.format(in.parse(dateKey));
        } catch (Exception ignored) {
            return dateKey;
        }
    }

    /**
     * Passes a copy of the date set, so the dialog never sees later loads change it, together with
     * the current selection.
     */
    private void openDatePicker() {
        if (availableMessageDates.isEmpty()) {
            Toast.makeText(this, "대화 날짜 정보가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        CCTalkCalendarDialogFragment dialog =
                CCTalkCalendarDialogFragment.newInstance(new ArrayList<>(availableMessageDates), currentTargetDate);

        // The selected date stays in currentTargetDate for every later load. Each poll therefore
        // refetches for that date, and only a shown load scrolls back to its divider.
        dialog.setOnDateSelectedListener(selectedDate -> {
            currentTargetDate = selectedDate;
            loadMessages(true);
        });

        dialog.show(getSupportFragmentManager(), "cctalk_calendar");
    }

    /**
     * Searches the adapter's visible, filtered items, so the index matches what the list shows. If
     * no divider with that key is visible, for example when a search hides it, the list scrolls to
     * the top.
     */
    private void scrollToDate(String dateKey) {
        List<CCTalkMessage> current = adapter.getVisibleItems();

        if (current == null || current.isEmpty()) return;

        for (int i = 0; i < current.size(); i++) {
            CCTalkMessage msg = current.get(i);
            if (msg == null) continue;

            if (msg.ui_virtual && "date".equals(msg.ui_virtual_type) && dateKey.equals(msg.ui_date_key)) {
                recyclerMessages.scrollToPosition(i);
                return;
            }
        }

        recyclerMessages.scrollToPosition(0);
    }

    /**
     * The index is taken now, but the scroll is posted, so it runs after any pending layout. Later
     * changes to the item count do not move the target.
     */
    private void scrollToLatestMessage() {
        if (adapter == null) return;

        int lastIndex = adapter.getItemCount() - 1;
        if (lastIndex < 0) return;

        recyclerMessages.post(() -> {
            try {
                recyclerMessages.scrollToPosition(lastIndex);
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from stacking two loops. The immediate silent load
        // covers the three-second wait before the first poll.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.postDelayed(pollRunnable, 3000);
        loadMessages(false);
    }

    @Override
    protected void onPause() {
        // Only future polls stop. A request already in flight still delivers its callback.
        pollHandler.removeCallbacks(pollRunnable);
        super.onPause();
    }

    private void sendMessage() {
        // Text is trimmed, and a blank message sends nothing.
        String text = etMessage.getText() == null ? "" : etMessage.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;

        // Disabled until the response or the failure arrives, so a double tap cannot send twice.
        // Both callbacks re-enable it.
        btnSend.setEnabled(false);

        Map<String, Object> body = new HashMap<>();
        body.put("room_id", roomId);
        body.put("message_type", "text");
        body.put("body", text);
        body.put("client_message_id", "parent_" + System.currentTimeMillis());

        api.sendMessage(body).enqueue(new Callback<CCTalkMessageSendResponse>() {
            @Override
            public void onResponse(Call<CCTalkMessageSendResponse> call, Response<CCTalkMessageSendResponse> response) {
                btnSend.setEnabled(true);

                if (!response.isSuccessful()) {
                    String code = extractErrorCode(response);

                    if ("room_left_wait_invite".equals(code)) {
                        new AlertDialog.Builder(CCTalkChatActivity.this)
                                .setTitle("재입장 대기")
                                .setMessage("현재 이 채팅방에서 나간 상태입니다.\n상대방이 다시 초대해야 입장할 수 있어요.")
                                .setPositiveButton("확인", null)
                                .show();
                        return;
                    }

                    if ("peer_left_reinvite_required".equals(code)) {
                        showInviteBanner("상대방이 이 상담방을 나간 상태입니다. 다시 초대 후 메시지를 보낼 수 있어요.");
                        new AlertDialog.Builder(CCTalkChatActivity.this)
                                .setTitle("상대방 재초대")
                                .setMessage("상대방이 이 방에서 나간 상태입니다.\n다시 초대하시겠어요?")
                                .setPositiveButton("초대", (dialog, which) -> invitePeerBack())
                                .setNegativeButton("취소", null)
                                .show();
                        return;
                    }

                    if ("room_closed".equals(code)) {
                        new AlertDialog.Builder(CCTalkChatActivity.this)
                                .setTitle("종료된 채팅방")
                                .setMessage("이 채팅방은 종료되었습니다.")
                                .setPositiveButton("확인", (dialog, which) -> finish())
                                .show();
                        return;
                    }

                    Toast.makeText(CCTalkChatActivity.this, "전송 실패 code=" + response.code(), Toast.LENGTH_LONG).show();
                    return;
                }

                CCTalkMessageSendResponse res = response.body();
                if (res == null || !res.ok) {
                    Toast.makeText(CCTalkChatActivity.this, "메시지 전송 실패", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The input is cleared only after the server accepts the message. The shown reload
                // then jumps to the newest message unless a calendar date is selected.
                etMessage.setText("");
                loadMessages();
            }

            @Override
            public void onFailure(Call<CCTalkMessageSendResponse> call, Throwable t) {
                btnSend.setEnabled(true);
                Toast.makeText(CCTalkChatActivity.this, "네트워크 오류\n" + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Scans from the end of the list. The first invite or rejoin system message means the peer is
     * present. A leave message counts only when its body names the peer's side. With no such
     * messages, the result is false.
     */
    private boolean detectPeerLeftFromMessages(List<CCTalkMessage> messages) {
        if (messages == null || messages.isEmpty()) return false;

        for (int i = messages.size() - 1; i >= 0; i--) {
            CCTalkMessage msg = messages.get(i);
            if (msg == null) continue;

            String type = msg.message_type == null ? "" : msg.message_type;
            String body = msg.body == null ? "" : msg.body;

            if ("system_invite".equalsIgnoreCase(type) || "system_rejoin".equalsIgnoreCase(type)) {
                return false;
            }

            if ("system_leave".equalsIgnoreCase(type)) {
                if ("owner".equals(peerUserType) && body.contains("원장님이 상담방을 나갔습니다")) return true;
                if ("parent".equals(peerUserType) && body.contains("학부모님이 상담방을 나갔습니다")) return true;
            }
        }

        return false;
    }

    /**
     * Reports the last real message with a positive id among the visible items, skipping dividers
     * and markers. With a search active, that is the last match rather than the newest message.
     * The response is only logged.
     */
    private void markReadIfNeeded() {
        List<CCTalkMessage> current = adapter.getVisibleItems();
        if (current == null || current.isEmpty()) return;

        CCTalkMessage last = null;
        for (int i = current.size() - 1; i >= 0; i--) {
            CCTalkMessage msg = current.get(i);
            if (msg != null && !msg.ui_virtual && msg.id > 0) {
                last = msg;
                break;
            }
        }

        if (last == null) return;

        Map<String, Object> body = new HashMap<>();
        body.put("last_read_message_id", last.id);

        api.readRoom("cctalk/rooms/" + roomId + "/read", 1, body).enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                Log.d(TAG, "readRoom code=" + response.code());
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                Log.e(TAG, "readRoom fail", t);
            }
        });
    }
}
