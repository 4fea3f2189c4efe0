/*
 * Stand-in for the tablet's Android system, not part of the app: on Robolectric it launches
 * MainActivity as the launcher does, creates the services and activities that the app starts,
 * keeps the activity stack (the screen below pauses, a finished screen is destroyed and the one
 * below resumes), draws the top screen and passes the customer's touches to it. The start
 * program (Tablet) and the tests share it.
 */
package com.evvotix.merlinsignature.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvotix.merlinsignature.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Host {
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());

    /** Launches the app's launcher activity and runs what it starts. */
    public void launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        screens.add(Robolectric.buildActivity(MainActivity.class, main).setup());
        idle(0);
    }

    /** Moves the clock on by ms, runs the main looper and starts or ends what the app asked. */
    @SuppressWarnings("unchecked")
    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent intent;
            while ((intent = system.getNextStartedService()) != null) {
                services.add(Robolectric.buildService((Class<? extends Service>) classOf(intent), intent)
                        .create().startCommand(0, services.size() + 1));
                changed = true;
            }
            List<Intent> started = new ArrayList<>();
            while ((intent = system.getNextStartedActivity()) != null) {
                started.add(0, intent); // the newest comes first
            }
            for (Intent activity : started) {
                ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
                if (below.get().getComponentName().equals(activity.getComponent()) && singleTop(below.get())) {
                    below.newIntent(activity);
                } else {
                    below.pause();
                    screens.add(Robolectric.buildActivity((Class<? extends Activity>) classOf(activity), activity).setup());
                }
                changed = true;
            }
            for (int i = screens.size() - 1; i > 0; i--) {
                ActivityController<? extends Activity> screen = screens.get(i);
                if (screen.get().isFinishing()) {
                    boolean wasTop = i == screens.size() - 1;
                    if (wasTop) {
                        screen.pause();
                    }
                    screen.stop().destroy();
                    screens.remove(i);
                    if (wasTop) {
                        screens.get(i - 1).resume();
                    }
                    changed = true;
                }
            }
            if (changed) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static boolean singleTop(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode
                    == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Ends every screen and service, as when the tablet's app is closed. */
    public void shutdown() {
        screens.get(screens.size() - 1).pause();
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).stop().destroy();
        }
        screens.clear();
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
    }

    /** Draws the top screen, as the display does before the customer can touch it. */
    public Bitmap draw() {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void shot(String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Touches the screen at the first point, moves through the rest and lifts at the last. */
    public void touch(float... xy) {
        draw();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            send(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0));
        }
        send(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        idle(0);
    }

    private void send(MotionEvent event) {
        top().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Clicks the view on the top screen that shows text; false when none does. */
    public boolean tap(String text) {
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                idle(0);
                return true;
            }
        }
        return false;
    }

    /** The top screen's name and what it shows: its texts and, for pictures, size and checksum. */
    public String screen() {
        StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]");
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append("\n  ").append(((TextView) view).getText());
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
                Bitmap picture = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
                int[] pixels = new int[picture.getWidth() * picture.getHeight()];
                picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
                out.append(String.format("\n  [picture %dx%d #%08x]", picture.getWidth(), picture.getHeight(),
                        Arrays.hashCode(pixels)));
            }
        }
        return out.toString();
    }

    /** Adds the view and every view shown inside it, in drawing order. */
    public static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
