/*
 * Runs the app as a launcher would and writes PNG screenshots: the splash, the screen it hands
 * over to, any showing dialogs, the tool bar and the overflow menu. shot numbers the files in
 * order across the run. find searches a view tree by class name. The two shoot overloads draw an
 * activity's decor view, or any view, into a bitmap and save it.
 */
package com.lanritro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program in its host, as a person would: the manifest's launcher activity, the splash
 * delay, then the screen it hands over to, with the dialog that screen opens. A PNG of each screen
 * shown goes to target/screens/. Not a test (surefire's default run skips the name): run it with
 * mvn test -Dtest=StartApp. An intent from outside (a shared image, a web link) is started the same
 * way with -Dstart.action, -Dstart.data, -Dstart.type and -Dstart.stream.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * A relative path, so the folder is created under the working directory of the run.
     */
    static final File SCREENS = new File("target/screens");
    /**
     * Counter for the file-name prefix, incremented before use, so the first file is 1-splash.png.
     */
    int shot = 0;

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Asks the package manager for this package's MAIN/LAUNCHER activities and takes the
        // first; get(0) throws if none is declared.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity splash = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        shoot(splash, "splash");
        // 1200 ms of looper time lets the splash's delayed start run, so the next started activity
        // exists below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        Intent next = shadowOf(splash).getNextStartedActivity();
        // When start.action is set, the handed-over intent is rewritten. setType alone would clear
        // any data, so setDataAndType is used when data is given.
        if (System.getProperty("start.action") != null) {
            next.setAction(System.getProperty("start.action"));
            if (System.getProperty("start.data") != null)
                next.setDataAndType(android.net.Uri.parse(System.getProperty("start.data")), System.getProperty("start.type"));
            else next.setType(System.getProperty("start.type"));
            if (System.getProperty("start.stream") != null)
                next.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(System.getProperty("start.stream"))));
        }
        // The next screen's class comes from the started intent's component, so whatever the
        // splash chose is the screen that gets built.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Twenty rounds of 500 ms of looper time and 100 ms of real sleep, about 10 s and 2 s in
        // all, give background threads time to post their results and run those posts.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        shoot(screen, screen.getClass().getSimpleName());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) shoot(dialog.getWindow().getDecorView(), "dialog");
        // Only screens with a toggle view get the tools shot; showing dialogs are dismissed before
        // the toggle is pressed.
        View toggle = screen.findViewById(R.id.toggle);
        if (toggle != null) { // the tools, as a person opens them
            for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
            toggle.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shoot(screen, "tools");
        }
        // The overflow button is found by a class-name substring; when it is not there, no menu is
        // opened.
        View overflow = find(screen.getWindow().getDecorView(), "OverflowMenuButton");
        if (overflow != null) overflow.performClick(); // the action bar's menu
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // A popup menu is its own window, so it is found among WindowManagerGlobal's root views by
        // name rather than under the activity's decor view.
        for (String name : windows.getViewRootNames())
            if (name.contains("PopupWindow")) shoot(windows.getRootView(name), "menu");
    }

    /**
     * Depth-first search that returns the first view, parent before children, whose class name
     * contains className, or null.
     */
    static View find(View view, String className) {
        if (view.getClass().getName().contains(className)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), className);
                if (found != null) return found;
            }
        return null;
    }

    void shoot(Activity activity, String name) throws Exception {
        shoot(activity.getWindow().getDecorView(), name);
    }

    void shoot(View view, String name) throws Exception {
        // A view that has not been laid out has zero size, which createBitmap rejects, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Names are numbered in shot order, for example 2-Adjust.png.
        File file = new File(SCREENS, (++shot) + "-" + name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Prints each path so the run's output lists every screenshot.
        System.out.println("screen: " + file);
    }
}
