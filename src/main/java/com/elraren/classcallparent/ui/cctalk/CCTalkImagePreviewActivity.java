/*
 * Full-screen view of one image: the activity reads a URL from its launching intent, loads it with
 * Glide into the image view, and finishes when the close button is pressed.
 */
package com.elraren.classcallparent.ui.cctalk;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.elraren.classcallparent.R;

public class CCTalkImagePreviewActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_URL = "image_url";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cctalk_image_preview);

        ImageView imagePreview = findViewById(R.id.imagePreview);
        ImageButton btnClose = findViewById(R.id.btnClosePreview);

        btnClose.setOnClickListener(v -> finish());

        String url = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // A missing or blank URL leaves the image view empty instead of starting a load.
        if (url != null && !url.trim().isEmpty()) {
            Glide.with(this)
                    .load(url)
                    .into(imagePreview);
        }
    }
}
