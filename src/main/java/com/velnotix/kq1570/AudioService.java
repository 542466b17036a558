/*
 * Each start request releases any current player, enters the foreground and prepares a new
 * MediaPlayer asynchronously from EXTRA_PATH; onPrepared then starts playback. Completion, a
 * player error or a failed setDataSource all end in stop, which releases the player, leaves the
 * foreground and stops the service. The static volatile playlist is set by the playlist manager
 * from its worker thread and read here on the main thread.
 */
package com.velnotix.kq1570;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player: plays the track a request names with MediaPlayer, in the foreground while it plays.
 * Its notification is titled with the name of the playlist that the playlist services handed it.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String EXTRA_PATH = "com.velnotix.kq1570.AudioService.extra.PATH";
    static final String EXTRA_TITLE = "com.velnotix.kq1570.AudioService.extra.TITLE";

    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist pl) {
        playlist = pl;
    }

    /**
     * Given the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist pl) {
        playlist = pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26 (O). The channel is created once here, so
        // startForeground can use its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * A new request stops the track that plays.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        release();
        // Read once into a local, because another thread may change the field between the check
        // and its use.
        final Playlist pl = playlist;
        startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(pl != null ? pl.name : "")
                .setContentText(intent.getStringExtra(EXTRA_TITLE))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .build());
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(intent.getStringExtra(EXTRA_PATH));
            // Preparing asynchronously keeps the main thread free; playback begins in onPrepared.
            player.prepareAsync();
        } catch (IOException e) {
            stop();
        }
        // Not sticky, so the system does not restart the service without a play request.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        release();
        // The player is released before the service leaves the foreground and stops itself.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Does nothing when there is no player, so onStartCommand, stop and onDestroy can all call it.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
