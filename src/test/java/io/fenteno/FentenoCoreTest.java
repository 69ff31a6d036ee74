/*
 * Robolectric integration tests that build and start the SDK through Fenteno's public API against
 * a backend process on loopback, started once per class by BackendStandIn. start() points the SDK
 * at a URL through the io.fenteno.api.url system property, builds and starts it, and waits for the
 * start callback. await() polls while idling the main looper, because SDK callbacks are posted
 * there. Tests read the backend's side through GET /__state (recorded logins, attributes and
 * events), and close() resets the SDK's global settings after each test.
 */
package io.fenteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.fenteno.ext.Attribute;
import io.fenteno.ext.Fenteno;
import io.fenteno.ext.LogLevel;
import io.fenteno.ext.PLYLogger;
import io.fenteno.ext.PLYLogging;
import io.fenteno.ext.PLYPurchaseState;
import io.fenteno.ext.PlanListener;
import io.fenteno.ext.ProductsListener;
import io.fenteno.ext.State;
import io.fenteno.ext.SubscriptionsListener;
import io.fenteno.managers.PLYManager;
import io.fenteno.managers.PLYSessionManager;
import io.fenteno.managers.PLYStoreManager;
import io.fenteno.models.PLYError;
import io.fenteno.models.PLYPlan;
import io.fenteno.models.PLYProduct;
import io.fenteno.models.PLYSubscriptionData;
import io.fenteno.views.PLYActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's core jobs through Fenteno's API against the backend stand-in (stubs/backend) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FentenoCoreTest {

    /**
     * The API key the tests start with; backendCall sends it as X-API-Key, and
     * refusedKeyIsReportedByStart uses a different key.
     */
    private static final String KEY = "drops-sdk-demo-key";
    /**
     * Static, so one process serves every test in the class. Records from earlier tests remain,
     * which is why checks look for contained entries instead of exact state.
     */
    private static BackendStandIn backend;
    private static String backendUrl;

    @BeforeClass
    public static void startBackend() {
        // Blocks until the process prints its address line.
        backend = new BackendStandIn();
        backendUrl = backend.getUrl();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void close() {
        // Fenteno keeps global state between tests in the same JVM, so every setting a test may
        // change is reset here and the available stores list is emptied.
        Fenteno.close();
        Fenteno.setRecordLogs(false);
        Fenteno.setReadyToOpenDeeplink(false);
        // Back to 10 seconds after the silent-backend case lowers it to 1.
        Fenteno.setNetworkTimeOut(10);
        PLYStoreManager.INSTANCE.getAvailableStores().clear();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Builds and starts the SDK against [url]; returns start's error (null when started). */
    private static PLYError start(String url, String key) {
        return start(url, new Fenteno.Builder(app()).apiKey(key));
    }

    private static PLYError start(String url, Fenteno.Builder builder) {
        // Set before build() and start(), so the SDK uses the test's URL instead of any earlier
        // one.
        System.setProperty("io.fenteno.api.url", url);
        builder.build();
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The callback is a Kotlin function type called from Java, so it must return
        // Unit.INSTANCE.
        Fenteno.start((ok, error) -> { result.set(new Object[] {ok, error}); return Unit.INSTANCE; });
        // await waits for a non-null array, so a callback that never comes fails with "no answer
        // in time".
        Object[] answer = await(result::get);
        // Consistency of the callback: ok is true exactly when error is null.
        assertEquals(answer[1] == null, answer[0]);
        return (PLYError) answer[1];
    }

    /** Runs the main looper until [value] gives something (callbacks come on the main thread). */
    private static <T> T await(Supplier<T> value) {
        // 10-second deadline. Each turn idles the main looper and sleeps 10 ms so background
        // network work can progress.
        long end = System.currentTimeMillis() + 10_000;
        T answer;
        // The supplier is evaluated again on every turn. Returning null up to the deadline fails
        // the assertion below, and a throwing supplier stops the wait at once.
        while ((answer = value.get()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertNotNull("no answer in time", answer);
        return answer;
    }

    private static JSONObject backendCall(String method, String path, String userId, String body) throws Exception {
        // Talks to the backend directly over HttpURLConnection, bypassing the SDK, to read or seed
        // its state.
        HttpURLConnection c = (HttpURLConnection) new URL(backendUrl + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-API-Key", KEY);
        // X-User-Id is sent only when given; /__state polls pass null.
        if (userId != null) c.setRequestProperty("X-User-Id", userId);
        // A body turns on output, and the JSON is written before the response is read.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // Reads only the first line, so the answer must be single-line JSON; an error status makes
        // getInputStream throw IOException.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            return new JSONObject(in.readLine());
        }
    }

    /**
     * Like Predicate but allowed to throw, so checks can use JSONObject's checked getters.
     */
    private interface Check {
        boolean test(JSONObject state) throws Exception;
    }

    /** Waits until the stand-in's recorded state (GET /__state) satisfies [check]. */
    private static JSONObject awaitState(Check check) {
        return await(() -> {
            try {
                // Each poll fetches /__state fresh. A false check returns null, which keeps await
                // polling.
                JSONObject state = backendCall("GET", "/__state", null, null);
                return check.test(state) ? state : null;
            } catch (Exception e) {
                // Network or JSON errors end the wait at once instead of being retried.
                throw new RuntimeException(e);
            }
        });
    }

    private static JSONObject attributesOf(JSONObject state, String user) throws Exception {
        // optJSONObject returns null for a user with no recorded attributes, and the waits treat
        // that as not sent yet.
        return state.getJSONObject("attributes").optJSONObject(user);
    }

    // B1
    @Test
    public void startsAgainstTheBackendAndCloses() throws Exception {
        // A null error means start succeeded.
        assertNull(start(backendUrl, KEY));
        // One launch is one session: the first activity joins the session that start opened, and
        // a new one begins once every activity stopped (activities other tests left started are
        // forgotten first).
        Field started = PLYSessionManager.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        // startedActivities is static, hence the null target; zeroing it means the next activity
        // to stop is counted as the last one.
        started.setInt(null, 0);
        // Session count after start has opened its session.
        int sessions = (Integer) Fenteno.getBuiltInAttribute("ply_number_of_sessions");
        // The first activity joins the session start opened, so stopping it leaves the count
        // unchanged.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(sessions, Fenteno.getBuiltInAttribute("ply_number_of_sessions"));
        // A new activity after all have stopped opens the next session: sessions + 1.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(sessions + 1, Fenteno.getBuiltInAttribute("ply_number_of_sessions"));
        Fenteno.setEventListener((date, name, properties) -> {});
        // close also clears the event listener.
        Fenteno.close();
        assertNull(Fenteno.getEventListener());
    }

    @Test
    public void refusedKeyIsReportedByStart() throws Exception {
        // PLYError cases are singletons reached through INSTANCE, so identity comparison works.
        assertSame(PLYError.Configuration.INSTANCE, start(backendUrl, "not-a-key"));
    }

    @Test
    public void unreachableOrSilentBackendFailsWithinTheTimeout() throws Exception {
        String closed;
        // Binds a free loopback port and closes it at once, which leaves an address that refuses
        // connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
        assertSame(PLYError.CloudServiceNetworkConnectionFailed.INSTANCE, start(closed, KEY));

        // A backend that takes the connection but never answers: given up after networkTimeOut seconds
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Fenteno.setNetworkTimeOut(1);
            long started = System.currentTimeMillis();
            assertSame(PLYError.CloudServiceNetworkConnectionFailed.INSTANCE,
                    start("http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort(), KEY));
            // Start must give up in under 5 seconds with the 1-second timeout.
            assertTrue(System.currentTimeMillis() - started < 5_000);
        }
    }

    // B2
    @Test
    public void userLoginReachesTheBackendAndLogoutMakesANewAnonymousUser() throws Exception {
        start(backendUrl, KEY);
        // The anonymous id from before login; the backend's login record must link it to the
        // logged-in user.
        String anonymousId = PLYManager.INSTANCE.getStorage().getAnonymousUserId();
        assertTrue(Fenteno.isAnonymous());

        AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        // Kotlin callback, so it returns Unit.INSTANCE.
        Fenteno.userLogin("ana", ok -> { loggedIn.set(ok); return Unit.INSTANCE; });
        assertTrue(await(loggedIn::get));
        assertFalse(Fenteno.isAnonymous());
        // Matches an exact JSON fragment, so the backend must record vendorUserId before
        // anonymousUserId.
        awaitState(s -> s.getJSONArray("logins").toString().contains("{\"vendorUserId\":\"ana\",\"anonymousUserId\":\"" + anonymousId + "\"}"));
        Fenteno.setUserAttribute("streak", 13);
        awaitState(s -> attributesOf(s, "ana") != null);

        // The next user starts without the previous user's attributes, which the backend keeps
        Fenteno.userLogin("bob", null);
        assertNull(Fenteno.userAttribute("streak"));
        // Incrementing a missing attribute starts from 0: 0 + 1 = 1.
        Fenteno.incrementUserAttribute("streak", 1);
        assertEquals(1, Fenteno.userAttribute("streak"));
        Fenteno.userLogout();
        assertTrue(Fenteno.isAnonymous());
        // Logout creates a new anonymous id instead of reusing the old one.
        assertFalse(anonymousId.equals(PLYManager.INSTANCE.getStorage().getAnonymousUserId()));
        assertNull(Fenteno.userAttribute("streak"));
        String next = PLYManager.INSTANCE.getStorage().getAnonymousUserId();
        Fenteno.setUserAttribute("level", 1);
        JSONObject state = awaitState(s -> attributesOf(s, next) != null);
        // The backend keeps each attribute under "value"; the first user's 13 survives the later
        // logins and the logout.
        assertEquals(13, attributesOf(state, "ana").getJSONObject("streak").getInt("value"));
    }

    @Test
    public void loginGivenBeforeStartIsSentByStart() throws Exception {
        // A userId given on the builder is sent as a login when the SDK starts.
        start(backendUrl, new Fenteno.Builder(app()).apiKey(KEY).userId("ben"));
        assertFalse(Fenteno.isAnonymous());
        awaitState(s -> s.getJSONArray("logins").toString().contains("\"vendorUserId\":\"ben\""));
    }

    // B3
    @Test
    public void logsBelowTheLevelAreDroppedAndTheOthersRecorded() throws Exception {
        List<String> sink = new ArrayList<>();
        // Collects every message that passes the level filter, prefixed with its level.
        PLYLogging logger = (message, throwable, level) -> sink.add(level + " " + message);
        Fenteno.addLogger(logger);
        // Records logs so retrieveLogs has content to check.
        Fenteno.setRecordLogs(true);
        start(backendUrl, new Fenteno.Builder(app()).apiKey(KEY).logLevel(LogLevel.WARN)); // "Start SDK" is a DEBUG log
        Map<String, Object> unsupported = new HashMap<>();
        unsupported.put("visits", 3L);
        Fenteno.setUserAttributes(unsupported); // a Long is refused with a WARN
        // PLYLogger's list is global, so the logger is removed before asserting and later tests
        // don't feed this sink.
        PLYLogger.INSTANCE.getLoggers().remove(logger);

        String warning = "Only the following object types are supported: String, Int, Float, Boolean and Date";
        assertTrue(sink.contains("WARN " + warning));
        assertTrue(Fenteno.retrieveLogs().contains("[WARN] " + warning));
        // The WARN level filters both the added logger and the recorded logs.
        assertFalse(sink.toString().contains("Start SDK"));
        assertFalse(Fenteno.retrieveLogs().toString().contains("Start SDK"));
    }

    // B4 (products come through PLYStoreManager.allProducts)
    @Test
    public void productsAndPlansComeFromTheBackend() throws Exception {
        start(backendUrl, KEY);
        AtomicReference<List<PLYProduct>> products = new AtomicReference<>();
        // onFailure throws inside the callback, so a failure surfaces while await idles the
        // looper.
        Fenteno.allProducts(new ProductsListener() {
            public void onSuccess(List<PLYProduct> list) { products.set(list); }
            public void onFailure(Throwable t) { throw new AssertionError(t); }
        });
        await(products::get);
        // Products come back in the backend data's order: premium first, then rescues.
        assertEquals("premium", products.get().get(0).getVendorId());
        assertEquals(3, products.get().get(0).getPlans().size());
        assertEquals("rescues", products.get().get(1).getVendorId());

        AtomicReference<PLYPlan> plan = new AtomicReference<>();
        Fenteno.plan("premium_yearly", new PlanListener() {
            public void onSuccess(PLYPlan p) { plan.set(p); }
            public void onFailure(Throwable t) { throw new AssertionError(t); }
        });
        // getDurationDays returns a boxed Integer, hence Integer.valueOf for the Object
        // comparison.
        assertEquals(Integer.valueOf(365), await(plan::get).getDurationDays());
        assertEquals("yearly", plan.get().getBasePlanId());
    }

    // B7, data part
    @Test
    public void subscriptionsAreTheUsersActiveAndExpiredPurchases() throws Exception {
        start(backendUrl, KEY);
        AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        Fenteno.userLogin("carla", ok -> { loggedIn.set(ok); return Unit.INSTANCE; });
        await(loggedIn::get);
        // The store reports a purchase as Google Play would; the SDK validates it with the backend
        AtomicReference<List<PLYProduct>> products = new AtomicReference<>();
        // Kotlin lambda form of allProducts; both lambdas return Unit.INSTANCE.
        Fenteno.allProducts(list -> { products.set(list); return Unit.INSTANCE; }, e -> Unit.INSTANCE);
        await(products::get);
        // Reports a purchase of store product drops_premium with token-now; isPastSubscriber
        // becomes true once the SDK has validated it with the backend.
        PLYStoreManager.INSTANCE.updateState(new State.Purchased("drops_premium", "token-now", PLYPurchaseState.PURCHASED));
        await(() -> Fenteno.INSTANCE.isPastSubscriber() ? true : null);
        // The backend maps that purchase to the premium_monthly plan.
        assertEquals("premium_monthly", Fenteno.INSTANCE.purchaseHistory().get(0).getVendorId());
        // A monthly purchase made 40 days ago has expired
        backendCall("POST", "/purchases", "carla", "{\"planVendorId\":\"premium_monthly\",\"storeProductId\":\"drops_premium\","
                + "\"purchaseToken\":\"token-old\",\"purchaseTime\":" + (new Date().getTime() - 40L * 86_400_000) + "}");

        // Only token-now is active. The history holds the expired token-old alone: 40 days is past
        // a monthly period, and the active token is not listed.
        assertEquals(List.of("token-now"), tokens(true));
        assertEquals(List.of("token-old"), tokens(false));
    }

    /**
     * true asks userSubscriptions and false asks userSubscriptionsHistory; both are passed true as
     * their first argument.
     */
    private static List<String> tokens(boolean active) {
        AtomicReference<List<PLYSubscriptionData>> list = new AtomicReference<>();
        SubscriptionsListener listener = new SubscriptionsListener() {
            public void onSuccess(List<PLYSubscriptionData> l) { list.set(l); }
            public void onFailure(Throwable t) { throw new AssertionError(t); }
        };
        if (active) Fenteno.userSubscriptions(true, listener);
        else Fenteno.INSTANCE.userSubscriptionsHistory(true, listener);
        List<String> tokens = new ArrayList<>();
        for (PLYSubscriptionData s : await(list::get)) tokens.add(s.getPurchaseToken());
        return tokens;
    }

    // B11
    @Test
    public void deepLinkWaitsUntilTheAppIsReadyAndTheSdkStarted() throws Exception {
        // isDeeplinkHandled answers before start and claims only ply placement links, not the
        // app's widget link.
        assertFalse(Fenteno.isDeeplinkHandled(Uri.parse("dropsapp://widget?platform=android")));
        assertTrue(Fenteno.isDeeplinkHandled(Uri.parse("dropsapp://ply/placements/onboarding")));
        start(backendUrl, KEY);
        // Idles the looper after start to show that nothing opens before setReadyToOpenDeeplink.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());

        Fenteno.setReadyToOpenDeeplink(true);
        // Readiness releases the pending link, which opens PLYActivity.
        Intent opened = await(() -> shadowOf(app()).getNextStartedActivity());
        assertEquals(PLYActivity.class.getName(), opened.getComponent().getClassName());
    }

    // B12
    @Test
    public void attributesAreKeptToldAndSent() throws Exception {
        start(backendUrl, KEY);
        String user = PLYManager.INSTANCE.getStorage().getAnonymousUserId();
        List<String> told = new ArrayList<>();
        // Records set and removed calls in the order they are made.
        Fenteno.setUserAttributeListener(new io.fenteno.ext.UserAttributeListener() {
            public void onUserAttributeSet(String key, Object value, io.fenteno.storage.userData.PLYUserAttributeSource source) { told.add("set " + key); }
            public void onUserAttributeRemoved(String key, io.fenteno.storage.userData.PLYUserAttributeSource source) { told.add("removed " + key); }
        });
        // Integration ids reach the backend in the order they were set, before later changes
        Fenteno.setAttribute(Attribute.PUSH_NOTIFICATION_ID, "push-1");
        // Thirty quick updates of the same id; the backend must end with the last value, attr-30.
        for (int i = 1; i <= 30; i++) Fenteno.setAttribute(Attribute.ATTRIBUTION_ID, "attr-" + i);
        HashMap<Attribute, String> removal = new HashMap<>();
        removal.put(Attribute.PUSH_NOTIFICATION_ID, null);
        // A null value in setAttributes removes the attribute, so push_notification_id is absent
        // from the sent record.
        Fenteno.setAttributes(removal);
        Fenteno.setUserAttribute("nickname", "Sam");
        Fenteno.setUserAttribute("level", 4);
        Fenteno.clearUserAttribute("nickname");

        // userAttributes holds only user-set attributes; integration ids such as attribution_id
        // are not in it.
        assertEquals(Map.of("level", 4), Fenteno.userAttributes());
        assertEquals(List.of("set nickname", "set level", "removed nickname"), told);
        // Waits for the record that has level and no nickname, the state after the clear.
        JSONObject sent = attributesOf(awaitState(s -> attributesOf(s, user) != null
                && attributesOf(s, user).has("level") && !attributesOf(s, user).has("nickname")), user);
        assertEquals("user", sent.getJSONObject("level").getString("source"));
        assertEquals("integration", sent.getJSONObject("attribution_id").getString("source"));
        assertEquals("attr-30", sent.getJSONObject("attribution_id").getString("value"));
        assertFalse(sent.has("push_notification_id"));

        assertEquals("5.0.5", Fenteno.getBuiltInAttributes().get("ply_sdk_version"));
        // ply_identifiers_as_public_id is left out of the map but is still answered by
        // getBuiltInAttribute, with the anonymous id.
        assertFalse(Fenteno.getBuiltInAttributes().containsKey("ply_identifiers_as_public_id"));
        assertEquals(user, Fenteno.getBuiltInAttribute("ply_identifiers_as_public_id"));
    }

    @Test
    public void incrementAndDecrementCountFromZeroAndLeaveNonIntegersAlone() throws Exception {
        start(backendUrl, KEY);
        Fenteno.incrementUserAttribute("lessons", 1);
        Fenteno.incrementUserAttribute("lessons", 4);
        Fenteno.decrementUserAttribute("lessons", 2);
        Fenteno.decrementUserAttribute("rescues", 1);
        Fenteno.setUserAttribute("score", 1.5f);
        Fenteno.incrementUserAttribute("score", 1);

        // 1 + 4 - 2 = 3 for lessons; the missing rescues become 0 - 1 = -1; incrementing the Float
        // score leaves it at 1.5f.
        assertEquals(3, Fenteno.userAttribute("lessons"));
        assertEquals(-1, Fenteno.userAttribute("rescues"));
        assertEquals(1.5f, Fenteno.userAttribute("score"));
    }

    @Test
    public void attributesReadBackWithTheirTypes() throws Exception {
        start(backendUrl, KEY);
        Map<String, Object> values = new HashMap<>();
        values.put("premium", true);
        values.put("ratio", 0.25f);
        values.put("since", new Date(0));
        values.put("words", new String[] {"hola", "adiós"});
        values.put("mixed", new Object[] {"a", 1});
        Fenteno.setUserAttributes(values);

        assertEquals(Boolean.TRUE, Fenteno.userAttribute("premium"));
        assertEquals(0.25f, Fenteno.userAttribute("ratio"));
        // A Date reads back as an ISO-8601 UTC string with milliseconds, so epoch 0 becomes
        // 1970-01-01T00:00:00.000Z.
        assertEquals("1970-01-01T00:00:00.000Z", Fenteno.userAttribute("since"));
        // A String array reads back as a List.
        assertEquals(List.of("hola", "adiós"), Fenteno.userAttribute("words"));
        // An array that mixes types is refused and stays unset.
        assertNull(Fenteno.userAttribute("mixed"));
    }

    // B13
    @Test
    public void consumedContentIsToldAndSent() throws Exception {
        start(backendUrl, KEY);
        String user = PLYManager.INSTANCE.getStorage().getAnonymousUserId();
        AtomicReference<String> told = new AtomicReference<>();
        // Keeps the name of the last event the SDK reports.
        Fenteno.setEventListener((date, name, properties) -> told.set(name));
        Fenteno.userDidConsumeSubscriptionContent();
        Fenteno.userLogout(); // the event stays the one of the user who made it

        assertEquals("SUBSCRIPTION_CONTENT_USED", await(told::get));
        // The event record must carry the anonymous user from before the logout.
        awaitState(s -> s.getJSONArray("events").toString().contains("{\"user\":\"" + user + "\",\"name\":\"SUBSCRIPTION_CONTENT_USED\""));
    }
}
