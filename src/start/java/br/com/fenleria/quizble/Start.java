package br.com.fenleria.quizble;

import android.content.Intent;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts QuizBle in Robolectric as a user would (see README): the activity that the manifest
 * names MAIN/LAUNCHER, then the splash's 3 s, printing each screen and the toasts. Steps given in
 * -Dsteps, separated by ';', follow: "click TEXT", "type FIELD_ID TEXT", "back", "wait MILLIS",
 * "launch" (starts the launcher activity again, keeping the app's data). After each step it also
 * prints the intents that the app started for other apps, such as a share.
 * Without -Dquizble.server it starts the backend stand-in on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private int intentsShown;

    @Test
    public void start() throws Exception {
        Backend backend = null;
        if (System.getProperty("quizble.server", "").isEmpty()) {
            backend = new Backend(0);
            System.setProperty("quizble.server", "http://localhost:" + backend.port());
        }
        Driver driver = new Driver();
        System.out.print("\n>>> start\n");
        driver.launch();
        show(driver);
        System.out.print("\n>>> after the splash's 3 s\n");
        driver.advance(3000);
        show(driver);
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            // The heading comes first, so that what the step itself prints (an ad shown) stands under it
            System.out.print("\n>>> " + step.trim() + "\n");
            switch (words[0]) {
                case "click" -> driver.click(step.trim().substring(6));
                case "type" -> driver.type(words[1], words.length > 2 ? words[2] : "");
                case "back" -> driver.back();
                case "wait" -> driver.advance(Long.parseLong(words[1]));
                case "launch" -> driver.launch();
                default -> throw new IllegalArgumentException("Unknown step: " + step);
            }
            show(driver);
        }
        if (backend != null) {
            backend.stop();
        }
    }

    private void show(Driver driver) {
        System.out.print(driver.screen());
        for (String toast : driver.toasts()) {
            System.out.println("  toast: " + toast);
        }
        for (; intentsShown < driver.started.size(); intentsShown++) {
            Intent intent = driver.started.get(intentsShown);
            if (driver.forOtherApp(intent)) {
                System.out.println("  intent for another app: " + intent.getAction() + ", type " + intent.getType()
                        + ", text: " + intent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
    }
}
