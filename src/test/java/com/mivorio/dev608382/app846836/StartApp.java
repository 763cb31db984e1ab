/*
 * Finds every activity the manifest marks MAIN and LAUNCHER, loads each class by name and passes
 * it to show. show builds the activity, lets the main looper and worker threads settle, prints the
 * title and the rows, writes a PNG of the decor view, then destroys the activity. ServiceHost,
 * installed as the Instrumentation shadow through @Config, creates and drives the services these
 * screens start or bind. A screen that throws is recorded and the loop goes on, so one broken
 * screen does not hide the others, and the single assertion at the end lists every failure. Native
 * graphics mode makes drawing produce real pixels, and the qualifiers fix the size and density of
 * every screenshot.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The app's start, with Robolectric as the host (not a test: the build's test run leaves it out).
 * It reads the launcher activities from src/main/AndroidManifest.xml and launches each on the
 * real classes as Android's launcher would, runs the services the screen starts or binds, prints
 * the screen's title and the rows of its track list, and saves a screenshot as
 * target/screens/NAME.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartApp.ServiceHost.class)
public class StartApp {
    /**
     * The parser is namespace-aware, so android: attributes are read by this namespace URI and
     * their local name, not by the prefix.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void start() throws Exception {
        // Names of the screens that threw, reported together by the final assertion.
        List<String> failed = new ArrayList<>();
        // Counts only classes that loaded, so a manifest entry with no class behind it does not
        // count as started.
        int started = 0;
        for (String name : launcherActivities(new File("src/main/AndroidManifest.xml"))) {
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                // Prints the simple name: for "a.b.Main", lastIndexOf('.') + 1 points at "Main".
                System.out.println(name.substring(name.lastIndexOf('.') + 1) + ": in the manifest, not in the build yet");
                continue;
            }
            started++;
            try {
                show(screen);
            } catch (Throwable e) {
                System.out.println(screen.getSimpleName() + ": failed to start");
                e.printStackTrace(System.out);
                failed.add(name);
            }
        }
        // With no launcher screen the run passes with a note instead of failing.
        if (started == 0) {
            System.out.println("No launcher screen is in the build yet.");
        }
        assertTrue("screens that failed: " + failed, failed.isEmpty());
    }

    private static List<String> launcherActivities(File manifest) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(manifest).getDocumentElement();
        String pkg = root.getAttribute("package");
        List<String> names = new ArrayList<>();
        // getElementsByTagName searches all descendants, so activity elements are found at any
        // depth below the root.
        NodeList activities = root.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            if (has(activity, "action", "android.intent.action.MAIN")
                    && has(activity, "category", "android.intent.category.LAUNCHER")) {
                String name = activity.getAttributeNS(ANDROID, "name");
                // Turns the manifest's name forms into class names: ".Main" becomes pkg + ".Main",
                // a name containing a dot is taken as it is, and a bare "Main" becomes pkg + "." +
                // "Main".
                names.add(name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name);
            }
        }
        return names;
    }

    /**
     * True if any descendant with this tag has that android:name. The search covers the whole
     * activity, so the action and the category may come from different intent-filters of the same
     * activity.
     */
    private static boolean has(Element activity, String tag, String name) {
        NodeList nodes = activity.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (name.equals(((Element) nodes.item(i)).getAttributeNS(ANDROID, "name"))) {
                return true;
            }
        }
        return false;
    }

    private static void show(Class<? extends Activity> screen) throws Exception {
        // Matches what the launcher sends: MAIN with the LAUNCHER category, an explicit component
        // and NEW_TASK.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screen.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // decor is attached and laid out before it is drawn.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        Activity activity = controller.get();
        settle();

        View decor = activity.getWindow().getDecorView();
        System.out.println(screen.getSimpleName() + ": \"" + title(activity, decor) + "\"");
        for (RecyclerView list : recyclerViews(decor, new ArrayList<RecyclerView>())) {
            // The unchecked cast lets createViewHolder and bindViewHolder take a plain ViewHolder.
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
            int count = adapter == null ? 0 : adapter.getItemCount();
            System.out.println("  " + count + " rows");
            for (int i = 0; i < count; i++) {
                // Each position is bound into a new holder rather than read from the laid-out
                // children, so rows outside the visible area are listed too.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                // Rows are numbered from 1; the row's visible, non-empty texts are joined with " |
                // ".
                System.out.println("  " + (i + 1) + ". " + String.join(" | ", texts(holder.itemView, new ArrayList<String>())));
            }
        }

        File png = new File("target/screens/" + screen.getSimpleName() + ".png");
        // Creates target/screens if it is missing; if it cannot be created, the FileOutputStream
        // below throws.
        png.getParentFile().mkdirs();
        // The bitmap takes the decor's laid-out size, which follows from the qualifiers in
        // @Config.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png.getPath());
        // Settling again after teardown lets what the teardown posted run before the next screen
        // is shown.
        controller.pause().stop().destroy();
        settle();
    }

    /**
     * Lets the main thread and the services' worker threads run for two seconds of the screen's
     * time.
     */
    private static void settle() throws InterruptedException {
        // 40 rounds of 50 ms: each round runs what is due on the main looper, sleeps 50 ms of real
        // time so worker threads progress, then advances the looper's clock 50 ms, for 40 × 50 =
        // 2000 ms in all.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Takes the first Toolbar in tree order with a non-empty title, then the support action bar's
     * title, then the activity's title; String.valueOf turns a null title into "null".
     */
    private static String title(Activity activity, View decor) {
        List<Toolbar> toolbars = new ArrayList<>();
        find(decor, Toolbar.class, toolbars);
        for (Toolbar toolbar : toolbars) {
            if (toolbar.getTitle() != null && toolbar.getTitle().length() > 0) {
                return toolbar.getTitle().toString();
            }
        }
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().getTitle() != null) {
            return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
        }
        return String.valueOf(activity.getTitle());
    }

    private static List<RecyclerView> recyclerViews(View view, List<RecyclerView> found) {
        find(view, RecyclerView.class, found);
        return found;
    }

    /**
     * Depth-first, parent before children, so found follows the order of the view tree.
     */
    private static <T> void find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Skips TextViews that are INVISIBLE, GONE or empty. Only the view's own visibility is
     * checked, so a visible TextView inside a GONE parent is still collected.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Android's part in running the app's services: a service that the app starts or binds and
     * that its manifest declares is created once, gets onStartCommand for each start on the main
     * thread, and hands its onBind binder to the connections that bind it.
     */
    @Implements(Instrumentation.class)
    public static class ServiceHost extends ShadowInstrumentation {
        /**
         * One instance per component, created on the first start or bind and reused after that.
         */
        private final Map<ComponentName, Service> services = new HashMap<>();
        /**
         * Keeps the binder from the first onBind for each component; later binds get the same
         * binder, and onBind is not called again.
         */
        private final Map<ComponentName, IBinder> binders = new HashMap<>();
        /**
         * One counter for all services, so start ids keep rising across services: the first start
         * gets 1 and the next gets 2, whichever service each one reaches.
         */
        private int startId;

        @Override
        protected ComponentName startService(Intent intent) {
            // The call to super still records the start, so Robolectric's queue of started
            // services sees it.
            ComponentName name = super.startService(intent);
            // Copies the intent, so changes the caller makes after the call do not reach the
            // posted onStartCommand.
            final Intent start = new Intent(intent);
            final Service service = service(start);
            if (service != null) {
                final int id = ++startId;
                // Posted, not called: onStartCommand runs on the main thread when the looper is
                // next idled, after startService has returned to the caller.
                new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(start, 0, id));
            }
            return name;
        }

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            Service service = service(intent);
            // A service the package manager cannot resolve, or whose class does not load, is left
            // to Robolectric's default handling.
            if (service == null) {
                return super.getServiceConnectionDataWrapper(intent);
            }
            ComponentName name = new ComponentName(service, service.getClass());
            if (!binders.containsKey(name)) {
                binders.put(name, service.onBind(intent));
            }
            return new ServiceConnectionDataWrapper(name, binders.get(name));
        }

        private Service service(Intent intent) {
            // Resolves through the package manager, so only services declared in the manifest are
            // found here.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null) {
                return null;
            }
            ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            Service service = services.get(name);
            if (service == null) {
                try {
                    // create() runs onCreate once, before the instance is stored in the map.
                    service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent)
                            .create().get();
                } catch (ClassNotFoundException e) {
                    return null;
                }
                services.put(name, service);
            }
            return service;
        }
    }
}
