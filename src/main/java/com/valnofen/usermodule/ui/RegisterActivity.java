/*
 * Hosts the registration steps as framework Fragments inside R.id.fl_1_register, with an
 * action-bar up button that simply finishes the activity.
 */
package com.valnofen.usermodule.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.ui.fragment.RegisterEmailFragment;

/**
 * 类描述：注册界面，依次显示RegisterEmailFragment和RegisterInfoFragment
 */
public class RegisterActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_register);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.user_color_actionbar_color)));
        // Adds the fragment only on a fresh start. After recreation the FragmentManager restores
        // the existing fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            // 框架的FragmentManager：两个注册步骤都是android.app.Fragment
            getFragmentManager().beginTransaction()
                    .add(R.id.fl_1_register, new RegisterEmailFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing here leaves the registration flow from any step; super still runs and supplies
        // the return value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
