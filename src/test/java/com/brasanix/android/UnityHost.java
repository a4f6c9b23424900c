/*
 * Drives a game activity under Robolectric from a script of calls. run() launches GameActivity, or
 * the class named by -Dactivity, then reads the -Dcalls file one line at a time, skipping blank
 * lines and lines starting with #. Three command words are handled directly: sdk gives the rest of
 * the line to Matrix.answer, clock advances a virtual clock and fires due alarms, and sleep waits
 * in real time. Any other line is a reflective call: class, method, then arguments, dispatched by
 * call(). After every line the main looper is idled, and clockPassed is the state that clock() and
 * nextDue() share.
 */
package com.brasanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.brasanix.android.gameplatform.GameActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part inside Robolectric, the Android host. It launches the game's
 * activity and runs the calls file named by -Dcalls=FILE, one line at a time (see README.md).
 * Its name keeps it out of the test command; run it with -Dtest=UnityHost.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Each match is either a double-quoted run, taken from group 1 without its quotes and possibly
     * empty or holding spaces, or a run of non-space characters from group 2. For example, `a.B
     * pay "Gem pack" 6` yields [a.B, pay, Gem pack, 6].
     */
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * Total milliseconds that clock commands have moved time forward. It only grows during a run
     * and is added to the real wall clock in nextDue.
     */
    private long clockPassed = 0;

    @Test
    public void run() throws Exception {
        // Routes Android log output to stdout, including the Unity and Matrix messages, so they
        // appear in order between the "> " and "< " lines.
        ShadowLog.stream = System.out;
        String activity = System.getProperty("activity", GameActivity.class.getName());
        // setup() takes the activity through create, start and resume, so the printed
        // currentActivity shows whether the launched activity registered itself.
        Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class)).setup();
        System.out.println("launched " + activity + "; UnityPlayer.currentActivity is "
                + UnityPlayer.currentActivity.getClass().getName());

        String calls = System.getProperty("calls");
        // Without -Dcalls the run only launches the activity and prints what became current.
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits off the command word and keeps the rest unsplit, so an sdk line passes its
            // JSON on intact, spaces included. A reflective call is parsed again from the whole
            // line by arguments().
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("sdk")) {
                Matrix.answer(rest);
            } else if (words[0].equals("clock")) {
                // clock and sleep need a whole number; a missing or non-numeric value throws
                // NumberFormatException and ends the run.
                clock(Long.parseLong(rest));
            } else if (words[0].equals("sleep")) {
                Thread.sleep(Long.parseLong(rest));
            } else {
                call(arguments(line));
            }
            // Runs whatever the line posted to the main thread, such as callbacks, before the next
            // line is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> arguments(String line) {
        List<String> arguments = new ArrayList<String>();
        Matcher matcher = ARGUMENT.matcher(line);
        while (matcher.find()) {
            arguments.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return arguments;
    }

    /** As Unity's AndroidJavaClass / AndroidJavaObject call a method: by name and count. */
    private static void call(List<String> words) throws Exception {
        // The words need at least a class and a method name; with fewer, get(1) throws
        // IndexOutOfBoundsException.
        Class<?> cls = Class.forName(words.get(0));
        String name = words.get(1);
        List<String> args = words.subList(2, words.size());
        // getMethods() lists public methods, inherited ones included. The first one whose name and
        // parameter count match is used, so overloads of equal arity are not told apart by type.
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = convert(types[i], args.get(i));
            }
            Object target = null;
            // An instance method needs a receiver: an Activity subclass gets
            // UnityPlayer.currentActivity, and any other class must have a public static
            // sharedInstance(), or getMethod throws NoSuchMethodException.
            if (!Modifier.isStatic(method.getModifiers())) {
                target = Activity.class.isAssignableFrom(cls) ? UnityPlayer.currentActivity
                        : cls.getMethod("sharedInstance").invoke(null);
            }
            Object result = method.invoke(target, values);
            // Only non-void results are printed after "< "; a null result prints as "null".
            if (method.getReturnType() != void.class) {
                System.out.println("< " + result);
            }
            return;
        }
        // Reached only when no public method matched both the name and the argument count.
        throw new NoSuchMethodException(cls.getName() + "." + name + " with " + args.size() + " arguments");
    }

    /**
     * The script's text becomes an int, a boolean, or the bytes of the file at that path. Any
     * other type gets the string itself. parseBoolean yields false for anything but "true" in any
     * case.
     */
    private static Object convert(Class<?> type, String value) throws Exception {
        if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == byte[].class) {
            return Files.readAllBytes(Paths.get(value));
        }
        return value;
    }

    /** Time passes: each alarm falling due fires, then the notifications showing are printed. */
    private void clock(long seconds) {
        // Seconds become milliseconds: "clock 90" adds 90000.
        clockPassed += seconds * 1000;
        Context context = UnityPlayer.currentActivity;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm due;
        // Fires the earliest due alarm and then looks again, so an alarm that firing schedules
        // inside the advanced window fires in the same command.
        while ((due = nextDue(alarms)) != null) {
            System.out.println("alarm fires, due at " + new java.util.Date(due.getTriggerAtMs()));
            shadowOf(alarms).fireAlarm(due);
            // Lets the receiver finish its posted work before the next due alarm is chosen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.get(Notification.EXTRA_TEXT));
        }
        // Lists the alarms still pending after the advance, so the transcript shows what comes
        // next.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            System.out.println("alarm scheduled at " + new java.util.Date(alarm.getTriggerAtMs()));
        }
    }

    private ScheduledAlarm nextDue(AlarmManager alarms) {
        // Virtual now is the real time plus every advance so far. After "clock 60", an alarm set
        // 60 s ahead counts as due. The strict < keeps the first listed of two alarms with the
        // same trigger time.
        long now = System.currentTimeMillis() + clockPassed;
        ScheduledAlarm next = null;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= now && (next == null || alarm.getTriggerAtMs() < next.getTriggerAtMs())) {
                next = alarm;
            }
        }
        return next;
    }
}
