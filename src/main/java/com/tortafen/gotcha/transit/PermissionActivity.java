/*
 * Checks a fixed set of location, phone-state, storage and Bluetooth permissions and opens
 * OpeningActivity once they are granted. onCreate collects only the permissions not yet granted.
 * If none remain it moves on at once; otherwise it asks the system. onRequestPermissionsResult
 * then either moves on or shows a dialog whose button closes the activity. The request code passed
 * to requestPermissions must match the one tested in the result callback.
 */
package com.tortafen.gotcha.transit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 *
 * Activity for requesting the needed permissions before starting the app
 */

public class PermissionActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] perms = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,

        };

        ArrayList<String> listPermissionsNeeded = new ArrayList<>();

        // Builds the list of missing permissions so that ones already granted are not asked for
        // again; for example, if only the two storage permissions are missing, the request holds
        // just those two.
        for (String p : perms) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        String[] permissions = listPermissionsNeeded.toArray(new String[0]);

        if (permissions.length == 0) {
            final Intent startMainIntent = new Intent(this, OpeningActivity.class);
            startActivity(startMainIntent);
            // finish removes this screen from the back stack, so Back from OpeningActivity does
            // not return here.
            finish();
        } else {
            ActivityCompat.requestPermissions(this, permissions, 6516);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 6516) {
            // Only the first entry of grantResults is tested; an empty array, which the result can
            // carry when the request is interrupted, leads to the warning dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final Intent startMainIntent = new Intent(this, OpeningActivity.class);
                startActivity(startMainIntent);
                finish();
            } else {
                new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_permission_warning))
                        .setMessage(getString(R.string.dialog_permission_denied_text))
                        .setPositiveButton(getString(R.string.dialog_permission_denied_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
