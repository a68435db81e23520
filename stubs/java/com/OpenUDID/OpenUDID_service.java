/*
 * Stand-in for the OpenUDID library's service (outside code). PwCoreModule only checks that the
 * manifest declares it; it offers no binding.
 */
package com.OpenUDID;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenUDID_service extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
