/*
 * Runs the app's Application under Robolectric and does the React Native host's part by hand. It
 * calls the host's protected getPackages through reflection and collects each package's native
 * modules by name. It then places a streak widget and pushes three streak states through the
 * SharedStorage module, printing the widget's texts, colour and drawables after each. Finally it
 * taps the widget, resolves the activity the tap starts, and calls the Flags, NativeUtils,
 * Accounts and BillingBridge modules with mock promises that print how each call is settled.
 */
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.melbevan.drops.international.DropsStreakWidget;
import com.melbevan.drops.international.R;
import com.melbevan.drops.international.SharedStorage;
import com.melbevan.drops.international.accounts.Accounts;
import com.melbevan.drops.international.billingBridge.BillingBridge;
import com.melbevan.drops.international.flags.Flags;
import com.melbevan.drops.international.nativeUtils.NativeUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric (Android's stand-in here) and does the React Native host's part:
 * React Native's JavaScript runtime cannot run on the JVM. It takes the modules from the packages
 * MainApplication registers, adds a streak widget, hands it data through SharedStorage as the
 * app's JS does, and prints what the widget shows and what a few module calls answer.
 * Run: mvn -B -Pexample test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Robolectric builds this Application from the manifest; the cast to ReactApplication at the
     * start of the test needs it to implement that interface.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        System.out.println("Application: " + app.getClass().getName());

        // The host's ReactInstanceManager asks the ReactNativeHost for its packages (a protected
        // call) and creates their modules; without the JS runtime this example does that itself.
        ReactApplicationContext context = new ReactApplicationContext(app);
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getDeclaredMethod on the base class finds the protected method, and invoke still
        // dispatches to MainApplication's anonymous override, so the real package list comes back.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        // A TreeMap keeps the printed names sorted. A module whose name repeats an earlier one
        // replaces it.
        Map<String, NativeModule> modules = new TreeMap<>();
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        System.out.println("Native modules: " + modules.keySet());

        // The launcher adds a streak widget: the system calls DropsStreakWidget.onUpdate for it.
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The shadow returns the new widget's id, which every later print uses to find the
        // widget's current view.
        int widgetId = shadowOf(widgets).createWidget(DropsStreakWidget.class, R.layout.drops_streak_widget);
        print("Widget " + widgetId + " added, no data yet", widgetId, widgets);

        // The cast holds because SharedStorage.getName returns exactly this key.
        SharedStorage storage = (SharedStorage) modules.get("SharedStorage");
        String[] data = {
            "{\"currentStreak\":12,\"isTodayActive\":false,\"availableRescues\":2,\"isNoExtensionTestActive\":false}",
            "{\"currentStreak\":13,\"isTodayActive\":true,\"availableRescues\":2,\"isNoExtensionTestActive\":false}",
            "{\"currentStreak\":0,\"isTodayActive\":false,\"availableRescues\":0,\"isNoExtensionTestActive\":false}",
        };
        // Each set commits the JSON and redraws every streak widget before returning, so the print
        // right after it shows the new state: 12 not yet active, 13 active, then 0 with no
        // rescues.
        for (String json : data) {
            storage.set(json);
            print("SharedStorage.set(" + json + ")", widgetId, widgets);
        }

        // A tap on the widget sends its link; the activity that the system picks for it opens.
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_container).performClick();
        // This pops the intent the click recorded; if the click started nothing it is null and the
        // print below throws.
        Intent tap = shadowOf(app).getNextStartedActivity();
        System.out.println("Tap on the widget: " + tap.getDataString() + " opens "
                + app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        // The constants are copied into a TreeMap only so they print in key order.
        System.out.println("Flags.getConstants() = " + new TreeMap<>(((Flags) modules.get("Flags")).getConstants()));

        NativeUtils nativeUtils = (NativeUtils) modules.get("NativeUtils");
        nativeUtils.getDeviceVolume(promise("NativeUtils.getDeviceVolume"));
        nativeUtils.canVibrate(promise("NativeUtils.canVibrate"));
        nativeUtils.existsRes("placeholder_sound", promise("NativeUtils.existsRes(placeholder_sound)"));
        nativeUtils.existsRes("no_such_sound", promise("NativeUtils.existsRes(no_such_sound)"));
        // Arguments.createArray builds a WritableNativeArray in React Native's native library,
        // which is not loaded here: a Java-only array stands in for it.
        try (MockedStatic<Arguments> arguments = mockStatic(Arguments.class)) {
            // Every call gets a fresh JavaOnlyArray, and the static mock is undone when the try
            // block ends.
            arguments.when(Arguments::createArray).thenAnswer(invocation -> new JavaOnlyArray());
            nativeUtils.getDrawableNames(promise("NativeUtils.getDrawableNames"));
        }

        // No activity is in front (the JS UI needs React Native's runtime), so the picker refuses.
        ((Accounts) modules.get("Accounts")).pickAccount(promise("Accounts.pickAccount"));
        // Play is absent here: the real billing client reports setup finished, billing unavailable.
        ((BillingBridge) modules.get("BillingBridge")).initialize();
        System.out.println("BillingBridge.initialize() returned");
    }

    /**
     * Reads the widget's view as it is now, so each call reflects the latest redraw. The colour
     * prints as eight hex digits of ARGB.
     */
    private void print(String step, int widgetId, AppWidgetManager widgets) {
        View view = shadowOf(widgets).getViewFor(widgetId);
        TextView counter = view.findViewById(R.id.streak_counter);
        TextView message = view.findViewById(R.id.streak_message);
        System.out.println(step);
        System.out.printf("  shows: counter \"%s\" (colour #%08X), message \"%s\"%n",
                counter.getText(), counter.getCurrentTextColor(), message.getText());
        System.out.printf("  background %s, flame %s, character %s%n", drawable(view, R.id.background_gradient),
                drawable(view, R.id.flame_icon), drawable(view, R.id.character_illustration));
    }

    private String drawable(View view, int imageViewId) {
        ImageView image = view.findViewById(imageViewId);
        // The shadow remembers the resource id a drawable was loaded from, and
        // getResourceEntryName turns it into the resource's name.
        return app.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** Stands in for the JS side of a promise: prints how the module settles it. */
    private static Promise promise(String call) {
        // This default answer handles every Promise method, so resolve and reject both print their
        // name and arguments. A single JavaOnlyArray argument is printed as its list of elements,
        // and null is the return value for these void methods.
        return mock(Promise.class, invocation -> {
            Object[] args = invocation.getArguments();
            System.out.println(call + " -> " + invocation.getMethod().getName() + " "
                    + (args.length == 1 && args[0] instanceof JavaOnlyArray
                            ? ((JavaOnlyArray) args[0]).toArrayList() : Arrays.toString(args)));
            return null;
        });
    }
}
