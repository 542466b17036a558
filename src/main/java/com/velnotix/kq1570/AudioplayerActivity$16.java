package com.velnotix.kq1570;

final class AudioplayerActivity$16
implements TrackResolver.Listener {
    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        // Hands the resolved track back together with the item it was requested for.
        AudioplayerActivity.access$3300(this.activity, this.audioItem, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; any other error code is dropped.
        if (code == -3 || code == -1) {
            this.activity.lastErrorMessage = message;
        }
    }
}
