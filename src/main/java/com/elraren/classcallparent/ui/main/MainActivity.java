package com.elraren.classcallparent.ui.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elraren.classcallparent.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
