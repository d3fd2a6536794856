/*
 * Stand-in for com.nabinbhandari.android:permissions, which no registry here serves: reports a
 * granted permission at once; otherwise asks for it through a headless fragment of the activity
 * and reports the user's answer.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;

public class Permissions {

    /**
     * The rationale is ignored in this stub, whereas the library shows it to the user before
     * asking again.
     */
    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
        } else if (context instanceof FragmentActivity) {
            Request request = new Request();
            request.permission = permission;
            request.handler = handler;
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(request, permission).commitAllowingStateLoss();
        } else {
            // A context that is not a FragmentActivity is reported denied without asking, whereas
            // the library asks from any context.
            handler.onDenied(context, new ArrayList<>(Collections.singletonList(permission)));
        }
    }

    public static class Request extends Fragment {
        String permission;
        PermissionHandler handler;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (handler == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } else {
                requestPermissions(new String[]{permission}, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handler.onGranted();
            } else {
                handler.onDenied(requireContext(), new ArrayList<>(Collections.singletonList(permission)));
            }
        }
    }
}
