package ru.dorritix.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import ru.dorritix.fragment.SynchronizationFragment;

/**
 * The launcher screen. It shows SynchronizationFragment, which syncs the menu and opens TabActivity.
 */
public class SynchronizationActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SynchronizationFragment()).commit();
        }
    }
}
