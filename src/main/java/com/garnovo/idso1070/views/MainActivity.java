/*
 * Sets up the main screen by inflating activity_main when the activity is created; it holds no
 * state and adds no behavior of its own.
 */
package com.garnovo.idso1070.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garnovo.idso1070.R;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
