package com.drasavik.drasavik;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.drasavik.drasavik.activities.DrasaVikActivity;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.OldDatabaseHelper;
import com.drasavik.drasavik.model.firebase.FirebaseHelper;
import com.drasavik.drasavik.services.SyncService;
import com.drasavik.drasavik.tmdb.services.SynchroService;
import com.drasavik.drasavik.tmdb.services.TmdbCallService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric, for the start and the tests alike: it starts
 * the replacement server, launches activities the way a launcher does and follows the ones the app
 * starts (pausing, stopping and destroying them as Android would), runs every service the app starts
 * (an IntentService on its own worker thread while the main looper keeps running), fires recorded
 * alarms, delivers broadcasts and keeps the main looper turning until the app is quiet.
 */
public class Host {

    private static final long QUIET_MS = 300;
    private static final long TIMEOUT_MS = 60000;

    public final Application app;
    /** Activities the host runs, the top one last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Class<?>, RunningService> services = new HashMap<>();
    /** The activities started, in order, by simple class name. */
    public final List<String> visited = new ArrayList<>();
    /** Intents the app sent outside itself (store, mail, share sheet, browser...). */
    public final List<Intent> outside = new ArrayList<>();

    private static class RunningService {
        ServiceController<? extends Service> controller;
        int lastStartId;
    }

