/*
 * Runs a foreground service that keeps an ongoing music-control notification for the current
 * device, with previous, play/pause, next and hide buttons, and a tap action that opens the app.
 * onCreate builds a small and a large RemoteViews, posts them through startForeground, subscribes
 * to AlbumInfoObservable and registers a receiver for the button broadcasts. Album events can
 * arrive on any thread and are reposted to the main handler. There the cover, song text and play
 * icon are written into both views, and the notification is re-posted under the same id, 1001.
 * Every button broadcast carries a per-instance token, and the receiver drops broadcasts without
 * it. Device state is read from WAApplication.instance.currentDevice, and the service stops itself
 * when there is no device.
 */
package com.galsaza.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.galsaza.WiFiControl.R;
import com.galsaza.action.log.printer.LogPrinter;
import com.galsaza.app.SplashActivity;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoEvent;
import com.galsaza.model.albuminfo.AlbumInfoObservable;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.skin.SkinResources;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public class MusicControlService extends Service implements Observer {
    /**
     * All album event handling runs on the main looper through this handler; onDestroy clears its
     * queue so that pending events are dropped.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Evaluated once when the class loads, so WAApplication.instance must already be set by then
     * or class initialisation fails.
     */
    private static final String notificationChannelId = WAApplication.instance.getPackageName() + ":music";
    private static final String EXTRA_ACTION_TOKEN = "action_token";
    /**
     * Random per service instance; createActionIntent puts it into every PendingIntent and the
     * receiver ignores broadcasts whose extra differs.
     */
    private final String actionToken = UUID.randomUUID().toString();
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews smallRemoteViews;
    private RemoteViews largeRemoteViews;
    private BroadcastReceiver actionReceiver;
    /**
     * Set to true only by the hide button just before the service stops itself, and reset to false
     * in each onCreate.
     */
    public static boolean notificationHidden = false;
    /**
     * Guards updateNotification against Glide callbacks that finish after onDestroy; the handler
     * queue is cleared separately.
     */
    private boolean destroyed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHidden = false;
        // Must come before startForeground, because notificationBuilder and both views are created
        // here.
        createNotification();
        // Uses the same id as updateNotification, so later notify calls replace this foreground
        // notification instead of adding another one.
        startForeground(1001, notificationBuilder.build());
        registerActionReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The views exist once onCreate has run, so a repeated startService call only refreshes
        // the notification with the current device state.
        if (smallRemoteViews != null) {
            refreshNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first, so that a cover load finishing during or after teardown does not post the
        // notification again.
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        // Passing true removes the notification, which is how the hide button makes it disappear
        // after stopSelf.
        stopForeground(true);
        // Pairs with registerReceiver and addObserver in registerActionReceiver; both must be
        // undone so the destroyed instance is not called again.
        unregisterReceiver(actionReceiver);
        AlbumInfoObservable.getInstance().deleteObserver(this);

    }

    private void registerActionReceiver() {
        // Observer registration lives here, so its removal in onDestroy relies on this method
        // having run from onCreate.
        AlbumInfoObservable.getInstance().addObserver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action previous");
        intentFilter.addAction("action play_pause");
        intentFilter.addAction("action next");
        intentFilter.addAction("action hide notification");
        intentFilter.addAction("action open application");
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("MusicControlService", "onReceive: " + intent.getAction());
                // A broadcast with the right action but no matching token, for example one sent by
                // another component, returns here without effect.
                if (!actionToken.equals(intent.getStringExtra(EXTRA_ACTION_TOKEN))) {
                    return;
                }
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "action previous":
                            playPrevious();
                            break;
                        case "action play_pause":
                            togglePlayPause();
                            break;
                        case "action next":
                            playNext();
                            break;
                        // Sets the flag and then stops the service; the notification itself is
                        // removed by stopForeground in onDestroy.
                        case "action hide notification":
                            notificationHidden = true;
                            stopSelf();
                            break;
                        case "action open application":
                            openApplication(context);
                            break;
                    }
                }
            }
        };
        registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * Scans up to 100 running tasks, and the first one whose top activity belongs to this package
     * is brought forward by that activity's class name. If no such task is found, SplashActivity
     * is started instead.
     */
    private void openApplication(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        // A null task list returns without launching anything, so the splash fallback is not
        // reached.
        if (list == null) return;
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getPackageName().equals(context.getPackageName())) {
                try {
                    Intent intent = new Intent(context, Class.forName(info.topActivity.getClassName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        //如果应用会被系统杀死经常后台回收的话，就会到这行代码
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The cast assumes every notification from the observable carries an AlbumInfoEvent; any
        // other argument throws here, on the caller's thread.
        AlbumInfoEvent event = (AlbumInfoEvent) arg;
        mainHandler.post(() -> handleAlbumEvent(event));
    }

    /**
     * A cover event only reloads the cover, whose Glide callback posts the notification. A
     * play-status event also resets the button icon and posts at once. Any other event type does
     * the full refresh.
     */
    private void handleAlbumEvent(AlbumInfoEvent event) {
        switch (event.getType()) {
            case TYPE_UPDATE_COVER:
                updateAlbumCover();
                break;
            case TYPE_UPDATE_PLAYSTATUS:
                updateAlbumCover();
                updatePlayStatus();
                updateNotification();
                break;
            default:
                refreshNotification();
                break;
        }
    }

    /**
     * Text and icon are posted right away by updateNotification, and the cover arrives later
     * through the Glide callback, which posts a second time.
     */
    private void refreshNotification() {
        updateAlbumCover();
        updateSongText(smallRemoteViews);
        updateSongText(largeRemoteViews);
        updatePlayStatus();
        updateNotification();
    }

    /**
     * For a Deezer station stream, next is sent only when the album info is a DeezerAlbumInfo
     * whose skiplimit is zero or less. With skiplimit 3 the button does nothing, and other album
     * info types also do nothing. Every other source always sends next.
     */
    private void playNext() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) return;
        DeviceInfoExt deviceInfo = deviceItem.devInfoExt;
        if (deviceInfo == null) return;
        String dlnaTrackSource = deviceInfo.getDlnaTrackSource();
        String playingMedium = deviceInfo.getDlnaPlayMedium();

        if (dlnaTrackSource.equals("Deezer") && playingMedium.equals("STATION-NETWORK")) {
            if (deviceInfo.albumInfo instanceof DeezerAlbumInfo) {
                //skip limit
                DeezerAlbumInfo deezerInfo = (DeezerAlbumInfo) deviceInfo.albumInfo;
                LogPrinter.log("MUZO-UI", "Deezer skiplimit:" + deezerInfo.skiplimit);
                if (deezerInfo.skiplimit <= 0) {
                    WAApplication.instance.getPlayController().next();
                }
            }
        } else {
            WAApplication.instance.getPlayController().next();
        }
    }

    /**
     * Restarts the pause/play delay timer, then chooses the command from the current status.
     * STOPPED and PAUSED_PLAYBACK send play and record PLAYING, and PLAYING sends pause and
     * records PAUSED_PLAYBACK. Any other status sends nothing and writes the status back
     * unchanged.
     */
    private void togglePlayPause() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) return;
        DeviceInfoExt deviceInfo = deviceItem.devInfoExt;
        if (deviceInfo == null) return;
        deviceItem.devInfoExt.mPausePlayDelayedTimer.updateStartTime();
        String status = deviceInfo.getDlnaPlayStatus();
        String trackSource = deviceInfo.getDlnaTrackSource();
        String newStatus = status;
        if (status.equals("STOPPED")) {
            newStatus = "PLAYING";
            WAApplication.instance.getPlayController().play();
        } else if (status.equals("PLAYING")) {
            newStatus = "PAUSED_PLAYBACK";
            WAApplication.instance.getPlayController().pause();
        } else if (status.equals("PAUSED_PLAYBACK")) {
            newStatus = "PLAYING";
            WAApplication.instance.getPlayController().play();
            // For Prime, play is still sent, but the locally recorded status stays
            // PAUSED_PLAYBACK.
            if (trackSource.equals("Prime")) {
                newStatus = status;
            }
        }
        deviceInfo.setDlnaPlayStatusByLocal(newStatus);
    }

    private void playPrevious() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) return;
        if(deviceItem.devInfoExt == null) return;

        // The press is ignored while the timer reports itself not valid. Otherwise the timer is
        // restarted before previous is sent, so the next press is checked against this one.
        if (!deviceItem.devInfoExt.mPreviousDelayedTimer.isValidate()) {
            return;
        }
        deviceItem.devInfoExt.mPreviousDelayedTimer.updateStartTime();
        WAApplication.instance.getPlayController().previous();
    }

    private void createNotification() {
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel();

        // Each view is created once per service instance, and both share the same click intents,
        // so a tap behaves the same in the collapsed and expanded layouts.
        if (smallRemoteViews == null) {
            smallRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_music_control);
            bindClickIntents(smallRemoteViews);
        }
        if (largeRemoteViews == null) {
            largeRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_music_control_large);
            bindClickIntents(largeRemoteViews);
        }
        // The sub text is the current device name, or empty when there is no device;
        // updateNotification refreshes it on every post.
        notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(SkinResources.getString("app_title"))
                .setSubText(WAApplication.instance.currentDevice == null ? "" : WAApplication.instance.currentDevice.Name)
                .setSmallIcon(R.drawable.icon)
                .setCustomContentView(smallRemoteViews)
                .setCustomBigContentView(largeRemoteViews)
                .setContentIntent(createActionIntent("action open application"))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setCategory("service")
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

    }

    private void bindClickIntents(RemoteViews remoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.iv_previous, createActionIntent("action previous"));
        remoteViews.setOnClickPendingIntent(R.id.iv_play_pause, createActionIntent("action play_pause"));
        remoteViews.setOnClickPendingIntent(R.id.iv_next, createActionIntent("action next"));
        remoteViews.setOnClickPendingIntent(R.id.tv_hide, createActionIntent("action hide notification"));
    }

    private PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(action);
        // Limits delivery to this app's package, so the receiver registered in
        // registerActionReceiver gets the broadcast.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ACTION_TOKEN, actionToken);
        // Request code is always 0, so intents are told apart only by action; FLAG_UPDATE_CURRENT
        // gives an earlier PendingIntent with the same action the current instance's token and
        // keeps it valid for the other view that holds it.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createNotificationChannel() {
        // The channel is created only when absent, so an existing channel keeps the settings it
        // already has.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notificationChannelId);
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(notificationChannelId, "music control", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("music control");//渠道描述
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Writes no notification itself; callers post afterwards. NO_MEDIA_PRESENT shows the
     * placeholder text but leaves the icon unchanged, as does any status not listed in the switch.
     */
    private void updatePlayStatus() {
        if (isDeviceInfoMissing()) return;

        DeviceInfoExt deviceInfo = WAApplication.instance.currentDevice.devInfoExt;
        Log.e("MusicControlService", "updatePlayStatus: " + deviceInfo.getDlnaPlayStatus());
        String status = deviceInfo.getDlnaPlayStatus();
        if (status.equals("NO_MEDIA_PRESENT")) {
            showNoPlayingInfo();
        }
        switch (status) {
            case "PAUSED_PLAYBACK":
            case "STOPPED":
                largeRemoteViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_notification_play);
                smallRemoteViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_notification_play);
                break;
            case "PLAYING":
                largeRemoteViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_notification_pause);
                smallRemoteViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_notification_pause);
                break;
        }
    }

    /**
     * Loads albumArtURI asynchronously into a bitmap. Success puts that bitmap into both views,
     * while failure puts a separate small and large placeholder into them. Both paths post the
     * notification from the callback.
     */
    private void updateAlbumCover() {
        if (isDeviceInfoMissing()) return;

        AlbumInfo albumInfo = WAApplication.instance.currentDevice.devInfoExt.albumInfo;
        Glide.with(this)
                .load(albumInfo.albumArtURI)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Log.e("MusicControlService", "onResourceReady: success");
                        smallRemoteViews.setImageViewBitmap(R.id.iv_img_album, resource);
                        largeRemoteViews.setImageViewBitmap(R.id.iv_img_album, resource);
                        updateNotification();
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        smallRemoteViews.setImageViewResource(R.id.iv_img_album, R.drawable.ic_notification_album_cover_s);
                        largeRemoteViews.setImageViewResource(R.id.iv_img_album, R.drawable.ic_notification_album_cover);
                        updateNotification();
                    }
                });
    }

    private void updateNotification() {
        // A cover load can end after the service is destroyed; it must not post the notification again.
        if (destroyed) return;
        // Re-read on each post so that a change of current device shows in the sub text.
        notificationBuilder.setSubText(WAApplication.instance.currentDevice == null ? "" : WAApplication.instance.currentDevice.Name);
        notificationManager.notify(1001, notificationBuilder.build());
    }

    private void updateSongText(RemoteViews remoteViews) {

        // When there is no album info, the placeholder text from isDeviceInfoMissing stays in the
        // view.
        if (isDeviceInfoMissing()) return;

        AlbumInfo albumInfo = WAApplication.instance.currentDevice.devInfoExt.albumInfo;
        remoteViews.setTextViewText(R.id.tv_song_title, albumInfo.title);
        remoteViews.setTextViewText(R.id.tv_song_singer, albumInfo.artist);
    }

    /**
     * Has side effects besides the answer. With no current device it stops the service; with no
     * devInfoExt or no albumInfo it writes the placeholder text. In both cases it returns true,
     * and callers return early, so the cover and play icon stay as they were.
     */
    private boolean isDeviceInfoMissing() {
        if (WAApplication.instance.currentDevice == null) {
            stopSelf();
            return true;
        } else if (WAApplication.instance.currentDevice.devInfoExt == null) {
            showNoPlayingInfo();
            return true;
        } else if (WAApplication.instance.currentDevice.devInfoExt.albumInfo == null) {
            showNoPlayingInfo();
            return true;
        }
        return false;
    }

    /**
     * Only the text is reset here, in both views; the cover and play icon keep their last values.
     */
    private void showNoPlayingInfo() {
        smallRemoteViews.setTextViewText(R.id.tv_song_title, "No playing information");
        smallRemoteViews.setTextViewText(R.id.tv_song_singer, "");
        largeRemoteViews.setTextViewText(R.id.tv_song_title, "No playing information");
        largeRemoteViews.setTextViewText(R.id.tv_song_singer, "");
    }
}
