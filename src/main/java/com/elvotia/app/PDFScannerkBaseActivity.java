package com.elvotia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of screens built in four steps. onCreate sets mContext from getContext() and then runs
 * initViews, initActions, initAds and initData in that order, before the subclass's own onCreate
 * body goes on. mLastClickTime and mMinDuration (ms) let onClick ignore taps that come too quickly.
 */
public abstract class PDFScannerkBaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected Activity mContext;
    protected long mLastClickTime = 0;
    protected long mMinDuration = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        initViews();
        initActions();
        initAds();
        initData();
    }

    public abstract Activity getContext();

    public abstract void initViews();

    public abstract void initActions();

    public abstract void initAds();

    public abstract void initData();
}
