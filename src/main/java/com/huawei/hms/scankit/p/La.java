package com.huawei.hms.scankit.p;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.beldavel.app.sport_star_tv.R;

public final class La implements Camera.PreviewCallback {

    private Ka owner;

    private Aa.d callback;

    public La(Ka owner, Aa.d callback) {
        this.callback = callback;
        this.owner = owner;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        // Without a handler the frame still goes to the callback, just with no messages around it.
        Handler handler = this.owner.b;
        if (handler == null) {
            callback.a(data);
            return;
        }
        // One message is queued before the callback and one after, so the handler sees them in that order.
        Message.obtain(handler, R.integer.exo_media_button_opacity_percentage_enabled, "MLKitCamera").sendToTarget();
        callback.a(data);
        Message.obtain(handler, com.beldavel.plugins.pose.R.integer.google_play_services_version).sendToTarget();
    }
}
