package com.velnotix.kq1570;

final class AudioplayerActivity$17
implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.activity.removeDialog(3);
        AudioplayerActivity.access$5300(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The comment is always cleared; title and path always come from the item.
        this.activity.infoComment = "";
        this.activity.infoPath = this.audioItem.path;
        AudioplayerActivity.access$5100(this.activity);
        // Every info field is set before showDialog(2) is called.
        this.activity.trackInfoShown = true;
        AudioplayerActivity.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
