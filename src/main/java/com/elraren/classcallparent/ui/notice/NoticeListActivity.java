/*
 * Lists parent notices fetched from the server for the child profile and affiliation passed in the
 * intent. onCreate builds the Retrofit service, the toolbar, the RecyclerView and its adapter,
 * then calls loadNotices, which the pull-to-refresh gesture also calls. Each load requests the
 * first page of 20 items and hands the result to NoticeListAdapter. Tapping a row calls
 * openNoticeDetail, which copies the notice's fields into extras for NoticeDetailActivity.
 */
package com.elraren.classcallparent.ui.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentNoticeDto;
import com.elraren.classcallparent.model.ParentNoticeListResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Parent App 공지사항 목록 화면입니다.
 * 최신 공지 첫 페이지(20개)를 불러옵니다.
 */
public class NoticeListActivity extends AppCompatActivity {

    /**
     * Intent keys for the ids that scope every notice request; missing values default to 0.
     */
    public static final String EXTRA_CHILD_PROFILE_ID = "extra_child_profile_id";
    public static final String EXTRA_AFFILIATION_ID = "extra_affiliation_id";

    private ParentApiService api;
    private int childProfileId;
    private long affiliationId;

    private MaterialToolbar toolbar;
    private SwipeRefreshLayout swipe;
    private RecyclerView recycler;
    private TextView txtEmpty;
    private NoticeListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);

        api = ApiClient.get(this).create(ParentApiService.class);
        childProfileId = getIntent().getIntExtra(EXTRA_CHILD_PROFILE_ID, 0);
        affiliationId = getIntent().getLongExtra(EXTRA_AFFILIATION_ID, 0L);

        toolbar = findViewById(R.id.toolbarNotice);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("공지사항");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        swipe = findViewById(R.id.swipe);
        recycler = findViewById(R.id.recycler);
        txtEmpty = findViewById(R.id.txtEmpty);

        // The method reference becomes the adapter's click listener, so a row tap passes that
        // row's DTO to openNoticeDetail.
        adapter = new NoticeListAdapter(this::openNoticeDetail);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        // Refreshing reruns the same first-page request, replacing the list rather than appending
        // to it.
        swipe.setOnRefreshListener(this::loadNotices);

        loadNotices();
    }

    private void openNoticeDetail(ParentNoticeDto dto) {
        Intent intent = new Intent(this, NoticeDetailActivity.class);
        intent.putExtra(NoticeDetailActivity.EXTRA_NOTICE_ID, dto.id);
        intent.putExtra(NoticeDetailActivity.EXTRA_TITLE, dto.title);
        intent.putExtra(NoticeDetailActivity.EXTRA_CATEGORY, dto.category);
        // Content falls back to the excerpt when the full content is null or empty; if both are
        // empty, the detail screen shows its own placeholder text.
        intent.putExtra(NoticeDetailActivity.EXTRA_CONTENT, dto.content == null || dto.content.isEmpty() ? dto.excerpt : dto.content);
        intent.putExtra(NoticeDetailActivity.EXTRA_IMAGE_URL, dto.imageUrl);
        intent.putExtra(NoticeDetailActivity.EXTRA_CREATED_AT, dto.createdAt);
        intent.putExtra(NoticeDetailActivity.EXTRA_UPDATED_AT, dto.updatedAt);
        intent.putExtra(NoticeDetailActivity.EXTRA_VIEWS, dto.views);
        startActivity(intent);
    }

    private void loadNotices() {
        // The spinner is turned on here and turned off in both callbacks, so it stays visible
        // until the request either answers or fails.
        swipe.setRefreshing(true);
        // The arguments after the two ids are page 1 and page size 20.
        api.parentNotices(childProfileId, affiliationId, 1, 20).enqueue(new Callback<ParentNoticeListResponse>() {
            @Override
            public void onResponse(Call<ParentNoticeListResponse> call, Response<ParentNoticeListResponse> response) {
                ParentNoticeListResponse body = response.body();
                // The list is replaced only when the HTTP call succeeded, a body was parsed, its
                // ok flag is true and items is non-null; an empty items list then shows the empty
                // message.
                if (response.isSuccessful() && body != null && body.ok && body.items != null) {
                    adapter.submitList(body.items);
                    txtEmpty.setVisibility(body.items.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // Any other response leaves the adapter's current rows unchanged and shows the
                    // empty message.
                    txtEmpty.setVisibility(View.VISIBLE);
                }
                swipe.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ParentNoticeListResponse> call, Throwable t) {
                // Network or parsing failures are handled the same way as an unusable response.
                txtEmpty.setVisibility(View.VISIBLE);
                swipe.setRefreshing(false);
            }
        });
    }
}
