/*
 * Activity that only shows the activity_test_noti layout and adds no logic of its own.
 */
package com.example.sonpham.devteamuserlibrary;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TestNotiActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutResources.activity_test_noti);
    }
}
