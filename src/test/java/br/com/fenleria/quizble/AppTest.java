/*
 * Gives each test class a new backend on a free port and a new Driver, points ConexaoServer at
 * that backend through the quizble.server property, and supplies shortcuts for direct posts, login
 * state, opening screens and screen and toast assertions.
 */
package br.com.fenleria.quizble;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Each test: a fresh app in Robolectric, driven as a user would, against its own backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Backend backend;
    Driver driver;

    @Before
    public void startBackendAndApp() throws IOException {
        // Port 0 lets the backend take a free port, read back through port().
        backend = new Backend(0);
        // postDados reads this property on every call, so app requests and test posts from here on
        // reach this backend.
        System.setProperty("quizble.server", "http://localhost:" + backend.port());
        driver = new Driver();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    SharedPreferences prefs() {
        // The same preference file and mode the app is driven against, so values written here are
        // what the app reads.
        return driver.app.getSharedPreferences("Configs", 0);
    }

    String post(String endpoint, String parametros) {
        return ConexaoServer.postDados("http://server.example/" + endpoint, parametros);
    }

    /** A user registered on the backend, and logged in on the app as LoginActivity leaves it. */
    void logIn(String user) {
        String id = URLEncoder.encode(user, StandardCharsets.UTF_8);
        // "Nome+de+" decodes to spaces, giving the name "Nome de ana" that the profile shows.
        post("registraUsuario.php", "user_id=" + id + "&user_password=senha&user_name=Nome+de+" + id);
        // commit writes synchronously, so the next screen opened already sees the login.
        prefs().edit().putString("User", user).putString("Password", "senha").putBoolean("isLoggedIn", true).commit();
    }

    Activity open(Class<? extends Activity> screen) {
        return driver.start(new Intent(driver.app, screen));
    }

    /** The menu, as the splash opens it, then its Jogar button. */
    Activity play() {
        open(MenuActivity.class);
        driver.click("Jogar");
        return driver.current();
    }

    int counter(String user, String medal) {
        // Fails with an exception if the user or counter is absent or not an Integer.
        return (Integer) backend.users.get(user).get(medal);
    }

    void assertScreen(String... texts) {
        String screen = driver.screen();
        for (String text : texts) {
            assertTrue("\"" + text + "\" not on:\n" + screen, screen.contains(text));
        }
    }

    void assertToasts(String... texts) {
        // Reading drains Driver's toast list, so each toast can be asserted only once; the order
        // is not checked.
        List<String> toasts = driver.toasts();
        for (String text : texts) {
            assertTrue("no toast \"" + text + "\" in " + toasts, toasts.contains(text));
        }
    }
}
