/*
 * Robolectric tests that get the app's React Native native modules the way the host does and run
 * each one against shadowed Android services. modules() calls the protected getPackages through
 * reflection, collects every package's native modules into a map keyed by name, and stubs
 * getJSModule on the spied ReactApplicationContext so every emitted event reaches the mocked
 * emitter. JUnit builds a new instance for each test, so rc, emitter and promise start clean every
 * time. Promises are mocks, and each test checks the result by verifying resolve or reject on
 * them.
 */
package com.melbevan.drops.international;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.melbevan.drops.international.accounts.Accounts;
import com.melbevan.drops.international.nativeUtils.NativeUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The React Native modules, taken from the packages MainApplication hands its host. */
@RunWith(RobolectricTestRunner.class)
public class AppModulesTest {
    /**
     * The application Robolectric builds from the manifest. applicationRegistersTheFiveModules
     * checks that it is MainApplication, and the cast to ReactApplication in modules() depends on
     * that.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A spy, so getJSModule can be stubbed while onHostResume and onActivityResult still run the
     * real context code the modules listen to.
     */
    private final ReactApplicationContext rc = spy(new ReactApplicationContext(app));
    /**
     * Receives every emit the modules make; the volume and audio focus test verifies its calls.
     */
    private final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    /**
     * Shared by checks that verify a single outcome. Tests that need several outcomes create their
     * own promises, so verifications of different calls don't mix.
     */
    private final Promise promise = mock(Promise.class);

    /** What the React Native host does with getPackages() (protected: the host calls it). */
    @SuppressWarnings("unchecked")
    private Map<String, NativeModule> modules() throws Exception {
        // The JS event emitter needs React Native's JS runtime: a mock stands in for it.
        doReturn(emitter).when(rc).getJSModule(RCTDeviceEventEmitter.class);
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getDeclaredMethod finds the abstract declaration on ReactNativeHost; invoke still
        // dispatches to the override in MainApplication's host.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        // A TreeMap keeps names sorted, so keySet().toString() gives a stable alphabetical string
        // for the registration test.
        Map<String, NativeModule> modules = new TreeMap<>();
        for (ReactPackage p : (List<ReactPackage>) getPackages.invoke(host)) {
            // Every package may add native modules only; a package with a view manager fails here.
            assertTrue(p.createViewManagers(rc).isEmpty());
            for (NativeModule m : p.createNativeModules(rc)) {
                // A later module with a repeated name overwrites the earlier one, which leaves
                // fewer keys in the map.
                modules.put(m.getName(), m);
            }
        }
        return modules;
    }

    @SuppressWarnings("unchecked")
    private <T> T module(String name) throws Exception {
        // Unchecked cast to whatever type the caller assigns. A wrong type fails with
        // ClassCastException at the assignment, and an unknown name returns null.
        return (T) modules().get(name);
    }

    @Test
    public void applicationRegistersTheFiveModules() throws Exception {
        assertTrue(app instanceof MainApplication);
        // Exact sorted list of names, so adding, removing or renaming a module breaks this
        // assertion.
        assertEquals("[Accounts, BillingBridge, Flags, NativeUtils, SharedStorage]", modules().keySet().toString());
    }

    @Test
    public void sharedStorageHandsTheWidgetItsDataAndRedrawsIt() throws Exception {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(DropsStreakWidget.class, R.layout.drops_streak_widget);
        SharedStorage storage = module("SharedStorage");
        // set takes the JSON string as a single argument. The counter is checked without idling
        // the looper, so the widget must be redrawn within this call.
        storage.set("{\"currentStreak\":21,\"isTodayActive\":true,\"availableRescues\":1}");
        TextView counter = shadowOf(awm).getViewFor(id).findViewById(R.id.streak_counter);
        assertEquals("21", counter.getText().toString());
    }

    @Test
    public void flagsExposeTheBuildConstants() throws Exception {
        Map<String, Object> constants = ((ReactContextBaseJavaModule) module("Flags")).getConstants();
        // Eight constants in all, of which only three are pinned here; adding or dropping a
        // constant changes this count.
        assertEquals(8, constants.size());
        assertEquals("lang_it", constants.get("APP"));
        assertEquals(false, constants.get("IS_DEBUG"));
        assertEquals("GooglePlay", constants.get("APP_STORE_NAME"));
    }

