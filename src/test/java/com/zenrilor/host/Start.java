package com.zenrilor.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: Robolectric creates the application from the manifest, launches the launcher activity
 * and follows the activities the app starts, while a steps file (-Dsteps=FILE) delivers a person's
 * taps and typing and the system's intents. Run by the README's start command. Steps, one a line
 * (# starts a comment):
 * <pre>
 * tap ID or TEXT | touch ID DX DY (a finger put down DX, DY pixels from the view's middle) | press ID or TEXT (long) | drag TARGET ID or TEXT (long press, let go over TARGET) | type ID TEXT | menu ID | scroll ID | select ID TEXT (a drop-down's entry) | back | grant PERMISSION... or ROLE | pick image|gif|audio|video|silent | pick contact NAME (in the system's picker the app opened) | idle | wait MILLIS (real time) | clock MILLIS (the device's clock moves on; its alarms go off)
 * activity CLASS [key=value ...] | open URI [key=value ...] (a link tapped in another app) | service CLASS [key=value ...] | broadcast ACTION [key=value ...]
 * push key=value ... | push (what the server queued for the app) | sms FROM TEXT (a text arrives) | mms FROM TEXT (an MMS arrives at the carrier, which tells the phone) | radio off|on (sent texts fail for want of service, or go) | respond NUMBER TEXT (the phone's quick reply to a call) | share TEXT [/ NAME] (another app shares a text, or to NAME's direct-share target; `share image` a photo; `share chat NUMBER LINE | LINE...` a WhatsApp chat export) | notification TEXT [/ BUTTON] (tap it, or its button) | swipe TEXT (swipe a notification away) | reboot (the phone restarts: notifications gone, the boot broadcast) | restart (the app's process is ended and started again) | server restart (the server starts again, with none of its data) | server out|back (it answers every call 503, or again) | server user NUMBER (another person signs up with the app) | server message FROM TO TEXT (that person's app sends a text to a user) | server incognito FROM TO TEXT (the same in its incognito mode) | server picture FROM TO TEXT (the same with a photo) | server receipt NUMBER (that person's app confirms the texts it got) | server remove NUMBER (that person's app takes back the texts it sent) | server flag|fail NUMBER (it likes the texts it got; gives up on its unconfirmed ones) | server chat FROM TO TEXT (it writes in a poll chat) | server sms FROM OWNER TEXT (a text to the owner's second number) | server discussion CREATOR RECIPIENT TITLE (a poll's creator asks to chat) | server decide NUMBER ROLE DECISION | server end CREATOR | server moderator NUMBER | server poll|contest|paid NUMBER TITLE [| CHOICE | CHOICE...] (Yes and No unless given; a contest: winners are picked, it closes at its first answer; a paid poll pays 50 credits a response, which its creator must hold: only a paid purchase, a test's own call, gives them) | server approve|reject MODERATOR | server answer NUMBER CHOICE (that person answers the open polls with that choice) | server winners CREATOR CHOICE (the creator picks who chose that choice as its closed contests' winners) | server tag OWNER CONTACT TAG (the owner's app on another phone tags a contact) | server version VERSION [forced] (the app's makers publish a newer version; forced: older apps must update to it) | token (a new push token) | playservices (the phone has Google Play services: ads are asked for) | default PACKAGE (another SMS app takes the default SMS role) | contact NAME NUMBER [starred] (a person saves a contact, or a favourite) | sims N (the phone has N SIMs) | carrier MCCMNC (its SIM's carrier, e.g. 310260) | screen | png FILE (a view's id may end in @N: the Nth shown view with that id, or of that class when it has none)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /** Who started each activity and with which intent, so a finishing activity's result reaches its caller. */
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, Intent> intents = new HashMap<>();
    /** The services made for binding: a start of the same service reaches this one, as on Android. */
    private final Map<Class<?>, Service> bound = new HashMap<>();
    /** A system dialog (the default-app role request) that an activity started for a result, and that activity. */
    private Intent dialog;
    private Activity dialogCaller;
    private final java.util.Set<ShadowActivity.PermissionsRequest> answered = new java.util.HashSet<>();
    private Application app;

    @Test
    public void run() throws Exception {
        // The app's server stand-in, and the routing of the hosts the code names to it.
        Backend.start();
        try {
            steps();
        } finally {
            Backend.stop();
        }
    }

    /** Runs steps from the launcher on, as the start command does, with the server already started (tests). */
    public static Start run(String... lines) throws Exception {
        Start start = new Start();
        start.steps(List.of(lines));
        return start;
    }

    private void steps() throws Exception {
        String steps = System.getProperty("steps");
        steps(steps == null ? List.of("idle", "screen") : Files.readAllLines(new File(steps).toPath()));
    }

    /** The system screen the app opened and that waits for a person's answer, or null. */
    public Intent dialog() {
        return dialog;
    }

    /** Runs more steps in the same session. */
    public void then(String... lines) throws Exception {
        for (String line : lines) step(line);
    }

    private void steps(List<String> lines) throws Exception {
        ShadowLog.stream = System.out;
        // As on a release device, unclosed resources are not reported.
        Class.forName("dalvik.system.CloseGuard").getMethod("setEnabled", boolean.class).invoke(null, false);
        app = ApplicationProvider.getApplicationContext();
        PlayServices.installed = false;
        Radio.off = false;
        Radio.sims.clear();
        installProviders(app);
        TelephonyProvider.install();
        ContactsProvider.install();
        // The device is on a network that reaches the internet (the server stand-in).
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), shadowOf(org.robolectric.shadows.ShadowNetworkCapabilities.newInstance())
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET));
        issuePushToken();
        bindableServices();
        // Alarms go off when the clock passes them, as Android's do.
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        // The device has an SMS role, as phones from Android 10 on do; the app asks a person for it.
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launcher == null) {
            launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0).getComponentInfo().getComponentName());
        }
        launch(launcher);
        for (String line : lines) step(line);
    }

    /**
     * A service the app binds to answers with its own binder, as Android's binding does (Robolectric's hands back none):
     * the download library's, which fetches internet messages' media, and the analytics library's, which keeps the
     * events it logs in the app's data.
     */
    private void bindableServices() {
        for (Class<? extends Service> type : List.of(com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService.class,
                com.liulishuo.filedownloader.services.FileDownloadService.SharedMainProcessService.class,
                com.google.android.gms.measurement.AppMeasurementService.class)) {
            Intent intent = new Intent(app, type);
            if (type == com.google.android.gms.measurement.AppMeasurementService.class) intent.setAction("com.google.android.gms.measurement.START");
            Service service = Robolectric.buildService(type, intent).create().get();
            bound.put(type, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /**
     * Creates the manifest's content providers, as Android does when the process starts (Robolectric
     * makes them only on a first query), so the libraries' init providers (Firebase's) run.
     */
    public static void installProviders(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Class<? extends ContentProvider> type = Class.forName(provider.name).asSubclass(ContentProvider.class);
            Robolectric.buildContentProvider(type).create(provider);
        }
    }

    private void step(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        System.out.println("> " + line);
        act(line);
        idle();
    }

    private void act(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "tap": tap(line.substring(4).trim(), false); break;
            case "press": tap(line.substring(6).trim(), true); break;
            case "drag": tap(w[2], true, w[1]); break;
            case "type": type((TextView) view(w[1]), w.length > 2 ? w[2] : ""); break;
            case "menu": shadowOf(top()).clickMenuItem(id(w[1])); break;
            case "scroll": scroll(view(w[1])); break;
            case "touch": touch(view(w[1]), Float.parseFloat(w[2].split(" ")[0]), Float.parseFloat(w[2].split(" ")[1])); break;
            case "select": select((android.widget.AdapterView<?>) view(w[1]), w[2]); break;
            case "back": back(); break;
            case "grant": grant(line.substring(6).trim().split("\\s+")); break;
            case "default": otherDefault(w[1]); break;
            case "pick": answer(Activity.RESULT_OK, w[1].equals("silent") // the ringtone picker's "Silent"
                    ? new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (android.net.Uri) null)
                    : new Intent().setData(picked(w))); break;
            case "idle": break;
            case "wait": Thread.sleep(Long.parseLong(w[1])); break;
            case "clock": ShadowLooper.idleMainLooper(Long.parseLong(w[1]), java.util.concurrent.TimeUnit.MILLISECONDS); break;
            case "activity": launch(extras(new Intent().setClassName(app, w[1]), w)); break;
            case "open": launch(extras(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(w[1])), w)); break;
            case "share": share(line.startsWith("share chat ") ? chat(w[2].split(" ", 2))
                    : line.equals("share image") ? new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo())
                    : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, line.substring(6).split(" / ")[0].trim()),
                    line.contains(" / ") ? line.substring(line.indexOf(" / ") + 3).trim() : null); break;
            case "service": startService(extras(new Intent().setClassName(app, w[1]), w)); break;
            case "broadcast": app.sendBroadcast(extras(new Intent(w[1]), w)); break;
            case "push": push(w); break;
            case "token": PlayServices.issueToken(); break;
            case "playservices": PlayServices.installed = true; break;
            case "carrier": carrier(w[1]); break;
            case "sms": receiveSms(w[1], w.length > 2 ? w[2] : ""); break;
            case "mms": receiveMms(w[1], w.length > 2 ? w[2] : ""); break;
            case "radio": Radio.off = w[1].equals("off"); break;
            case "respond": respond(w[1], w.length > 2 ? w[2] : ""); break;
            case "contact": ContactsProvider.add(w[1], w[2].split(" ")[0], w[2].endsWith(" starred")); break;
            case "sims": sims(Integer.parseInt(w[1])); break;
            case "notification": tapNotification(line.substring(13).trim()); break;
            case "swipe": notification(line.substring(6).trim()).deleteIntent.send(); break;
            case "restart": restart(); break;
            case "reboot": app.getSystemService(android.app.NotificationManager.class).cancelAll(); app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            case "server": if (w[1].equals("restart")) Backend.start();
                else if (w[1].equals("out") || w[1].equals("back")) Backend.server().out = w[1].equals("out");
                else atServer(w[1], w[2]);
                break;
            case "map": Maps.tap(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "location": location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "screen": screen(); break;
            case "png": png(w[1]); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /**
     * Runs the main looper until it and the app's background work are idle (its executor's queue
     * empty and nothing new posted for a few tenths of a second), following new activities.
     */
    private void idle() throws Exception {
        java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) ((com.zenrilor.MessagingApp) app).mExecutor;
        for (int i = 0, quiet = 0; i < 300 && quiet < 3; i++) {
            ShadowLooper.idleMainLooper();
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(next);
            Activity caller = activities.isEmpty() ? null : top();
            for (Intent next : started) launch(next, caller);
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) startService(service);
            boolean jobs = Jobs.runDue(app);
            boolean popped = false;
            while (!activities.isEmpty() && top().isFinishing()) { finish(activities.pop()); popped = true; }
            if (popped && !activities.isEmpty()) activities.peek().restart().resume();
            boolean calm = started.isEmpty() && service == null && !jobs && !popped && executor.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = calm ? quiet + 1 : 0;
            if (calm) Thread.sleep(100);
        }
    }

    private void launch(Intent intent) {
        launch(intent, null);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Activity caller) {
        try {
            if (intent.getComponent() == null) {
                // An implicit intent goes to the app's activity whose intent filter takes it.
                android.content.pm.ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
                if (found == null || !app.getPackageName().equals(found.activityInfo.packageName)) throw new ClassNotFoundException();
                intent.setClassName(app, found.activityInfo.name);
            }
            // An activity-alias (a launcher icon) starts its target activity.
            android.content.pm.ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.MATCH_DISABLED_COMPONENTS);
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.targetActivity != null ? info.targetActivity : info.name);
            if (singleTask(type, intent)) return;
            if (!activities.isEmpty()) top().onWindowFocusChanged(false);
            if (!activities.isEmpty()) activities.peek().pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.push(controller);
            callers.put(controller.get(), caller);
            intents.put(controller.get(), intent);
            System.out.println("[host] activity " + type.getName());
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) launch(next, controller.get());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            // Not the app's: a system screen. It waits for the person's answer (grant or back).
            dialog = intent;
            dialogCaller = caller;
            System.out.println("[host] system dialog " + intent);
        }
    }

    /**
     * A single-task activity already in the stack gets the intent: the activities above it finish
     * and it hears onNewIntent.
     */
    private boolean singleTask(Class<? extends Activity> type, Intent intent) throws PackageManager.NameNotFoundException {
        if (app.getPackageManager().getActivityInfo(new android.content.ComponentName(app, type), 0).launchMode != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) return false;
        ActivityController<? extends Activity> running = null;
        // One that is finishing is going away: Android starts a new instance.
        for (ActivityController<? extends Activity> c : activities) if (c.get().getClass() == type && !c.get().isFinishing()) running = c;
        if (running == null) return false;
        boolean onTop = activities.peek() == running;
        while (activities.peek() != running) finish(activities.pop());
        if (onTop) running.pause();
        running.newIntent(intent);
        if (onTop) running.resume(); else running.restart().resume();
        System.out.println("[host] new intent for " + type.getName());
        return true;
    }

    /** A person's tap on the newest posted notification whose title or text holds this text, or on its button after " / ". */
    private void tapNotification(String text) throws Exception {
        String[] button = text.split(" / ", 2);
        android.app.Notification notification = notification(button[0]);
        if (button.length == 1) { notification.contentIntent.send(); return; }
        for (android.app.Notification.Action action : notification.actions) {
            if (button[1].contentEquals(action.title)) { action.actionIntent.send(); return; }
        }
        throw new IllegalArgumentException("no button " + button[1]);
    }

    /** The newest posted notification whose title or text holds this text. */
    private android.app.Notification notification(String text) {
        List<android.app.Notification> posted = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        for (int i = posted.size() - 1; i >= 0; i--) {
            android.os.Bundle extras = posted.get(i).extras;
            if ((extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " " + extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains(text)) {
                return posted.get(i);
            }
        }
        throw new IllegalArgumentException("no notification " + text);
    }

    /** Android ends the app's process (its screens go) and starts it again on the same data: the application's onCreate runs again. */
    private void restart() {
        while (!activities.isEmpty()) finish(activities.pop());
        ((com.zenrilor.MessagingApp) app).onCreate();
    }

    /** Ends a finished activity and hands its result to the activity that started it for one. */
    private void finish(ActivityController<? extends Activity> controller) {
        Activity done = controller.pause().stop().destroy().get();
        Activity caller = callers.remove(done);
        Intent intent = intents.remove(done);
        if (caller == null || caller.isDestroyed()) return;
        try {
            shadowOf(caller).receiveResult(intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without startActivityForResult
        }
    }

    /**
     * A person's yes on the system's dialog: a role (android.app.role.SMS, which also makes the app
     * the default SMS app) or permissions (the rest of that request counts as denied), whose
     * result then reaches the activity that asked.
     */
    private void grant(String... names) {
        if (names[0].startsWith("android.app.role.")) {
            shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(names[0]);
            if (names[0].equals(RoleManager.ROLE_SMS)) {
                // Android makes the holder the default SMS app and grants it the SMS, contacts and phone-state permissions.
                ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
                for (String p : new String[]{"READ_SMS", "SEND_SMS", "RECEIVE_SMS", "RECEIVE_MMS", "RECEIVE_WAP_PUSH", "READ_CONTACTS", "WRITE_CONTACTS", "READ_PHONE_STATE"}) {
                    shadowOf(app).grantPermissions("android.permission." + p);
                }
            }
            if (dialog != null) answer(Activity.RESULT_OK);
            return;
        }
        for (String name : names) shadowOf(app).grantPermissions(name.contains(".") ? name : "android.permission." + name);
        for (ActivityController<? extends Activity> controller : activities) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || !answered.add(request)) continue;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private void answer(int resultCode) {
        answer(resultCode, null);
    }

    private void answer(int resultCode, Intent data) {
        Intent intent = dialog;
        dialog = null;
        if (dialogCaller != null && !dialogCaller.isDestroyed()) shadowOf(dialogCaller).receiveResult(intent, resultCode, data);
    }

    /** A person opens a drop-down list (a spinner) and picks the entry with this text. */
    private static void select(android.widget.AdapterView<?> list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (!String.valueOf(list.getItemAtPosition(i)).equals(text)) continue;
            // As a tap does: the spinner tells its listener with the entry's view after its next layout.
            if (list instanceof android.widget.AbsSpinner) ((android.widget.AbsSpinner) list).setSelection(i, false);
            else list.setSelection(i);
            return;
        }
        throw new IllegalArgumentException("no entry " + text);
    }

    /** Typed text, with the cursor after it as typing leaves it (a recipient field makes a chip of a number at a comma). */
    private static void type(TextView field, String text) {
        if (!(field instanceof android.widget.EditText)) { field.setText(text); return; }
        field.setText("");
        field.append(text);
    }

    /**
     * The share sheet: the app's activity that takes the share, or, with a target's title, the direct-share
     * target of that name, which the chooser service the activity names (its meta-data) gives.
     */
    private void share(Intent share, String target) throws Exception {
        if (target == null) {
            launch(share);
            return;
        }
        android.content.pm.ActivityInfo taker = app.getPackageManager().resolveActivity(share, PackageManager.GET_META_DATA).activityInfo;
        String name = taker.metaData == null ? null : taker.metaData.getString("android.service.chooser.chooser_target_service");
        if (name == null) throw new AssertionError("no direct-share service named by " + taker.name);
        @SuppressWarnings("unchecked")
        android.service.chooser.ChooserTargetService chooser = Robolectric.buildService(
                (Class<? extends android.service.chooser.ChooserTargetService>) Class.forName(name)).create().get();
        for (android.service.chooser.ChooserTarget found : chooser.onGetChooserTargets(new android.content.ComponentName(app, taker.name), null)) {
            if (found.getTitle().toString().equals(target)) {
                launch(new Intent(share).setComponent(found.getComponentName()).putExtras(found.getIntentExtras()));
                return;
            }
        }
        throw new AssertionError("no direct-share target " + target);
    }

    /** A chat with NUMBER exported from WhatsApp without media: its lines (split at |) in a file that its provider hands out. */
    private static Intent chat(String[] numberAndLines) {
        android.net.Uri export = android.net.Uri.parse("content://com.whatsapp.provider.media/export_chat/" + numberAndLines[0].replace("+", "") + "@s.whatsapp.net/chat.txt");
        byte[] text = numberAndLines[1].replace(" | ", "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        shadowOf(ApplicationProvider.getApplicationContext().getContentResolver()).registerInputStreamSupplier(export, () -> new java.io.ByteArrayInputStream(text));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, export);
        share.setClipData(android.content.ClipData.newRawUri("", export));
        return share;
    }

    /** A small photo of one colour, as the gallery or another app hands it out. */
    private static android.net.Uri photo() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return android.net.Uri.fromFile(photo);
    }

    /** Another person's app, or the carrier or a moderator, doing something at the server (the server steps above). */
    private static void atServer(String step, String rest) throws Exception {
        String[] a = rest.split(" ", 3);
        switch (step) {
            case "user": server.Peek.register(rest); break;
            case "receipt": server.Peek.receipt(rest); break;
            case "remove": server.Peek.remove(rest); break;
            case "flag": server.Peek.flag(rest); break;
            case "fail": server.Peek.fail(rest); break;
            case "end": server.Peek.end(rest); break;
            case "moderator": Backend.server().addModerator(rest); break;
            case "approve": server.Peek.moderate(rest, "approve_and_open"); break;
            case "reject": server.Peek.moderate(rest, "reject"); break;
            case "answer": server.Peek.answer(a[0], rest.substring(a[0].length() + 1)); break;
            case "winners": server.Peek.winners(a[0], rest.substring(a[0].length() + 1)); break;
            case "poll": case "contest": case "paid": server.Peek.newPoll(a[0], rest.substring(a[0].length() + 1), step); break;
            case "place": server.Peek.place(a[0], rest.substring(a[0].length() + 1)); break;
            case "chat": server.Peek.chat(a[0], a[1], a[2]); break;
            case "sms": server.Peek.secondSms(a[0], a[1], a[2]); break;
            case "decide": server.Peek.decide(a[0], a[1], a[2]); break;
            case "discussion": server.Peek.discussion(a[0], a[1], a[2]); break;
            case "tag": server.Peek.tag(a[0], a[1], a[2]); break;
            case "version": server.Peek.version(a[0], rest.endsWith(" forced")); break;
            case "incognito": server.Peek.message(a[0], a[1], a[2], true); break;
            case "picture": server.Peek.message(a[0], a[1], a[2], false, java.nio.file.Files.readAllBytes(new File(photo().getPath()).toPath())); break;
            default: server.Peek.message(a[0], a[1], a[2], false);
        }
    }

    /** What a person picks in the system's picker: a contact (its phone row for a phone-number picker), a recording, a clip, a GIF or a photo. */
    private android.net.Uri picked(String[] w) throws Exception {
        if (w[1].equals("contact")) {
            return android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI.equals(dialog.getData())
                    ? ContactsProvider.phoneUri(app, w[2]) : ContactsProvider.uri(app, w[2]);
        }
        return w[1].equals("audio") ? recording() : w[1].equals("video") ? video() : w[1].equals("gif") ? gif() : photo();
    }

    /** A small GIF of one colour. */
    private static android.net.Uri gif() throws Exception {
        File gif = File.createTempFile("animation", ".gif");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_BYTE_INDEXED);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0xCC6633));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        javax.imageio.ImageIO.write(image, "gif", gif);
        return android.net.Uri.fromFile(gif);
    }

    /** A camera's short clip: an MP4 file's header box (the framework here does not decode video). */
    private static android.net.Uri video() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
        return android.net.Uri.fromFile(clip);
    }

    /** What the sound recorder hands back: a second of a 440 Hz tone, as a WAV file (16-bit mono, 8 kHz). */
    private static android.net.Uri recording() throws Exception {
        File sound = File.createTempFile("recording", ".wav");
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 16000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
        for (int i = 0; i < 8000; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        java.nio.file.Files.write(sound.toPath(), wav.array());
        return android.net.Uri.fromFile(sound);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (bound.containsKey(type)) bound.get(type).onStartCommand(intent, 0, 1);
            else Robolectric.buildService(type, intent).create().startCommand(0, 1);
            System.out.println("[host] service " + type.getName());
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("[host] no service " + intent);
        }
    }

    /** The phone's "respond via message" to a caller: the quick reply goes to the default SMS app's service that takes it. */
    private void respond(String number, String text) {
        Intent intent = new Intent(android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, android.net.Uri.parse("smsto:" + number))
                .putExtra(Intent.EXTRA_TEXT, text);
        android.content.pm.ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        startService(service == null ? intent : intent.setClassName(app, service.serviceInfo.name));
    }

    /** The phone's position fix, from its GPS. */
    private void location(double latitude, double longitude) {
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(here);
    }

    /** The phone's SIMs: subscriptions 1, 2, ... in slots 0, 1, ..., the first one the default for texts. */
    private void sims(int count) {
        List<android.telephony.SubscriptionInfo> sims = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            sims.add(org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i)
                    .setDisplayName("SIM " + (i + 1)).setNumber("+1201555010" + i).buildSubscriptionInfo());
        }
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
    }

    /** The SIM's carrier (its MCC and MNC), whose network the phone is on. */
    private void carrier(String mccMnc) {
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf(app.getSystemService(android.telephony.TelephonyManager.class));
        phone.setSimOperator(mccMnc);
        phone.setNetworkOperator(mccMnc);
    }

    /** The push service gives the app its token on the first start, as Firebase's would. */
    private void issuePushToken() {
        if (app.getSharedPreferences("crushh-data-messaging-pref", android.content.Context.MODE_PRIVATE).getString("fcm_token", "").isEmpty()) PlayServices.issueToken();
    }

    /** A person makes another SMS app the default one: it holds the role, which the app loses (and may ask for again). */
    private void otherDefault(String packageName) {
        org.robolectric.shadows.ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, packageName, android.os.Process.myUserHandle());
        shadowOf(app.getSystemService(RoleManager.class)).removeHeldRole(RoleManager.ROLE_SMS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(packageName);
    }

    /**
     * The radio receiving a text: an SMS-DELIVER PDU (UCS-2) to the default SMS app, as Android hands it on.
     * While another app is the default, that app files it in the inbox and this app gets only the SMS-RECEIVED copy.
     */
    private void receiveSms(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        String digits = from.replaceAll("[^0-9]", "");
        pdu.write(0); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? android.telephony.PhoneNumberUtils.TOA_International : android.telephony.PhoneNumberUtils.TOA_Unknown);
        semiOctets(pdu, digits);
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        java.time.ZonedDateTime t = java.time.Instant.ofEpochMilli(System.currentTimeMillis()).atZone(java.time.ZoneOffset.UTC);
        semiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()));
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        boolean isDefault = app.getPackageName().equals(android.provider.Telephony.Sms.getDefaultSmsPackage(app));
        if (!isDefault) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("address", from);
            values.put("body", text);
            values.put("date", System.currentTimeMillis());
            values.put("read", 0);
            app.getContentResolver().insert(android.provider.Telephony.Sms.Inbox.CONTENT_URI, values);
        }
        Intent intent = new Intent(isDefault ? android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION
                : android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION).setPackage(app.getPackageName());
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        app.sendBroadcast(intent);
    }

    /** Android hands the carrier's WAP push to the default SMS app's receiver that declares it. */
    private void receiveMms(String from, String text) {
        Intent push = Radio.mms(from, text).setPackage(app.getPackageName());
        android.content.pm.ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo;
        app.sendBroadcast(push.setClassName(app, receiver.name));
    }

    /** Digits two to an octet, low nibble first, an odd one padded with F. */
    private static void semiOctets(java.io.ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
    }

    /** Hands a data map to the app's push service, as the push delivery would. */
    private void push(String[] w) throws Exception {
        if (w.length < 2) {
            // No pairs: the data maps the server queued for the app's push token, oldest first.
            for (Map<String, String> queued : Backend.takePushes(app)) {
                System.out.println("[host] push " + queued);
                Bundle data = new Bundle();
                queued.forEach(data::putString);
                deliver(data);
                idle();
            }
            return;
        }
        deliver(extras(new Intent(), w).getExtras());
    }

    private void deliver(Bundle data) throws Exception {
        Class<?> type = Class.forName("com.zenrilor.messaging.firebase.CFirebaseMessagingService");
        Object service = Robolectric.buildService((Class<? extends Service>) type).create().get();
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

    /** The texts that the window on top shows, a line each. */
    public String text() {
        StringBuilder texts = new StringBuilder();
        texts(window(), texts);
        return texts.toString();
    }

    private static void texts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public Activity top() {
        if (activities.isEmpty()) throw new IllegalStateException("no activity on screen");
        return activities.peek().get();
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View view(String name) {
        if (name.contains("@")) return find(name);
        View view = window().findViewById(id(name));
        if (view == null) throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getName());
        return view;
    }

    /** The window on top: a dialog that shows, else the top activity's. */
    private View window() {
        android.app.Dialog shown = shownDialog();
        return shown != null ? shown.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static android.app.Dialog shownDialog() {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The back key: it refuses a system dialog, closes the app's dialog on top, or goes to the activity. */
    private void back() {
        if (dialog != null) answer(Activity.RESULT_CANCELED);
        else if (shownDialog() != null) shownDialog().onBackPressed();
        else top().onBackPressed();
    }

    /** Taps (or long-presses) the view with this id name, or else the row or button that shows this text. */
    private void tap(String name, boolean longPress) throws Exception {
        tap(name, longPress, null);
    }

    private void tap(String name, boolean longPress, String dropOn) throws Exception {
        View view = find(name);
        while (!(longPress ? view.isLongClickable() : view.isClickable() || touchListened(view)) && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (!longPress && parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = parent;
        }
        if (!longPress) {
            if (touchListened(view)) touch(view, 0, 0);
            else view.performClick();
            return;
        }
        Drag.pressing();
        view.performLongClick();
        // A drag the press started is let go over the target, or else where it began.
        Drag.release(view.getRootView(), dropOn == null ? null : find(dropOn));
    }

    /** Whether the view times a person's touches itself (an OnTouchListener), so that only a real press and release reaches it. */
    private static boolean touchListened(View view) throws Exception {
        java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(view);
        if (listeners == null) return false;
        java.lang.reflect.Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
        touch.setAccessible(true);
        return touch.get(listeners) != null;
    }

    /** A finger put down dx, dy pixels from the view's middle and lifted at once. */
    private static void touch(View view, float dx, float dy) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, view.getWidth() / 2f + dx, view.getHeight() / 2f + dy, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The view with this id name, or else the one that shows this text. */
    private View find(String name) {
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(\\w+)@(\\d+)").matcher(name);
        if (nth.matches()) {
            // NAME@N: the Nth shown view with that id, as a person picks the third of three rows' buttons.
            List<View> found = new java.util.ArrayList<>();
            int id = app.getResources().getIdentifier(nth.group(1), "id", app.getPackageName());
            collect(window(), view -> id != 0 && view.getId() == id, found);
            // A view with no id (a colour swatch) goes by its class's name.
            if (found.isEmpty()) collect(window(), view -> view.getClass().getSimpleName().equals(nth.group(1)), found);
            found.removeIf(view -> !view.isShown());
            return found.get(Integer.parseInt(nth.group(2)) - 1);
        }
        View view = withId(window(), app.getResources().getIdentifier(name, "id", app.getPackageName()));
        if (view == null) view = shown(window(), name);
        if (view == null) throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getName());
        return view;
    }

    /** A person's swipe up over a list or scrolling view: one screen of it further down (a row of tabs: further along). */
    private static void scroll(View view) {
        if (view instanceof android.widget.AbsListView) ((android.widget.AbsListView) view).scrollListBy(view.getHeight());
        else if (view instanceof android.widget.HorizontalScrollView) view.scrollBy(view.getWidth(), 0);
        else view.scrollBy(0, view.getHeight());
    }

    /** The view with this id that a person sees (not one on a pager's page off the screen), else the first. */
    private static View withId(View root, int id) {
        List<View> found = new java.util.ArrayList<>();
        collect(root, view -> id != 0 && view.getId() == id, found);
        for (View view : found) if (view.isShown() && onCurrentPage(view)) return view;
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, java.util.function.Predicate<View> match, List<View> found) {
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), match, found);
        }
    }

    /** Whether each pager around the view has the page that holds it in view (pages sit a pager's width apart). */
    private static boolean onCurrentPage(View view) {
        for (View page = view; page.getParent() instanceof View; page = (View) page.getParent()) {
            if (page.getParent() instanceof androidx.viewpager.widget.ViewPager) {
                androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) page.getParent();
                if (page.getLeft() != pager.getCurrentItem() * (pager.getWidth() + pager.getPageMargin())) return false;
            }
        }
        return true;
    }

    private View shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void screen() {
        System.out.println("[screen] " + top().getClass().getName());
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("[toast] " + toast);
        print(top().getWindow().getDecorView(), "  ");
        if (window() != top().getWindow().getDecorView()) {
            System.out.println("[dialog]");
            print(window(), "  ");
        }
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
        if (view instanceof androidx.appcompat.widget.Toolbar) { // its menu, overflow included, as the menu key shows it
            android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) view).getMenu();
            StringBuilder items = new StringBuilder(indent + "  [menu]");
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.append(" \"").append(menu.getItem(i).getTitle()).append('"');
            System.out.println(items);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private void png(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        root.draw(canvas);
        // A dialog that shows is drawn over the dimmed screen, in its middle, where the window manager puts it.
        View shown = window();
        if (shown != root) {
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - shown.getWidth()) / 2f, (root.getHeight() - shown.getHeight()) / 2f);
            shown.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] saved " + new File(file).getAbsolutePath());
    }
}
