/*
 * Robolectric tests for the shared utilities. They cover the per-thread object pool and its
 * manager, and the registry behind CommonAbility. They also cover package checks against a shadow
 * PackageManager, main-process and main-thread detection, and the interface proxy that falls back
 * when its binder is unbound or dead. The last test checks that worker threads are rebuilt after
 * their looper quits. Several tests run code on a second thread and join it before asserting, so
 * the assertions see that thread's effects.
 */
package com.transsion.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.transsion.oxygenbus.OxyGenThread;
import com.transsion.oxygenbus.core.ProcessUtils;
import com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {

    /**
     * Poolable type with no state of its own: release does nothing and isRelease always reports
     * true.
     */
    public static class Pooled implements RecyclerObj {
        @Override
        public void release() {
        }

        @Override
        public boolean isRelease() {
            return true;
        }
    }

    /**
     * A class of its own, so the cross-thread release below cannot be satisfied by objects already
     * released to Pooled's pool.
     */
    public static class PooledElsewhere extends Pooled {
    }

    /**
     * Installs a package in the shadow PackageManager with the given enabled flag and one
     * signature built from the given string, so the checks below can compare signatures between
     * packages.
     */
    private static void install(String packageName, boolean enabled, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void objectPoolIsLastInFirstOutAndBounded() throws Exception {
        ObjectPool<Object> pool = new ObjectPool<>(2);
        Object first = new Object();
        Object second = new Object();
        assertNull(pool.acquire());
        assertTrue(pool.release(first));
        // The second release of the same object returns true, yet the acquires below return
        // second, then first, then null, so the pool holds it only once.
        assertTrue("a release twice is reported but kept once", pool.release(first));
        assertTrue(pool.release(second));
        // first and second fill the capacity of 2, so a third object is refused.
        assertFalse("full", pool.release(new Object()));
        // Last in, first out: second was released last, so it comes back first.
        assertSame(second, pool.acquire());
        assertSame(first, pool.acquire());
        assertNull(pool.acquire());
        assertThrows(IllegalArgumentException.class, () -> new ObjectPool<>(0));

        // A release from another thread returns false, and the acquire after the join finds this
        // thread's pool still empty.
        Thread other = new Thread(() -> assertFalse(pool.release(first)));
        other.start();
        other.join();
        assertNull(pool.acquire());
    }

    @Test
    public void objectPoolManagerReusesReleasedObjects() throws Exception {
        Pooled pooled = ObjectPoolManager.getInstance().acquire(Pooled.class);
        ObjectPoolManager.getInstance().release(pooled);
        // The object just released is handed back, and the next acquire finds the pool empty and
        // gets a new instance.
        assertSame(pooled, ObjectPoolManager.getInstance().acquire(Pooled.class));
        assertNotSame(pooled, ObjectPoolManager.getInstance().acquire(Pooled.class));
        assertNull(ObjectPoolManager.getInstance().acquire(null));

        PooledElsewhere elsewhere = new PooledElsewhere();
        Thread other = new Thread(() -> ObjectPoolManager.getInstance().release(elsewhere));
        other.start();
        other.join();
        assertNotSame("a pool made on another thread keeps nothing here", elsewhere,
                ObjectPoolManager.getInstance().acquire(PooledElsewhere.class));
    }

    @Test
    public void commonAbilityHasThePackageHelperAndNullUntilRegistered() {
        // Only the package helper exists by default. The other abilities stay null until something
        // is registered through ObjectBridge, as the security registration at the end shows.
        assertTrue(CommonAbility.getPackageHelper() instanceof PackageHelperInterfaceImpl);
        assertNull(CommonAbility.getSecurityManager());
        assertNull(CommonAbility.getAICoreStub());
        assertNull(CommonAbility.getDebugProxy());
        assertNull(CommonAbility.getStoreInterface());
        IServiceSecurity security = (callId, permission) -> true;
        ObjectBridge.register(IServiceSecurity.class, security);
        assertSame(security, CommonAbility.getSecurityManager());
    }

    @Test
    public void packageChecks() {
        Application application = RuntimeEnvironment.getApplication();
        // Signature "aa" is shared by com.example.on and "android", while systemui has "bb". With
        // these, the helper's isSystemSign accepts com.example.on and rejects systemui, while both
        // PackageHelper classes accept systemui.
        install("com.example.on", true, "aa");
        install("com.example.off", false, "aa");
        install("android", true, "aa");
        install("com.android.systemui", true, "bb");
        PackageHelperInterface helper = CommonAbility.getPackageHelper();

        assertTrue(helper.isAppExistAndEnabled(application, "com.example.on", false));
        // An installed but disabled package is reported as not usable.
        assertFalse(helper.isAppExistAndEnabled(application, "com.example.off", true));
        assertFalse(helper.isAppExistAndEnabled(application, "com.example.missing", false));
        assertFalse(helper.isAppExistAndEnabled(application, "", false));
        assertTrue(helper.isSystemSign(application, "com.example.on", false));
        assertFalse(helper.isSystemSign(application, "com.android.systemui", false));
        assertFalse(helper.isSystemSign(application, "com.example.missing", true));

        assertTrue(com.transsion.oxygenbus.PackageHelper.isSystemSign(application, "com.android.systemui"));
        assertFalse(com.transsion.oxygenbus.PackageHelper.isSystemSign(application, "com.example.on"));
        assertTrue(com.transsion.aiservice.oxygenbus.PackageHelper.isSystemSign(application, "com.android.systemui"));
        assertFalse(com.transsion.aiservice.oxygenbus.PackageHelper.isSystemSign(application, "com.example.missing"));
    }

    @Test
    public void mainProcessAndMainThread() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(ProcessUtils.isMainProcess(application));
        // A null context is still treated as the main process.
        assertTrue(ProcessUtils.isMainProcess(null));
        // The ":remote" suffix gives this process a name other than the package name, so it no
        // longer counts as the main process.
        ShadowApplication.setProcessName(application.getPackageName() + ":remote");
        assertFalse(ProcessUtils.isMainProcess(application));

        assertTrue(Utils.isMainThread());
        AtomicReference<Boolean> onOther = new AtomicReference<>();
        Thread other = new Thread(() -> onOther.set(Utils.isMainThread()));
        other.start();
        other.join();
        assertFalse(onOther.get());
    }

    @Test
    public void interfaceProxyFallsBackBeforeBindingAndAfterDeath() throws Exception {
        IInterfaceProxy<IOxyGenAidlInterface> proxy = new IInterfaceProxy<>(IOxyGenAidlInterface.class);
        assertFalse(proxy.isConnected());
        // Before any binding, getInterface returns an object rather than null, and its calls throw
        // RemoteException.
        assertThrows(RemoteException.class, () -> proxy.getInterface().getRemoteServer("m"));
        // Built without the interface class, the proxy has no fallback and getInterface gives
        // null.
        assertNull(new IInterfaceProxy<IOxyGenAidlInterface>().getInterface());

        AtomicReference<IBinder.DeathRecipient> recipient = new AtomicReference<>();
        // Dynamic IBinder whose methods all return null. linkToDeath also keeps its recipient, so
        // the test can fire binderDied by hand.
        IBinder binder = (IBinder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IBinder.class},
                (self, method, args) -> {
                    if (method.getName().equals("linkToDeath")) {
                        recipient.set((IBinder.DeathRecipient) args[0]);
                    }
                    return null;
                });
        // queryLocalInterface returns null on this binder, so asInterface wraps it in a Proxy.
        IOxyGenAidlInterface bound = IOxyGenAidlInterface.Stub.asInterface(binder);
        // Binding null straight after leaves the first interface bound, as the next two asserts
        // show.
        proxy.bindInterface(bound).bindInterface(null);
        assertTrue(proxy.isConnected());
        assertSame(bound, proxy.getInterface());

        // Firing the death recipient makes the proxy drop its binding and go back to the throwing
        // fallback.
        recipient.get().binderDied();
        assertFalse(proxy.isConnected());
        assertThrows(RemoteException.class, () -> proxy.getInterface().getPackageNameFromUid(0));
    }

    @Test
    public void workerThreadsComeBackAfterTheyDie() throws Exception {
        BlockingQueue<Thread> ran = new LinkedBlockingQueue<>();
        WorkerHandler.getInstance().post(() -> ran.add(Thread.currentThread()));
        Thread worker = ran.poll(5, TimeUnit.SECONDS);
        // Quitting the worker's looper from inside it ends that thread, so the next post must land
        // on a new thread.
        WorkerHandler.getInstance().post(() -> Looper.myLooper().quit());
        worker.join(5000);
        WorkerHandler.getInstance().post(() -> ran.add(Thread.currentThread()));
        Thread next = ran.poll(5, TimeUnit.SECONDS);
        assertNotNull(next);
        assertNotSame(worker, next);

        Handler client = OxyGenThread.getsClientHandler();
        assertSame(client, OxyGenThread.getsClientHandler());
        // After the client looper quits and its thread ends, getsClientHandler must build a new
        // handler on a live thread.
        client.getLooper().quit();
        client.getLooper().getThread().join(5000);
        Handler renewed = OxyGenThread.getsClientHandler();
        assertNotSame(client, renewed);
        assertTrue(renewed.getLooper().getThread().isAlive());
    }
}
