package br.com.fenleria.quizble;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uses QuizBle in Robolectric as a person would: opens the activities the app starts, drops the
 * ones it finishes, lets its server calls (AsyncTasks on a background thread) and its timers run,
 * clicks what shows a given text, types into fields, and reads the screen, the dialog and the
 * toasts. Used by Start and by the tests.
 */
public class Driver {

    public final Application app = RuntimeEnvironment.getApplication();
    /** Every intent the app started, in order, including those for other apps. */
    public final List<Intent> started = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final AtomicInteger running = new AtomicInteger();
    private int toastsRead;

    public Driver() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // Tells Robolectric's media player about the app's sounds, so MediaPlayer.create finds them
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Starts the activity that the manifest names MAIN/LAUNCHER. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        open(intent);
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Lets the given time pass on the app's clock. */
    public void advance(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Clicks the button of the open dialog, or else the view of the screen, that shows this text (or has this id). */
    public void click(String text) {
        View view = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            view = find(dialog.getWindow().getDecorView(), text);
        }
        if (view == null && current() != null) {
            view = find(current().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\" on:\n" + screen());
        }
        view.performClick();
        settle();
    }

    public void type(String id, String text) {
        EditText field = current().findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
        field.setText("");
        field.append(text);
        settle();
    }

    public void back() {
        current().onBackPressed();
        settle();
    }

    /** The texts of the screen, one view a line, then those of the open dialog. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (current() != null) {
            out.append("== ").append(current().getClass().getSimpleName()).append('\n');
            describe(current().getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("== dialog\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** The toasts shown since the last call. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toastsRead < shown.size(); toastsRead++) {
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(shown.get(toastsRead)), "text")));
        }
        return texts;
    }

    /** Whether the intent names no activity of this app, as a share does. */
    public boolean forOtherApp(Intent intent) {
        return intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private void open(Intent intent) {
        started.add(intent);
        if (forOtherApp(intent)) {
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty() && !current().isFinishing()) {
                stack.peek().pause().stop();
            }
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the app has queued until nothing is left: background tasks, messages, started and finished activities. */
    private void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(getMainLooper()).idle();
            while (running.get() > 0) {
                Thread.yield();
            }
            shadowOf(getMainLooper()).idle();
            boolean changed = false;
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
                open(next);
            }
            while (!stack.isEmpty() && current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
                changed = true;
            }
            if (!changed && running.get() == 0 && shadowOf(getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        boolean shows = view instanceof TextView && text.equals(((TextView) view).getText().toString());
        boolean named = view.getId() > 0 && text.equals(idName(view));
        return shows || named || text.equals(String.valueOf(view.getContentDescription())) ? view : null;
    }

    private String idName(View view) {
        try {
            return app.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        } else if (view instanceof EditText) {
            out.append("  [").append(idName(view)).append(": ").append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof CompoundButton) {
            out.append("  (").append(((CompoundButton) view).isChecked() ? "x" : " ").append(") ")
                    .append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextView && view.isClickable()) {
            out.append("  [").append(((TextView) view).getText()).append(view.isEnabled() ? "" : " (off)").append("]\n");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getId() > 0 && ((ImageView) view).getDrawable() != null) {
            int resource = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            out.append("  <").append(idName(view)).append(resource > 0 ? ": " + app.getResources().getResourceEntryName(resource) : "").append(">\n");
        }
    }
}
