import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mibevex.battery.TlbbBattery;
import com.mibevex.chat.TlbbChatWebView;
import com.mibevex.diag.TlbbExitInfo;
import com.mibevex.doupdate.DoAppInstaller;
import com.mibevex.hang.TlbbHangWatchJ;
import com.mibevex.immersive.TlbbImmersive;
import com.mibevex.securestore.TlbbSecureStore;
import com.unity3d.player.UnityPlayer;

import androidkeystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the Unity host's part. The game's Activity is resumed and holds window focus,
 * and the lines of the file named by -Dscript are run one by one:
 * <ul>
 *   <li>{@code CLASS METHOD ARG...} calls the plug-in's public static method (or reads its public
 *       static field) the way the game's C# scripts do, and prints the call and its result;</li>
 *   <li>{@code wait MS} lets MS milliseconds pass in real time and on the main looper;</li>
 *   <li>{@code broadcast [sticky] ACTION KEY=VALUE...} sends a broadcast as the device would.</li>
 * </ul>
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final Class<?>[] PLUGINS = {
        TlbbBattery.class, TlbbSecureStore.class, TlbbChatWebView.class, TlbbExitInfo.class,
        DoAppInstaller.class, TlbbHangWatchJ.class, TlbbImmersive.class,
    };

    private Activity mActivity;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The platform installs the keystore provider as the process starts.
        Security.addProvider(new AndroidKeyStoreProvider());
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        game.windowFocusChanged(true);
        mActivity = game.get();
        UnityPlayer.currentActivity = mActivity;

        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "examples/host.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            final String[] words = line.split("\\s+");
            if (words[0].equals("wait")) waitFor(Long.parseLong(words[1]));
            else if (words[0].equals("broadcast")) broadcast(words);
            else call(line, words);
            ShadowLooper.idleMainLooper();
        }
    }

    private void call(String line, String[] words) throws Exception {
        final Class<?> plugin = plugin(words[0]);
        final String[] args = Arrays.copyOfRange(words, 2, words.length);
        for (Method method : plugin.getMethods()) {
            if (!method.getName().equals(words[1]) || method.getParameterCount() != args.length) continue;
            final Class<?>[] types = method.getParameterTypes();
            final Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) values[i] = convert(types[i], args[i]);
            final Object result = method.invoke(null, values);
            System.out.println(method.getReturnType() == void.class ? line : line + " " + result);
            return;
        }
        final Field field = plugin.getField(words[1]);
        System.out.println(line + " " + field.get(null));
    }

    private static Class<?> plugin(String name) throws ClassNotFoundException {
        for (Class<?> plugin : PLUGINS) if (plugin.getSimpleName().equals(name)) return plugin;
        return Class.forName(name);
    }

    private Object convert(Class<?> type, String arg) throws Exception {
        if (type == int.class) return Integer.parseInt(arg);
        if (type == long.class) return Long.parseLong(arg);
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        if (Context.class.isAssignableFrom(type)) return mActivity;
        if (type == ByteBuffer.class) return hangBlock(Integer.parseInt(arg));
        return arg;
    }

    /**
     * The shared block as the game's C# core creates it for {@code lanes} lanes: magic written, the
     * main thread's tid, no beat yet and none reported, every text slot empty, no lane registered.
     */
    private static ByteBuffer hangBlock(int lanes) throws Exception {
        final int head = 64;
        final int slot = 136;
        final int laneBytes = 8 + 3 * slot;
        final ByteBuffer block = ByteBuffer.allocateDirect(head + 3 * slot + lanes * laneBytes)
                .order(ByteOrder.nativeOrder());
        block.putInt(0, 0x54484A31);
        block.putInt(16, -1);
        block.putInt(20, Integer.parseInt(Files.readSymbolicLink(Paths.get("/proc/thread-self"))
                .getFileName().toString()));
        for (int i = 0; i < 3; i++) block.putInt(head + i * slot + 4, -1);
        for (int lane = 0; lane < lanes; lane++) {
            for (int i = 0; i < 3; i++) block.putInt(head + 3 * slot + lane * laneBytes + 8 + i * slot + 4, -1);
        }
        return block;
    }

    private static void waitFor(long ms) throws InterruptedException {
        for (long left = ms; left > 0; left -= 100) {
            final long step = Math.min(100, left);
            Thread.sleep(step);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
        System.out.println("wait " + ms);
    }

    private void broadcast(String[] words) {
        final boolean sticky = words[1].equals("sticky");
        final int first = sticky ? 2 : 1;
        final Intent intent = new Intent(words[first]);
        for (int i = first + 1; i < words.length; i++) {
            final String key = words[i].substring(0, words[i].indexOf('='));
            final String value = words[i].substring(key.length() + 1);
            if (value.matches("\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        if (sticky) mActivity.getApplicationContext().sendStickyBroadcast(intent);
        else mActivity.getApplicationContext().sendBroadcast(intent);
        System.out.println(String.join(" ", words));
    }
}
