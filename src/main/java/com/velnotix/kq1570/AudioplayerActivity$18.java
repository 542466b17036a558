package com.velnotix.kq1570;

final class AudioplayerActivity$18
implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This runs the same steps as the track-info listener, but without track info: only the
        // title and path are filled and the other fields are blanked.
        this.activity.removeDialog(3);
        AudioplayerActivity.access$5300(this.activity);
        AudioplayerActivity.access$5500(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.audioItem.path;
        AudioplayerActivity.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
