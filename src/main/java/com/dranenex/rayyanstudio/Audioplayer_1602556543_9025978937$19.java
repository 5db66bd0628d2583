package com.dranenex.rayyanstudio;

import android.widget.Toast;

final class Audioplayer_1602556543_9025978937$19
        implements Runnable {
    final Audioplayer_1602556543_9025978937 outer;

    Audioplayer_1602556543_9025978937$19(Audioplayer_1602556543_9025978937 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