    /** Resets what a previous run left in the process, starts the server and returns the host. */
    public static Host start() {
        resetProcess();
        try {
            ReplacementServer.start();
        } catch (java.io.IOException e) {
            throw new AssertionError("the replacement server did not start", e);
        }
        ShadowLog.clear();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaProvider());
        return new Host();
    }

    private Host() {
        app = RuntimeEnvironment.getApplication();
    }

    // ---------------------------------------------------------------------------------- activities

    /** Starts the activity the manifest names MAIN/LAUNCHER, as a launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    /** Starts an activity from outside the app (launcher, notification, widget, settings). */
    public Activity launch(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity a = top();
        if (!type.isInstance(a)) {
            throw new AssertionError("top activity is " + (a == null ? "none" : a.getClass().getSimpleName())
                    + ", not " + type.getSimpleName());
        }
        return (T) a;
    }

    /** The user presses Back. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    private boolean followActivities() {
        boolean moved = false;
        // Robolectric hands out the newest start first; they are followed in the order made.
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(0, next);
        }
        for (Intent intent : started) {
            moved = true;
            Class<? extends Activity> cls = activityClass(intent);
            if (cls == null) {
                outside.add(intent);
                continue;
            }
            ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (previous != null && previous.get().getClass() == cls && singleTop(intent)) {
                previous.newIntent(intent);
                continue;
            }
            if (previous != null && !previous.get().isFinishing()) {
                previous.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            visited.add(cls.getSimpleName());
            controller.setup();
            if (previous != null && !previous.get().isFinishing()) {
                previous.saveInstanceState(new android.os.Bundle()).stop();
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                moved = true;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) {
                    controller.pause();
                }
                controller.stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                    if (!below.get().isFinishing()) {
                        below.restart().resume().postResume();
                    }
                }
            }
        }
        return moved;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(app.getPackageManager());
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean singleTop(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            return true;
        }
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(
                    new ComponentName(app, activityClass(intent)), 0);
            return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------------------------ services

    private boolean startServices() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started = true;
            Class<? extends Service> cls = serviceClass(intent);
            if (cls == null) {
                continue;
            }
            RunningService running = services.get(cls);
            if (running == null) {
                running = new RunningService();
                running.controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, running);
            }
            running.lastStartId++;
            running.controller.withIntent(intent).startCommand(0, running.lastStartId);
        }
        return started;
    }

    /** Destroys the services that stopped themselves; true while some still work. */
    private boolean reapServices() {
        boolean working = false;
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            RunningService running = services.get(cls);
            Service service = running.controller.get();
            boolean stopped = service instanceof IntentService
                    ? shadowOf(service).getStopSelfId() == running.lastStartId
                    : shadowOf(service).isStoppedBySelf();
            if (stopped) {
                services.remove(cls);
                running.controller.destroy();
            } else if (service instanceof IntentService) {
                working = true;
            }
        }
        return working;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return null;
        }
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------- alarms, broadcasts

    /** Fires every alarm the app has set, as their time comes, and lets the app react. */
    public int fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.peekNextScheduledAlarm()) != null) {
            alarms.fireAlarm(alarm);
            fired++;
            settle();
        }
        return fired;
    }

    public List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Delivers a broadcast to the receivers the manifest and the app registered. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    // -------------------------------------------------------------------------------------- looper

    /** Turns the main looper, follows activities and runs services until the app is quiet. */
    public void settle() {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        long quietSince = System.currentTimeMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Activities first: Android shows an activity the app starts long before a service
            // started with it gets its reply from a server.
            boolean busy = followActivities();
            busy |= startServices();
            busy |= reapServices();
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            long now = System.currentTimeMillis();
            if (busy) {
                quietSince = now;
            } else if (now - quietSince >= QUIET_MS) {
                return;
            }
            if (now > deadline) {
                throw new AssertionError("the app did not settle within " + TIMEOUT_MS + " ms; still running: " + services.keySet());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // --------------------------------------------------------------------------- screens and logs

    /** Draws the top activity, and the dialog shown over it if any, into target/screens/name.png. */
    public File screenshot(String name) {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** The errors the app logged since the host started. */
    public List<String> errors() {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.ERROR) {
                errors.add(item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
            }
        }
        return errors;
    }

    /** The texts each row of the list shows, "|" after each. */
    public static List<String> rows(android.support.v7.widget.RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(shownTexts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The texts a view and its children show, "|" after each. */
    public static String shownTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(shownTexts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The value the account database holds at path, as a single read answers it. */
    public Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        settle();
        return value[0];
    }

    /** The value at path under the signed-in user's node. */
    public Object account(String path) {
        return read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + path);
    }

    /** Ends the activities and services still running, as a process death would. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            try {
                if (i == stack.size() - 1) {
                    controller.pause();
                }
                controller.stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        stack.clear();
        for (RunningService running : services.values()) {
            running.controller.destroy();
        }
        services.clear();
        resetProcess();
    }

    // ------------------------------------------------------------------------------------- process

    /**
     * A new process starts with fresh statics; the tests share one JVM, so the statics the app and
     * the stand-ins keep (singletons bound to a previous test's application) are cleared here.
     */
    private static void resetProcess() {
        FirebaseAuth.resetForTests();
        FirebaseDatabase.resetForTests();
        FirebaseAnalytics.resetForTests();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        clearStatics(DatabaseHelper.class, "helper", "config", "usageCounter");
        clearStatics(OldDatabaseHelper.class, "helper");
        clearStatics(FirebaseHelper.class, "helper", "helperCount", "listenerCount", "isSuspended");
        clearStatics(DrasaVikActivity.class, "isImageLoaderInit");
        clearStatics(SynchroService.class, "synchroRunning");
        clearStatics(TmdbCallService.class, "currentCall", "stopRunning");
        clearStatics(SyncService.class, "syncAdapter");
        clearStatics(EventBus.class, "defaultInstance");
        // ButterKnife lets one click through until the main looper runs the task that re-enables
        // clicks; a previous test may have left that task unrun.
        try {
            Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot reset ButterKnife's click debouncing", e);
        }
    }

    private static void clearStatics(Class<?> cls, String... names) {
        for (String name : names) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof AtomicInteger) {
                    ((AtomicInteger) value).set(0);
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (!field.getType().isPrimitive()) {
                    field.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("cannot reset " + cls.getSimpleName() + "." + name, e);
            }
        }
    }

    // ------------------------------------------------------------------------ sync, home widget

    /**
     * Runs a sync as Android's sync manager does: binds the service the manifest names under
     * android.content.SyncAdapter and starts the sync through the ISyncAdapter binder it returns,
     * for each account of the adapter's type the app registered a periodic sync of its authority
     * for; turns the main looper until the adapter reports it finished. Returns the results.
     */
    public List<android.content.SyncResult> sync() {
        PackageManager pm = app.getPackageManager();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        android.content.pm.ServiceInfo info = pm.resolveService(intent, PackageManager.GET_META_DATA).serviceInfo;
        Map<String, String> adapter = xmlAttributes(info.loadXmlMetaData(pm, "android.content.SyncAdapter"));
        String authority = adapter.get("contentAuthority");
        intent.setComponent(new ComponentName(info.packageName, info.name));
        List<android.content.SyncResult> results = new ArrayList<>();
        for (android.accounts.Account account : android.accounts.AccountManager.get(app).getAccountsByType(adapter.get("accountType"))) {
            if (android.content.ContentResolver.getPeriodicSyncs(account, authority).isEmpty()) {
                continue;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass(intent), intent).create();
            final android.content.SyncResult[] finished = new android.content.SyncResult[1];
            // the adapter takes sync requests from the system only, as the sync manager's are
            org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
            try {
                android.content.ISyncAdapter.Stub.asInterface(controller.get().onBind(intent)).startSync(
                        new android.content.ISyncContext.Stub() {
                            @Override
                            public void sendHeartbeat() {
                            }

                            @Override
                            public void onFinished(android.content.SyncResult result) {
                                synchronized (finished) {
                                    finished[0] = result;
                                }
                            }
                        }, authority, account, new android.os.Bundle());
            } catch (android.os.RemoteException e) {
                throw new AssertionError(e);
            } finally {
                org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
            }
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            while (true) {
                synchronized (finished) {
                    if (finished[0] != null) {
                        break;
                    }
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("the sync did not finish within " + TIMEOUT_MS + " ms");
                }
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            controller.unbind().destroy();
            results.add(finished[0]);
            settle();
        }
        return results;
    }

    /**
     * Places the widget the manifest declares on the home screen as a launcher does: binds a new
     * widget id to the provider (its info read from the provider's meta-data) and sends
     * APPWIDGET_UPDATE with the id to the provider. Returns the widget id.
     */
    public int placeWidget() {
        PackageManager pm = app.getPackageManager();
        Intent update = new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        ActivityInfo receiver = pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
        ComponentName provider = new ComponentName(receiver.packageName, receiver.name);
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = provider;
        android.content.res.XmlResourceParser xml = receiver.loadXmlMetaData(pm, android.appwidget.AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        xmlAttributes(xml);
        info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(app);
        org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(manager);
        widgets.addInstalledProvider(info);
        int id = manager.getAppWidgetIds(provider).length + 1;
        widgets.bindAppWidgetId(id, provider);
        broadcast(update.setComponent(provider).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    /**
     * The rows of the widget's list as the launcher's host shows them: binds the RemoteViewsService
     * its remote adapter names, asks the factory for the data set, the count and each row, and
     * lays the rows out in the widget's list view (which holds the click template), so a tap on a
     * row (performItemClick) or on a view of a row (performClick) sends the template PendingIntent
     * filled in with the row's fill-in intent.
     */
    public List<View> widgetRows(int widgetId, int listViewId) {
        final android.widget.AbsListView list = (android.widget.AbsListView) shadowOf(android.appwidget.AppWidgetManager.getInstance(app))
                .getViewFor(widgetId).findViewById(listViewId);
        Intent intent;
        try {
            Field remote = android.widget.AbsListView.class.getDeclaredField("mRemoteAdapter");
            remote.setAccessible(true);
            intent = ((android.widget.RemoteViewsAdapter) remote.get(list)).getRemoteViewsServiceIntent();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass(intent), intent).create();
        final List<View> rows = new ArrayList<>();
        try {
            com.android.internal.widget.IRemoteViewsFactory factory =
                    com.android.internal.widget.IRemoteViewsFactory.Stub.asInterface(controller.get().onBind(intent));
            factory.onDataSetChanged();
            int count = factory.getCount();
            for (int i = 0; i < count; i++) {
                rows.add(factory.getViewAt(i).apply(app, list));
            }
            factory.onDestroy(intent);
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
        controller.destroy();
        list.setAdapter(new android.widget.BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int position) {
                return rows.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                return rows.get(position);
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return rows;
    }

    /** Reads the attributes of the first tag of a compiled XML resource by their local name. */
    private static Map<String, String> xmlAttributes(android.content.res.XmlResourceParser xml) {
        Map<String, String> attributes = new HashMap<>();
        try {
            int type;
            while ((type = xml.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                // skip to the first tag
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < xml.getAttributeCount(); i++) {
            attributes.put(xml.getAttributeName(i), xml.getAttributeValue(i));
        }
        return attributes;
    }

    // ------------------------------------------------------ Android's parts Robolectric leaves out

    /** The searchable configuration of an activity, registered in robolectric.properties. */
    @Implements(SearchManager.class)
    public static class SearchablesShadow {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws PackageManager.NameNotFoundException {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
            XmlPullParser xml = info.loadXmlMetaData(pm, "android.app.searchable");
            return xml == null ? null : ReflectionHelpers.<SearchableInfo>callStaticMethod(SearchableInfo.class,
                    "getActivityMetaData", ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(XmlPullParser.class, xml), ClassParameter.from(ComponentName.class, component));
        }
    }

    /** The media store of a device of the app's time, which still took the file path (_data). */
    public static class LegacyMediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new MatrixCursor(projection);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }
    }
}
