/*
 * Starts a backend process, reads its address from the first line it prints, and points the
 * Fenteno SDK at it with Google Play as the store. Each asynchronous call then writes its answer
 * into an AtomicReference, and await runs the main looper until that reference is no longer null,
 * since the callbacks are posted to the main thread. The paywall opens in PLYActivity; awaitShown
 * advances the looper's clock until it has loaded, its components are printed, and its header
 * button closes it. The backend process is destroyed in the finally block whatever happens in
 * between.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.fenteno.ext.Fenteno;
import io.fenteno.ext.LogLevel;
import io.fenteno.ext.PLYPresentationDisplayMode;
import io.fenteno.ext.ProductsListener;
import io.fenteno.ext.SubscriptionsListener;
import io.fenteno.google.GooglePlayStore;
import io.fenteno.models.PLYPlan;
import io.fenteno.models.PLYProduct;
import io.fenteno.models.PLYSubscriptionData;
import io.fenteno.views.PLYActivity;
import io.fenteno.views.presentation.PLYPresentationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Example of the Fenteno SDK in an Android app (Robolectric plays the device): starts the backend
 * stand-in (stubs/backend) on loopback, points the SDK at it with Google Play as its store, starts
 * the SDK, logs a user in, lists the products and plans, tries a purchase, sets and reads user attributes and lists the user's subscriptions,
 * then shows the paywall of a placement in PLYActivity, prints it and the result when it closes.
 *
 * Run: mvn -B -Pexample test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // This runs the backend source file with the JVM the test runs on. Error output is merged
        // into standard output, so the first line read is whatever the process prints first.
        Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/backend/FentenoBackend.java", "0", "stubs/backend/data.json").redirectErrorStream(true).start();
        try {
            // Only the first line is read, and it must contain the URL: substring starts at its
            // first "http".
            String line = new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine();
            String url = line.substring(line.indexOf("http"));
            System.out.println("Backend stand-in: " + url);

            // The backend address is a setting; the API key is one of stubs/backend/data.json
            System.setProperty("io.fenteno.api.url", url);
            Application app = RuntimeEnvironment.getApplication();
            new Fenteno.Builder(app).apiKey("drops-sdk-demo-key").stores(List.of(new GooglePlayStore()))
                    .logLevel(LogLevel.INFO).build();

            AtomicReference<String> started = new AtomicReference<>();
            // The stored value is a String even when start fails, so await still gets a non-null
            // answer and returns.
            Fenteno.start((ok, error) -> { started.set(ok + (error == null ? "" : " " + error.getMessage())); return Unit.INSTANCE; });
            System.out.println("Started: " + await(started::get));

            AtomicReference<Boolean> loggedIn = new AtomicReference<>();
            Fenteno.userLogin("example-user", ok -> { loggedIn.set(ok); return Unit.INSTANCE; });
            System.out.println("Logged in: " + await(loggedIn::get) + ", anonymous: " + Fenteno.isAnonymous());

            AtomicReference<List<PLYProduct>> products = new AtomicReference<>();
            Fenteno.allProducts(new ProductsListener() {
                // On failure only a message is printed and the reference stays null; await then
                // gives up after 10 s and returns null, which the loop below cannot iterate.
                public void onSuccess(List<PLYProduct> list) { products.set(list); }
                public void onFailure(Throwable t) { System.out.println("Products failed: " + t); }
            });
            for (PLYProduct product : await(products::get)) {
                System.out.println("Product " + product.getVendorId() + " \"" + product.getName() + "\"");
                for (PLYPlan plan : product.getPlans())
                    System.out.println("  plan " + plan.getVendorId() + " " + plan.getType() + " store " + plan.getStore_product_id()
                            + "/" + plan.getBasePlanId() + (plan.getDurationDays() == null ? "" : ", " + plan.getDurationDays() + " days"));
            }

            // Google Play is absent here: the real billing client answers that billing is unavailable
            AtomicReference<String> bought = new AtomicReference<>();
            // Buys the first plan of the first product listed above, from an activity that
            // Robolectric creates and starts. Either callback fills bought, so await ends on
            // success and on failure alike.
            Fenteno.purchase(Robolectric.buildActivity(android.app.Activity.class).setup().get(), products.get().get(0).getPlans().get(0),
                    null, null, plan -> { bought.set("purchased " + plan.getVendorId()); return Unit.INSTANCE; },
                    error -> { bought.set("failed: " + error.getClass().getSimpleName()); return Unit.INSTANCE; });
            System.out.println("Purchase in Google Play: " + await(bought::get));

            Fenteno.setUserAttribute("nickname", "Sam");
            Fenteno.setUserAttribute("streak", 12);
            Fenteno.incrementUserAttribute("streak", 1);
            Fenteno.setUserAttribute("languages", new String[] {"es", "ja"});
            System.out.println("User attributes: " + Fenteno.userAttributes());
            System.out.println("Built-in attributes: " + Fenteno.getBuiltInAttributes());

            AtomicReference<List<PLYSubscriptionData>> subscriptions = new AtomicReference<>();
            Fenteno.userSubscriptions(false, new SubscriptionsListener() {
                public void onSuccess(List<PLYSubscriptionData> list) { subscriptions.set(list); }
                public void onFailure(Throwable t) { System.out.println("Subscriptions failed: " + t); }
            });
            System.out.println("Active subscriptions: " + await(subscriptions::get));

            // The paywall of the "onboarding" placement on the SDK's own screen; its result goes
            // to the default handler when it closes (here through its header button)
            AtomicReference<String> result = new AtomicReference<>();
            // The handler's text is the result's name, followed by the plan's vendor id when a
            // plan comes with it.
            Fenteno.setDefaultPresentationResultHandler((r, plan) -> {
                result.set(r + (plan == null ? "" : " " + plan.getVendorId()));
                return Unit.INSTANCE;
            });
            ActivityController<PLYActivity> screen = Robolectric.buildActivity(PLYActivity.class, PLYActivity.Companion.newIntent(app,
                    new PLYActivity.Properties(null, "onboarding", PLYPresentationDisplayMode.DEFAULT, null, null))).setup();
            // The paywall view is the first child of the activity's content frame.
            PLYPresentationView paywall = (PLYPresentationView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
            View header = paywall.findViewById(io.fenteno.R.id.button_container);
            // Waits until the view reports it has loaded and the header button is visible, so what
            // is printed is the drawn paywall.
            awaitShown(() -> paywall.isLoaded() && header.getVisibility() == View.VISIBLE);
            System.out.println("Paywall displayed:");
            print(paywall.findViewById(io.fenteno.R.id.content), "  ");
            System.out.println("  header button, shown: " + header.isShown());
            header.performClick();
            // Clicking the header button makes the activity finish; the lifecycle is then driven
            // to destroy before the result is read.
            awaitShown(() -> screen.get().isFinishing());
            screen.pause().stop().destroy();
            System.out.println("Paywall result: " + result.get());
            Fenteno.close();
        } finally {
            backend.destroy();
        }
    }

    /** Views show after delays: run the main looper, with its clock, until [shown] holds. */
    private static void awaitShown(BooleanSupplier shown) throws InterruptedException {
        // Each round moves the main looper's clock forward by 50 ms, so delayed posts run, and
        // sleeps 10 ms of real time for background work. After 10 s it returns without an error,
        // whether or not the condition held.
        for (long end = System.currentTimeMillis() + 10_000; !shown.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The paywall's components: images, texts (the selected ones marked) and stacks. */
    private static void print(View view, String indent) {
        // Only texts and vstack-tagged groups print the selected marker; images and other views do
        // not.
        String selected = view.isSelected() ? " (selected)" : "";
        if (view instanceof ImageView)
            System.out.println(indent + "image" + (((ImageView) view).getDrawable() == null ? " (not loaded)" : ""));
        else if (view instanceof TextView)
            System.out.println(indent + "text \"" + ((TextView) view).getText() + "\"" + selected);
        else if (view instanceof ViewGroup) {
            // Only groups tagged "vstack" print a line and indent their children by two spaces,
            // while other groups pass their indent through unchanged: a vstack holding a frame
            // holding a text prints "vertical stack" and then the text two spaces deeper.
            if ("vstack".equals(view.getTag())) System.out.println(indent + "vertical stack" + selected);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), "vstack".equals(view.getTag()) ? indent + "  " : indent);
        }
    }

    /** Callbacks arrive on the main thread: run its looper until the answer is there. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // idle runs only what is due now without moving the clock. The loop ends at the first
        // non-null value or after 10 s, in which case null is returned.
        for (long end = System.currentTimeMillis() + 10_000; value.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value.get();
    }
}
