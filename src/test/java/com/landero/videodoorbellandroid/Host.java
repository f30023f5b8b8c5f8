package com.landero.videodoorbellandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Android system's part under Robolectric: starts the activities that the app asks for,
 * one on top of the other, gives their surfaces, and lets time pass on the main looper. Robolectric itself creates and binds the services
 * (robolectric.bindRealServices).
 */
public class Host implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private final Map<View, BitmapHolder> surfaces = new HashMap<>();
    private final List<ServiceConnection> connections = new ArrayList<>();

    public Host() {
        // The device can play the app's doorbell sound and, when it rings again, the system's
        // fallback ring; its ringer not silenced
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Starts an activity on top of the others, which stop meanwhile. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        if (!activities.isEmpty()) {
            ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
            if (!top.get().isFinishing() && stopped.add(top)) {
                top.pause().stop();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        activities.add(controller);
        controller.setup();
        giveSurfaces(controller.get().getWindow().getDecorView());
        return controller.get();
    }

    /** A surface's holder whose canvas draws on a bitmap. */
    public static class BitmapHolder implements SurfaceHolder {
        public final Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        public volatile int posted = 0;

        public Canvas lockCanvas() { return new Canvas(bitmap); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { posted++; }
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 240); }
        public Surface getSurface() { return null; }
    }

    /** Robolectric never makes a SurfaceView's surface: the system's part is done here. */
    private void giveSurfaces(View view) {
        if (view instanceof SurfaceView && view instanceof SurfaceHolder.Callback) {
            BitmapHolder holder = new BitmapHolder();
            surfaces.put(view, holder);
            ((SurfaceHolder.Callback) view).surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
            ((SurfaceHolder.Callback) view).surfaceCreated(holder);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public BitmapHolder surface(View view) {
        return surfaces.get(view);
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        if (!stopped.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    /** Starts the app as the launcher does: SplashScreen, then MainActivity 2 s later. */
    public MainActivity startApp() {
        launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        step();
        return activity(MainActivity.class);
    }

    /** One turn of the system: the activities asked for, then the main looper's due work. */
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            try {
                launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Finished activities go; the one on top comes back
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                destroy(controller);
                it.remove();
            }
        }
        if (!activities.isEmpty() && stopped.remove(activities.get(activities.size() - 1))) {
            activities.get(activities.size() - 1).restart().resume();
        }
    }

    /** Lets real time pass, the system turning meanwhile; true once the condition holds. */
    public boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The running service of that class, reached through its binder as a client would. */
    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> cls) {
        final Object[] service = new Object[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    service[0] = binder.getClass().getMethod("getService").invoke(binder);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        connections.add(connection);
        app.bindService(new Intent(app, cls), connection, Context.BIND_AUTO_CREATE);
        until(() -> service[0] != null, 5000);
        return (T) service[0];
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T activity(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i).get())) {
                return (T) activities.get(i).get();
            }
        }
        return null;
    }

    @Override
    public void close() {
        for (ServiceConnection connection : connections) {
            app.unbindService(connection);
        }
        for (ActivityController<? extends Activity> controller : activities) {
            destroy(controller);
        }
        activities.clear();
        step();
    }
}
