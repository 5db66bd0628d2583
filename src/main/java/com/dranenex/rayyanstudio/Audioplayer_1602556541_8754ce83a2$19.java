package com.dranenex.rayyanstudio;

import android.widget.Toast;

final class Audioplayer_1602556541_8754ce83a2$19
implements Runnable {
    final /* synthetic */ Audioplayer_1602556541_8754ce83a2 this$0;

    Audioplayer_1602556541_8754ce83a2$19(Audioplayer_1602556541_8754ce83a2 audioplayer_1602556541_8754ce83a2) {
        this.this$0 = audioplayer_1602556541_8754ce83a2;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3, then shows the message with duration 1, which is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
