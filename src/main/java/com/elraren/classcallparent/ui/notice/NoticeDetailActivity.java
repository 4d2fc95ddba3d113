/*
 * Renders one notice entirely from intent extras supplied by the list screen, so opening it makes
 * no network request. onCreate sets up the toolbar, reads the extras, substitutes default text for
 * missing fields, trims the timestamp, and shows or hides the image depending on whether a URL was
 * passed.
 */
package com.elraren.classcallparent.ui.notice;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;
import com.elraren.classcallparent.R;

/**
 * Parent App 공지 상세 화면입니다.
 * 목록에서 전달받은 데이터만 표시하므로 추가 API 호출 없이 열립니다.
 */
public class NoticeDetailActivity extends AppCompatActivity {

    /**
     * Extra keys the caller fills when starting this screen; the notice list screen puts a value
     * under each of them.
     */
    public static final String EXTRA_NOTICE_ID = "extra_notice_id";
    public static final String EXTRA_CATEGORY = "extra_category";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_CONTENT = "extra_content";
    public static final String EXTRA_IMAGE_URL = "extra_image_url";
    public static final String EXTRA_CREATED_AT = "extra_created_at";
    public static final String EXTRA_UPDATED_AT = "extra_updated_at";
    public static final String EXTRA_VIEWS = "extra_views";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);

        MaterialToolbar toolbar = findViewById(R.id.toolbarNoticeDetail);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("공지사항");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Up navigation just finishes this activity, returning to whichever screen started it.
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView tvCategory = findViewById(R.id.tvNoticeDetailCategory);
        TextView tvTitle = findViewById(R.id.tvNoticeDetailTitle);
        TextView tvMeta = findViewById(R.id.tvNoticeDetailMeta);
        TextView tvContent = findViewById(R.id.tvNoticeDetailContent);
        ImageView ivImage = findViewById(R.id.ivNoticeDetailImage);

        String category = getIntent().getStringExtra(EXTRA_CATEGORY);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String content = getIntent().getStringExtra(EXTRA_CONTENT);
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        String createdAt = getIntent().getStringExtra(EXTRA_CREATED_AT);
        // The view count defaults to 0 when the extra is absent.
        int views = getIntent().getIntExtra(EXTRA_VIEWS, 0);

        tvCategory.setText(TextUtils.isEmpty(category) ? "공지" : category);
        tvTitle.setText(TextUtils.isEmpty(title) ? "공지사항" : title);
        // Only timestamps of 16 or more characters are cut: a 19-character value keeps its first
        // 16 characters, while null, empty or shorter values pass through unchanged.
        if (!TextUtils.isEmpty(createdAt) && createdAt.length() >= 16) {
            createdAt = createdAt.substring(0, 16);
        }
        // A null timestamp becomes an empty prefix, so the meta line then reads " · 조회 N" with N
        // the view count.
        tvMeta.setText((createdAt == null ? "" : createdAt) + " · 조회 " + views);
        tvContent.setText(TextUtils.isEmpty(content) ? "내용이 없습니다." : content);

        // Glide loads the URL asynchronously into the view; with no URL the view is set to GONE so
        // it takes no layout space.
        if (!TextUtils.isEmpty(imageUrl)) {
            ivImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(imageUrl).into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
        }
    }
}
