package br.com.fenleria.quizble;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts QuizBle in Robolectric as a user would (see README): the activity that the manifest
 * names MAIN/LAUNCHER, then the splash's 3 s, printing each screen and the toasts. Steps given in
 * -Dsteps, separated by ';', follow: "click TEXT", "type FIELD_ID TEXT", "back", "wait MILLIS".
 * Without -Dquizble.server it starts the backend stand-in on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Backend backend = null;
        if (System.getProperty("quizble.server", "").isEmpty()) {
            backend = new Backend(0);
            System.setProperty("quizble.server", "http://localhost:" + backend.port());
        }
        Driver driver = new Driver();
        driver.launch();
        show(driver, "start");
        driver.advance(3000);
        show(driver, "after the splash's 3 s");
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            switch (words[0]) {
                case "click" -> driver.click(step.trim().substring(6));
                case "type" -> driver.type(words[1], words.length > 2 ? words[2] : "");
                case "back" -> driver.back();
                case "wait" -> driver.advance(Long.parseLong(words[1]));
                case "" -> {
                    continue;
                }
                default -> throw new IllegalArgumentException("Unknown step: " + step);
            }
            show(driver, step.trim());
        }
        if (backend != null) {
            backend.stop();
        }
    }

    private static void show(Driver driver, String step) {
        System.out.print("\n>>> " + step + "\n" + driver.screen());
        for (String toast : driver.toasts()) {
            System.out.println("  toast: " + toast);
        }
    }
}
