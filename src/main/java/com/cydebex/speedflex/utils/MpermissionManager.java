/*
 * Singleton that asks for Android runtime permissions and reports the outcome through a callback.
 * checkPermission stores the activity and callback, expands each PermissionType into permission
 * strings and either reports success at once or requests them all under REQUEST_CODE. The activity
 * must then pass its permission result to onRequestPermissionResultCallback, which uses the stored
 * activity and callback to choose allowed, denied or denied-with-never-ask-again. A later
 * checkPermission call replaces the stored pair before an earlier result arrives.
 */
package com.cydebex.speedflex.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.cydebex.speedflex.R;

import java.util.ArrayList;

public class MpermissionManager {

    private static MpermissionManager mMpermissionManager;

    private Activity mActivity;
    private PermissionCallback mPermissionCallback;

    /**
     * onRequestPermissionResultCallback ignores any result whose request code differs from this
     * one.
     */
    public static final int REQUEST_CODE = 1001;


    public static MpermissionManager getInstance() {

        if (mMpermissionManager == null) {
            mMpermissionManager = new MpermissionManager();
        }
        return mMpermissionManager;
    }

    /**
     * A null or empty type array returns without any callback, but only after the stored activity
     * and callback have already been replaced.
     */
    public void checkPermission(Activity activity, PermissionType[] permissionTypes, PermissionCallback permissionCallback) {
        mPermissionCallback = permissionCallback;
        this.mActivity = activity;

        if (permissionTypes == null || permissionTypes.length == 0) {
            //error in permission parameter.
            return;
        }
        ArrayList<String> permissionToRequest = new ArrayList<>();
        for (int i = 0; i < permissionTypes.length; i++) {
            switch (permissionTypes[i]) {
                // STORAGE and LOCATION each add two strings, and a repeated type adds its strings
                // again.
                case PHONE:
                    permissionToRequest.add("android.permission.READ_PHONE_STATE");
                    break;
                case STORAGE:
                    permissionToRequest.add("android.permission.READ_EXTERNAL_STORAGE");
                    permissionToRequest.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    break;
                case LOCATION:
                    permissionToRequest.add("android.permission.ACCESS_FINE_LOCATION");
                    permissionToRequest.add("android.permission.ACCESS_COARSE_LOCATION");
                    break;
            }
        }
        // A single missing permission causes the whole list to be requested, including those
        // already granted.
        if (permissionToRequest.size() > 0) {
            boolean isAllPermissionGranted = true;
            for (int i = 0; i < permissionToRequest.size(); i++) {
                int permissionCheck = ContextCompat.checkSelfPermission(mActivity, permissionToRequest.get(i));
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    isAllPermissionGranted = false;
                    break;
                }
            }
            // When every permission is granted but the callback is null, execution continues to
            // the request below.
            if (isAllPermissionGranted) {
                if (mPermissionCallback != null) {
                    mPermissionCallback.permissionAllowed();
                    return;
                }
            }
            final String[] totalPermissionsRequired = permissionToRequest.toArray(new String[permissionToRequest.size()]);
            ActivityCompat.requestPermissions(mActivity, totalPermissionsRequired, REQUEST_CODE);
        }
    }

    public void onRequestPermissionResultCallback(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // An interrupted request delivers empty arrays, and nothing was granted.
            if (grantResults.length > 0 && hasAllPermissionsGranted(grantResults)) {
                if (mPermissionCallback != null) {
                    mPermissionCallback.permissionAllowed();
                }
            } else if (grantResults.length == 0) {
                if (mPermissionCallback != null) {
                    mPermissionCallback.permissionDenied();
                }
            } else {
               // If the first denied permission may still show a rationale, the user only
               // declined, so this is reported as plain denial. If no rationale may be shown, it
               // is reported as never-ask-again.
               String permission = rejectedPermission(permissions,grantResults);
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                    if (mPermissionCallback != null) {
                        mPermissionCallback.permissionDenied();
                    }
                } else {
                    if (mPermissionCallback != null) {
                        mPermissionCallback.permissionDeniedWithNeverAskAgain();
                    }
                }
            }
        }
    }

    /**
     * An empty array returns true, which is why the caller checks the length first.
     */
    public boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns the first denied permission, or permissions[0] when none is denied. The catch
     * handles a permissions array shorter than grantResults, but an empty permissions array still
     * throws at the final return.
     */
    public String rejectedPermission(@NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                return permissions[i];
            }
           }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return permissions[0];
    }
    /**
     * Shows a snackbar whose action opens this app's details page in the system settings.
     *
     * @param message text shown in the snackbar
     */
    public void showSnakBarPermissionAlert(String message) {
        // Relies on the activity stored by checkPermission, so it must run after that call, and
        // that activity's layout must contain main_layout_id.
        Snackbar mSnackbar = Snackbar.make(mActivity.findViewById(R.id.main_layout_id), message, Snackbar.LENGTH_LONG).setAction("Setting", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                // NEW_TASK lets the settings screen start as its own task.
                myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(myAppSettings);
            }
        });
        mSnackbar.show();
    }

    /**
     * Each type expands into one or two Android permission strings in checkPermission.
     */
    public enum PermissionType {
        STORAGE,
        LOCATION,
        PHONE
    }

    /**
     * Exactly one method is called for each completed check or result with the matching request
     * code, and only if a callback was supplied.
     */
    public interface PermissionCallback {
        void permissionAllowed();

        void permissionDenied();

        void permissionDeniedWithNeverAskAgain();
    }
}
