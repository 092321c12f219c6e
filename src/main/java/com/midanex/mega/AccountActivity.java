/*
 * Shows the signed-in account's plan image, email and storage figures, fetched once when the
 * screen is created. onCreate binds the views and then calls updateAccountInfo, which shows a
 * progress dialog while MegaApi.getAccountInfo runs. The callback dismisses the dialog and then
 * either shows an error dialog or stores the response in accountInfo and calls displayInfo.
 * displayInfo reads that field, so it may only run after a successful response. The upgrade
 * button, shown only for free accounts, opens UpgradeActivity.
 */
package com.midanex.mega;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AccountActivity extends PinActivity {
    private ImageView accountImageView;
    private TextView emailView;
    private TextView totalSpaceView;
    private TextView usedSpaceView;
    private TextView freeSpaceView;
    private Button upgradeButton;
    Handler handler;

    private AccountInfo accountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        accountImageView = (ImageView) findViewById(R.id.account_image);
        emailView = (TextView) findViewById(R.id.email);
        totalSpaceView = (TextView) findViewById(R.id.total_space);
        usedSpaceView = (TextView) findViewById(R.id.used_space);
        freeSpaceView = (TextView) findViewById(R.id.free_space);
        upgradeButton = (Button) findViewById(R.id.upgrade);

        updateAccountInfo();
    }

    private void updateAccountInfo() {
        // The dialog is final so the anonymous listener below can dismiss it once the result
        // arrives.
        final ProgressDialog updateProgress = Util.createProgress(this, R.string.general_updating);
        updateProgress.show();
        MegaApi.getAccountInfo(new MegaApi.GenericObjectListener() {
            @Override
            public void onResult(Object responseObject, MegaError error) {
                try {
                    updateProgress.dismiss();
                } catch (IllegalArgumentException e) {
                    log("failed to hide dialog");
                    return;
                }
                if (error != null) {
                    Util.getErrorAlertDialogFinish(error, AccountActivity.this)
                            .show();
                } else {
                    // The cast assumes a successful response always carries an AccountInfo; a
                    // different type would throw ClassCastException here.
                    accountInfo = (AccountInfo) responseObject;
                    displayInfo();
                }
            }
        });
    }

    private void displayInfo() {
        accountImageView.setImageResource(accountInfo.getAccountType().getImageResource());
        // The email comes from the stored credentials, not from the server response.
        emailView.setText(Preferences.getCredentials(this).getEmail());
        totalSpaceView.setText(Formatter.formatFileSize(this, accountInfo.getTotalSpace()));
        usedSpaceView.setText(Formatter.formatFileSize(this, accountInfo.getUsedSpace()));
        freeSpaceView.setText(Formatter.formatFileSize(this, accountInfo.getFreeSpace()));
        // Enum constants are compared by identity; every non-FREE plan hides the button so it
        // takes no space.
        if (accountInfo.getAccountType() == AccountInfo.AccountType.FREE) {
            upgradeButton.setVisibility(View.VISIBLE);
        } else {
            upgradeButton.setVisibility(View.GONE);
        }
    }

    public void onUpgradeClick(View view) {
        Intent intent = new Intent(this, UpgradeActivity.class);
        startActivity(intent);
    }

    public static void log(String message) {
        Util.log("AccountActivity", message);
    }
}
