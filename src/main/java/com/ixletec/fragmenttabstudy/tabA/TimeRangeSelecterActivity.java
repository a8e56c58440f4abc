/*
 * Sets activity_time_range_selecter as its content and adds no behavior of its own.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tv.belteren.R;

public class TimeRangeSelecterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_range_selecter);
    }

}
