/*
 * Base class for tests that drive the user module end to end. Before each test it starts a
 * StubServer on a free loopback port, initialises the UserModule singleton and points its account,
 * code and upload addresses at that server; after each test it stops the server. Module calls
 * answer on other threads, so tests block in waitFor, which keeps idling the Robolectric main
 * looper until a condition holds. Answer collects one listener callback, and the helpers chain the
 * code request, registration, login and profile update that most tests use as setup.
 */
package com.valnofen.usermodule;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.UserModule.UserSettings.LOGIN_PLATFORM;
import com.valnofen.usermodule.business.UserModule.UserSettings.LOGIN_WAYS;
import com.valnofen.usermodule.business.dao.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The module set up as a host app does it, against the server stand-in started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected StubServer server;
    protected Application app;

    @Before
    public void setUpModule() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back for the base address.
        server = StubServer.start("127.0.0.1", 0);
        app = RuntimeEnvironment.getApplication();
        String base = "http://127.0.0.1:" + server.getPort();
        UserModule.getInstance().init(app);
        UserModule.initKeys("qq-app-id", "qq-app-key", "wb-app-key", "wb-secret", "http://localhost/wb");
        // Every setting is written on each run, so each test starts with all login platforms and
        // ways switched on, no confirmation on back and a back button on the login screen.
        UserModule.getInstance().userSettings()
                .setUrlAccount(base + "/account")
                .setVerifyCode(base + "/verifyCode")
                .setUploadFile(base + "/upload")
                .setSMSNumber("10690000")
                .confirmOnBack(false)
                .backOnLogin(true)
                .loginPlatformSwitch(LOGIN_PLATFORM.ALL)
                .loginWaySwitch(LOGIN_WAYS.ALL);
        // FileProvider keeps its roots once read, but each test has a cache folder of its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection and cleared, making the
        // next read pick up this test's folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: the HTTP answers arrive on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline; each pass runs the work posted to the main thread, then sleeps 5 ms
        // so the network threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // One more idle after the condition holds, so callbacks posted right after the answer also
        // run before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a listener's answer; value or error. */
    public static class Answer<T> implements UserModule.OnPostListener<T>, UserModule.OnLoginListener<T> {
        public T value;
        public String error;
        public boolean done;
        public boolean cancelled;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailure(String err) {
            error = err;
            done = true;
        }

        @Override
        public void onCancel() {
            cancelled = true;
            done = true;
        }

        /**
         * done is set by any of the three callbacks, so await returns on success, failure or
         * cancel alike; callers check value or error themselves.
         */
        public Answer<T> await() throws Exception {
            waitFor(() -> done);
            return this;
        }
    }

    /** Registers a user through the module: code by phone or mail, then register. */
    protected void register(String username, String password) throws Exception {
        Answer<?> code = new Answer<>();
        if (username.contains("@")) {
            // The raw cast lets one Answer serve the code request, whose answer type differs from
            // the Boolean answers below; only completion matters here.
            UserModule.getInstance().getEmailVerifyCode(username, (Answer) code);
        } else {
            UserModule.getInstance().getPhoneVerifyCode(username, (Answer) code);
        }
        code.await();
        Answer<Boolean> registered = new Answer<>();
        // server.codeOf returns the code the server issued for this username, so the test never
        // has to read an SMS or mail.
        UserModule.getInstance().register(username, password, server.codeOf(username), username, registered);
        // The server's error becomes the assertion message, so a failed registration shows its
        // reason.
        assertTrue(registered.await().error, Boolean.TRUE.equals(registered.value));
    }

    /** Registers and logs in through the module. */
    protected void registerAndLogin(String username, String password) throws Exception {
        register(username, password);
        Answer<Boolean> login = new Answer<>();
        UserModule.getInstance().login(username, password, login);
        assertTrue(login.await().error, Boolean.TRUE.equals(login.value));
    }

    /** Registers and logs in a user whose profile holds this nickname and sex. */
    protected void userWith(String username, String nick, int sex) throws Exception {
        registerAndLogin(username, "secret1");
        User user = UserModule.getInstance().getUser();
        user.setNickname(nick);
        user.setSex(sex);
        Answer<Boolean> update = new Answer<>();
        UserModule.getInstance().updateUserInfo(user, update);
        assertTrue(update.await().value);
    }

    /** The actions of the broadcasts sent so far. */
    protected List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Lists every broadcast the application has sent since the test started, in order,
        // including those sent by the setup helpers.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
