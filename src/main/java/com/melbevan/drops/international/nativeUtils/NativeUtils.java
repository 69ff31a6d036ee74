/*
 * Gives JavaScript device helpers for volume, vibrator presence, packaged resources and audio
 * duration, along with audio focus control. Events flow back through the device event emitter. A
 * broadcast receiver emits DeviceVolumeChanged, and this module, acting as the focus listener,
 * emits AUDIO_FOCUS_CHANGED with a gain, loss or transient-loss value. The AudioManager is fetched
 * once in the constructor and shared by every method. The last focus request is kept so it can be
 * abandoned later, and invalidate unregisters the volume receiver when the React context goes
 * away.
 */
package com.melbevan.drops.international.nativeUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.melbevan.drops.international.R;

import java.lang.reflect.Field;

public class NativeUtils extends ReactContextBaseJavaModule implements AudioManager.OnAudioFocusChangeListener {

    private ReactApplicationContext mContext;
    private static final String AUDIO_FOCUS_CHANGED = "AUDIO_FOCUS_CHANGED";
    private static final String AUDIO_FOCUS_CHANGED_GAIN = "AUDIO_FOCUS_CHANGED_GAIN";
    private static final String AUDIO_FOCUS_CHANGED_LOSS = "AUDIO_FOCUS_CHANGED_LOSS";
    private static final String AUDIO_FOCUS_CHANGED_LOSS_TRANSIENT = "AUDIO_FOCUS_CHANGED_LOSS_TRANSIENT";
    /**
     * volatile so that the unlocked first null check in startListeningVolumeChange sees a receiver
     * published by another thread.
     */
    private volatile BroadcastReceiver volumeBR;
    /**
     * Last request built by requestAudioFocus; it stays null until focus is first requested.
     */
    private AudioFocusRequest mFocusRequest;
    private AudioManager audioManager;

    public NativeUtils(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;

        audioManager = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);

    }

    @Override
    public String getName() {
        return "NativeUtils";
    }

    @ReactMethod
    public void resetAudioSettings() {
    }

    @ReactMethod
    public void getDeviceVolume(final Promise promise) {
        // Reports the music stream level as an integer step, not a fraction, from zero up to that
        // stream's device-specific maximum.
        promise.resolve(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @ReactMethod
    public void canVibrate(final Promise promise) {
        // True whenever the system hands back a vibrator service object; the hardware itself is
        // not queried.
        promise.resolve(getReactApplicationContext().getSystemService(Context.VIBRATOR_SERVICE) != null);
    }

    @ReactMethod
    public void existsRes(final String resName, final Promise promise) {
        try {
            // getIdentifier returns 0 when no raw resource has that name, so any positive id means
            // the file was packaged. For example, existsRes("click") resolves true only if a raw
            // resource named click exists.
            int resId = getReactApplicationContext().getResources().getIdentifier(resName, "raw", getReactApplicationContext().getPackageName());
            if (resId > 0) {
                promise.resolve(true);
            } else {
                promise.resolve(false);
            }
        } catch (Exception e) {
            promise.reject(null, e.getMessage());
        }
    }

    @ReactMethod
    public void getDrawableNames(final Promise promise) {
        // R.drawable holds one public static field per drawable resource id, so reflecting its
        // field names yields the drawable resource names.
        Field[] fields = R.drawable.class.getFields();
        WritableArray result = Arguments.createArray();
        for (Field field : fields) {
            try {
                result.pushString(field.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        promise.resolve(result);
    }

    @ReactMethod
    public void startListeningVolumeChange() {

        // Double-checked locking: the outer check skips the lock once a receiver exists, and the
        // inner check stops two concurrent callers from each registering one.
        if (volumeBR == null) {
            synchronized (this) {
                if (volumeBR == null) {
                    volumeBR = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {

                            // The filter below admits only this action, so this check is a second
                            // guard.
                            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {

                                try {
                                    // Emits the current music stream level whichever stream
                                    // triggered the broadcast; a runtime failure while emitting is
                                    // swallowed so the broadcast cannot crash the app.
                                    mContext
                                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                            .emit("DeviceVolumeChanged", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                                } catch (RuntimeException e) {
                                    // ignored
                                }
                            }
                        }
                    };

                    IntentFilter intentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
                    mContext.registerReceiver(volumeBR, intentFilter);
                }
            }
        }
    }

    /**
     * The volume receiver goes with the React context: a reload or destroy unregisters it, and
     * the next startListeningVolumeChange registers a new one.
     */
    @Override
    public void invalidate() {
        // Unregistering a receiver that is not registered throws, so the null check and the reset
        // below keep repeated invalidate calls harmless.
        if (volumeBR != null) {
            mContext.unregisterReceiver(volumeBR);
            volumeBR = null;
        }
    }

    /**
     * focusGain is an AudioManager focus constant in decimal text, parsed back with
     * Integer.parseInt, so a non-numeric string throws NumberFormatException. Because pausing on
     * duck is set, the system sends a transient-loss callback instead of lowering this app's
     * volume itself.
     */
    private void requestAudioFocus(String focusGain) {
        AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        mFocusRequest =
                new AudioFocusRequest.Builder(Integer.parseInt(focusGain))
                        .setAudioAttributes(mPlaybackAttributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this)
                        .build();
        audioManager.requestAudioFocus(mFocusRequest);
    }

    @ReactMethod
    public void requestAudioFocusForPlayBack(final Promise promise) {
        this.requestAudioFocus(String.valueOf(AudioManager.AUDIOFOCUS_GAIN));
        // Resolves true whether or not the system granted focus; callers learn the outcome only
        // through the focus-change events.
        promise.resolve(true);
    }


    @ReactMethod
    public void abandonAudioFocusRequest(final Promise promise) {
        // If focus was never requested this only resolves; the stored request is kept, so repeated
        // calls abandon the same object.
        if (mFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(mFocusRequest);
        }

        promise.resolve(true);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss also releases focus held for this listener through the
                // listener-based AudioManager call before JavaScript is told.
                audioManager.abandonAudioFocus(this);

                mContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(AUDIO_FOCUS_CHANGED, AUDIO_FOCUS_CHANGED_LOSS);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Both transient kinds map to one event; with pausing on duck set, JavaScript is
            // expected to pause in either case.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(AUDIO_FOCUS_CHANGED, AUDIO_FOCUS_CHANGED_LOSS_TRANSIENT);
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                mContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(AUDIO_FOCUS_CHANGED, AUDIO_FOCUS_CHANGED_GAIN);
                break;

            // Any other focus-change value emits nothing.
            default:
                break;

        }
    }

    @ReactMethod
    public void setFirebaseAuthHost(String host, final Promise promise) {

        promise.resolve(true);
    }

    @ReactMethod
    public void getAudioDuration(String filePath, final Promise promise) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                // An unreadable path makes setDataSource throw; the finally block still releases
                // the retriever, and the outer catch rejects the promise.
                mediaMetadataRetriever.setDataSource(filePath);
                String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Duration metadata is milliseconds in decimal text, so "83500" becomes 83.5
                // seconds. A file with no duration gives null, parseLong throws, and the promise
                // is rejected below.
                double audioDuration = Long.parseLong(durationStr) / 1000.0;
                promise.resolve(audioDuration);
            } finally {
                // Frees the native decoder whether the file was read or not.
                mediaMetadataRetriever.release();
            }
        } catch (Exception e) {
            promise.reject("Error", "Could not load file", e);
        }
    }


}
