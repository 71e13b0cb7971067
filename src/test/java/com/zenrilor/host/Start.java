package com.zenrilor.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: Robolectric creates the application from the manifest, launches the launcher activity
 * and follows the activities the app starts, while a steps file (-Dsteps=FILE) delivers a person's
 * taps and typing and the system's intents. Run by the README's start command. Steps, one a line
 * (# starts a comment):
 * <pre>
 * tap ID | type ID TEXT | menu ID | back | grant PERMISSION | idle | clock MILLIS
 * activity CLASS [key=value ...] | service CLASS [key=value ...] | broadcast ACTION [key=value ...]
 * push key=value ... | screen | png FILE
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private Application app;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        app = ApplicationProvider.getApplicationContext();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launcher == null) {
            launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0).getComponentInfo().getComponentName());
        }
        launch(launcher);
        String steps = System.getProperty("steps");
        List<String> lines = steps == null ? List.of("idle", "screen") : Files.readAllLines(new File(steps).toPath());
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line);
            idle();
        }
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "tap": view(w[1]).performClick(); break;
            case "type": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "menu": shadowOf(top()).clickMenuItem(id(w[1])); break;
            case "back": top().onBackPressed(); break;
            case "grant": shadowOf(app).grantPermissions(w[1].contains(".") ? w[1] : "android.permission." + w[1]); break;
            case "idle": break;
            case "clock": ShadowLooper.idleMainLooper(Long.parseLong(w[1]), java.util.concurrent.TimeUnit.MILLISECONDS); break;
            case "activity": launch(extras(new Intent().setClassName(app, w[1]), w)); break;
            case "service": startService(extras(new Intent().setClassName(app, w[1]), w)); break;
            case "broadcast": app.sendBroadcast(extras(new Intent(w[1]), w)); break;
            case "push": push(w); break;
            case "screen": screen(); break;
            case "png": png(w[1]); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** Runs the main looper and the app's background work until both are idle, following new activities. */
    private void idle() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) { launch(next); continue; }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) { startService(service); continue; }
            while (!activities.isEmpty() && top().isFinishing()) activities.pop().pause().stop().destroy();
            if (shadowOf(Looper.getMainLooper()).isIdle()) break;
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!activities.isEmpty()) top().onWindowFocusChanged(false);
            if (!activities.isEmpty()) activities.peek().pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.push(controller);
            System.out.println("[host] activity " + type.getName());
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no activity " + intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            System.out.println("[host] service " + type.getName());
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("[host] no service " + intent);
        }
    }

    /** Hands a data map to the app's push service, as the push delivery would. */
    private void push(String[] w) throws Exception {
        Class<?> type = Class.forName("com.zenrilor.messaging.firebase.CFirebaseMessagingService");
        Object service = Robolectric.buildService((Class<? extends Service>) type).create().get();
        Bundle data = extras(new Intent(), w).getExtras();
        Object message = Class.forName("com.google.firebase.messaging.RemoteMessage").getConstructor(Bundle.class).newInstance(data);
        type.getMethod("onMessageReceived", message.getClass()).invoke(service, message);
    }

    /** Puts key=value (or key="value with spaces") pairs after the step's argument as string extras. */
    private static Intent extras(Intent intent, String[] w) {
        String rest = w[0].equals("push") ? (w.length > 1 ? w[1] + (w.length > 2 ? " " + w[2] : "") : "") : (w.length > 2 ? w[2] : "");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=(\"([^\"]*)\"|\\S*)").matcher(rest);
        while (m.find()) intent.putExtra(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        return intent;
    }

    private Activity top() {
        if (activities.isEmpty()) throw new IllegalStateException("no activity on screen");
        return activities.peek().get();
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View view(String name) {
        View view = top().getWindow().getDecorView().findViewById(id(name));
        if (view == null) throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getName());
        return view;
    }

    private void screen() {
        System.out.println("[screen] " + top().getClass().getName());
        print(top().getWindow().getDecorView(), "  ");
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try { id = " #" + view.getResources().getResourceEntryName(view.getId()); } catch (Exception ignored) { }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty() || !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private void png(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] saved " + new File(file).getAbsolutePath());
    }
}