    @Test
    public void pickAccountResolvesTheChosenAccount() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes the built activity the current one, which is the activity the module starts the
        // picker from.
        rc.onHostResume(activity);
        ((Accounts) module("Accounts")).pickAccount(promise);
        // The picker is started for a result, so it is the next started-for-result intent on that
        // activity.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        // Delivers the result through the context with request code 567; the verify below expects
        // the module to resolve with the account name extra.
        rc.onActivityResult(activity, 567, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "learner@example.com"));
        verify(promise).resolve("learner@example.com");
    }

    @Test
    public void pickAccountRejectsWithoutActivityOnCancelAndOnLaunchFailure() throws Exception {
        Accounts accounts = module("Accounts");
        // No onHostResume has run on this context yet, so there is no current activity and the
        // call rejects at once.
        accounts.pickAccount(promise);
        verify(promise).reject(eq("E_ACTIVITY_DOES_NOT_EXIST"), anyString());

        // A mocked activity does nothing when started, and lets startActivityForResult be made to
        // throw later.
        Activity activity = mock(Activity.class);
        rc.onHostResume(activity);
        Promise cancelled = mock(Promise.class);
        accounts.pickAccount(cancelled);
        // RESULT_CANCELED with null data is the cancellation path.
        rc.onActivityResult(activity, 567, Activity.RESULT_CANCELED, null);
        verify(cancelled).reject(eq("E_PICKER_CANCELLED"), anyString());

        // Makes the launch throw, to reach the path where the picker can't be shown; reject must
        // receive the exception itself.
        doThrow(new ActivityNotFoundException()).when(activity).startActivityForResult(any(), anyInt());
        Promise failed = mock(Promise.class);
        accounts.pickAccount(failed);
        verify(failed).reject(eq("E_FAILED_TO_SHOW_PICKER"), any(ActivityNotFoundException.class));
    }

    @Test
    public void billingBridgeAsksPlayForInAppMessagesOnceSetUp() throws Exception {
        // A resumed activity is in place before initialize, because the in-app message request is
        // made for the activity in front.
        rc.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        ((ReactContextBaseJavaModule) module("BillingBridge")).initialize();
        // Play is absent here: the real client finishes setup at once (billing unavailable) and
        // answers the in-app message request for the activity in front with its service down.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream()
                .anyMatch(log -> log.msg.equals("Service disconnected.")));
    }

    @Test
    public void nativeUtilsAnswersDeviceAndResourceQueries() throws Exception {
        NativeUtils utils = module("NativeUtils");
        // Sets the music stream to index 9; getDeviceVolume resolves with that raw index as an
        // Integer.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        utils.getDeviceVolume(promise);
        verify(promise).resolve(9);
        // Separate promises keep each query's verification apart from the shared one.
        Promise vibrate = mock(Promise.class), exists = mock(Promise.class), missing = mock(Promise.class);
        utils.canVibrate(vibrate);
        verify(vibrate).resolve(true);
        // existsRes resolves true or false by resource name and does not reject for an unknown
        // name.
        utils.existsRes("placeholder_sound", exists);
        verify(exists).resolve(true);
        utils.existsRes("no_such_sound", missing);
        verify(missing).resolve(false);

        // Arguments.createArray needs React Native's native library: a Java-only array stands in.
        try (MockedStatic<Arguments> args = mockStatic(Arguments.class)) {
            // Each call returns a new array, so every caller of createArray gets its own.
            args.when(Arguments::createArray).thenAnswer(i -> new JavaOnlyArray());
            Promise names = mock(Promise.class);
            utils.getDrawableNames(names);
            // Captures what getDrawableNames resolved with, so the names can be searched.
            ArgumentCaptor<Object> result = ArgumentCaptor.forClass(Object.class);
            verify(names).resolve(result.capture());
            // Checks only that one known drawable is listed; other names and their order are not
            // pinned.
            assertTrue(((JavaOnlyArray) result.getValue()).toArrayList().contains("flame_active"));
        }

        // Registers a 2500 ms duration for this path; the module resolves seconds, so 2500 / 1000
        // = 2.5.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/word.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        Promise duration = mock(Promise.class), unreadable = mock(Promise.class);
        utils.getAudioDuration("/sdcard/word.mp3", duration);
        verify(duration).resolve(2.5);
        // A path with no registered metadata makes the retriever fail, and the module turns that
        // into a reject carrying the Throwable.
        utils.getAudioDuration("/sdcard/none.mp3", unreadable);
        verify(unreadable).reject(eq("Error"), eq("Could not load file"), any(Throwable.class));
    }

    @Test
    public void nativeUtilsEmitsVolumeAndAudioFocusChanges() throws Exception {
        NativeUtils utils = module("NativeUtils");
        AudioManager audio = app.getSystemService(AudioManager.class);
        utils.startListeningVolumeChange();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // Only the broadcast tells the module the volume changed; its receiver runs once the main
        // looper is idled, and it emits the new index 4.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        verify(emitter).emit("DeviceVolumeChanged", 4);

        utils.requestAudioFocusForPlayBack(promise);
        // Reads the listener back from the last focus request, so the test can drive focus changes
        // directly.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A duckable transient loss is reported with the same value as a plain transient loss.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        verify(emitter).emit("AUDIO_FOCUS_CHANGED", "AUDIO_FOCUS_CHANGED_LOSS_TRANSIENT");
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        verify(emitter).emit("AUDIO_FOCUS_CHANGED", "AUDIO_FOCUS_CHANGED_GAIN");
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        verify(emitter).emit("AUDIO_FOCUS_CHANGED", "AUDIO_FOCUS_CHANGED_LOSS");
        // After a permanent loss the module abandons focus using this same listener.
        assertEquals(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());

        utils.abandonAudioFocusRequest(promise);
        // abandonAudioFocusRequest releases the exact request object that
        // requestAudioFocusForPlayBack made.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }
}
