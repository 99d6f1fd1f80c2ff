package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the engine's and Android's part for the modules under Robolectric: the host Activity with
 * its UZWebView, modules created by name, jsmethod_* calls with JSON, the main looper turning,
 * the services that a module starts, and the screens that it starts for a result.
 */
public class ModuleHost {

    private static final Map<String, String> MODULES = Map.of(
            "APIModuleDemo", "com.dratalin.moduleDemo.APIModuleDemo",
            "DownloaderModule", "com.quatator.apiclouds.downloader.DownloaderModule",
            "VideoplayerModule", "com.quatator.apiclouds.videoplayer.VideoplayerModule");

    public final Application app = RuntimeEnvironment.getApplication();
    public final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    private final Map<String, UZModule> mModules = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private final Map<ActivityController<? extends Activity>, Integer> mScreens = new LinkedHashMap<>();
    /** Intents for screens of other apps (the camera), whose part a test or user plays. */
    public final List<ShadowActivity.IntentForResult> external = new ArrayList<>();
    private int mStartId;

    public ModuleHost() {
        // Video player: Robolectric's MediaPlayer plays only sources it has media info for. Every
        // URL gets one of 60 s here; media info that a test adds for its URL comes first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The device's storage has free space (FileDownloader checks it before writing).
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        bindFileDownloaderService();
    }

    public UZWebView webView() {
        return activity.webView;
    }

    /** The module of that class (its simple name or its full one), created once like the engine does. */
    public UZModule module(String name) throws Exception {
        String className = MODULES.getOrDefault(name, name);
        UZModule module = mModules.get(className);
        if (module == null) {
            module = (UZModule) Class.forName(className).getConstructor(UZWebView.class)
                    .newInstance(webView());
            mModules.put(className, module);
        }
        return module;
    }

    /** Calls jsmethod_<method> with the JSON; every success(...) reaches the callback. */
    public UZModuleContext call(String module, String method, String json,
                                UZModuleContext.Callback callback) throws Exception {
        UZModule target = module(module);
        UZModuleContext context = new UZModuleContext(activity,
                new JSONObject(json == null || json.isEmpty() ? "{}" : json), callback);
        target.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(target, context);
        pump();
        return context;
    }

    /** One turn: the main looper's due work, then the services and screens asked for. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) {
                external.add(started);
            } else {
                startScreen(started);
            }
        }
        for (Map.Entry<ActivityController<? extends Activity>, Integer> screen
                : new ArrayList<>(mScreens.entrySet())) {
            Activity shown = screen.getKey().get();
            if (shown.isFinishing()) {
                mScreens.remove(screen.getKey());
                ShadowActivity shadow = shadowOf(shown);
                screen.getKey().pause().stop().destroy();
                activity.webView.onActivityResult(screen.getValue(), shadow.getResultCode(),
                        shadow.getResultIntent());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass with the main looper turning. */
    public void loop(long millis) {
        loopUntil(() -> false, millis);
    }

    /** Turns the main looper until the condition holds; false when the time ran out. */
    public boolean loopUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The screen shown on top, started by a module for a result. */
    public Activity screen() {
        Activity top = null;
        for (ActivityController<? extends Activity> controller : mScreens.keySet()) {
            top = controller.get();
        }
        return top;
    }

    @SuppressWarnings("unchecked")
    private void startScreen(ShadowActivity.IntentForResult started) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(started.intent.getComponent().getClassName());
            mScreens.put(Robolectric.buildActivity(type, started.intent).setup(), started.requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * FileDownloader binds its service, which on a device runs in its own process. Here both sides
     * share the JVM, so there is one service per JVM (FileDownloader binds once, and each service
     * created takes over its process-wide message flow), created before FileDownloader's first
     * task: bindService gets its binder, and startService reaches it too.
     */
    private static ServiceController<? extends Service> sFileDownloadService;

    private void bindFileDownloaderService() {
        String name = "com.liulishuo.filedownloader.services.FileDownloadService$SeparateProcessService";
        Intent intent = new Intent().setComponent(new ComponentName(app, name));
        if (sFileDownloadService == null) {
            sFileDownloadService = serviceController(name, intent);
        }
        mServices.put(name, sFileDownloadService);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), sFileDownloadService.get().onBind(intent));
    }

    /** Destroys the started service of that class; the next start creates it again (app restart). */
    public void destroyService(String className) {
        ServiceController<? extends Service> controller = mServices.remove(className);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> serviceController(String name, Intent intent) {
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(name, controller);
        }
        return controller;
    }

    private void startService(Intent intent) {
        serviceController(intent.getComponent().getClassName(), intent)
                .withIntent(intent).startCommand(0, ++mStartId);
    }
}
