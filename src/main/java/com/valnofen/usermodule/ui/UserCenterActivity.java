/*
 * A read-only profile screen that shows the username, nickname, sex and age from the User that
 * SPUserManager has stored. It renders that user at creation and again after a server fetch
 * through UserModule succeeds. It also renders again when a new intent reaches it. The menu opens
 * the edit or password screens, or logs out by clearing the stored data and returning to login.
 */
package com.valnofen.usermodule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.SPUserManager;
import com.valnofen.usermodule.business.dao.User;

public class UserCenterActivity extends ActionBarActivity {

    private TextView mTvUsername;
    private TextView mTvNickname;
    private TextView mTvSex;
    private TextView mTvAge;
    /**
     * Created on the main thread so the UserModule callback can post the re-render onto the UI
     * thread.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mHandler = new Handler();
        mTvUsername = (TextView) findViewById(R.id.tv_user_center_username);
        mTvNickname = (TextView) findViewById(R.id.tv_user_center_nickname);
        mTvSex = (TextView) findViewById(R.id.tv_user_center_sex);
        mTvAge = (TextView) findViewById(R.id.tv_user_center_age);
        initValue();
        refresh();
    }

    /**
     * Every call reads the user again from SPUserManager, so it shows whatever is stored at that
     * moment.
     */
    public void initValue() {
        SPUserManager spUserManager = new SPUserManager(this);
        User user = spUserManager.getUser();
        mTvUsername.setText(user.getUsername());
        mTvNickname.setText(user.getNickname());
        // Sex 2 (as the edit screens save a woman) shows 女; any other value shows 男.
        mTvSex.setText(user.getSex() == 2 ? "女" : "男");
        // For example, an age of 25 shows as "25 岁".
        mTvAge.setText(user.getAge() + " 岁");
    }

    public void refresh() {
        SPUserManager spUserManager = new SPUserManager(this);
        User user = spUserManager.getUser();
        // On success the posted initValue reads SPUserManager again instead of using the user
        // passed in; on failure the values from onCreate stay on screen.
        UserModule.getInstance().getUserInfo(user.getUsername(), new UserModule.OnPostListener<User>() {
            @Override
            public void onSuccess(User user) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initValue();
                    }
                });
            }

            @Override
            public void onFailure(String s) {

            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to this existing instance reloads the stored values.
        initValue();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_center, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only this branch returns true directly; the password and logout branches fall through to
        // the superclass.
        if (id == R.id.action_update_user_info) {
            Intent intent = new Intent(this, UpdateUserInfoActivity.class);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.action_update_password) {
            startActivity(new Intent(this, UpdatePasswordActivity.class));
        }
        else if (id == R.id.action_logout){
            SPUserManager spUserManager = new SPUserManager(this);
            // Logout clears everything SPUserManager stores, then finishes so back cannot return
            // to this screen.
            spUserManager.removeAll();
            startActivity(new Intent(this,LoginActivity.class));
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
