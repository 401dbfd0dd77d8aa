/*
 * Runs one looper thread that owns the EGL display, context and window surface, and turns intents
 * sent from the main thread into a desired state: owner, surface, generation, size and whether
 * rendering is enabled. Each handled message updates that state and calls reconcile, which
 * releases a stale window, brings up display, context and window as needed, reshapes the viewport
 * and schedules or cancels a Choreographer frame. Surface generations come from a global counter,
 * and a monotonic revocation mark lets the main thread invalidate a generation at once; the swap
 * checks that mark before and after taking a reservation. Intents sent before the handler is
 * published are queued and drained in order, and payloads the queue will not process have their
 * latch, callback or task discharged. Before the engine boots, an exhausted bind budget or a fatal
 * EGL error retires the thread to the stock path; after boot, failures retry with backoff and in
 * the end throw.
 */
package com.garsanex.android.xgen;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Единственный поток рендеринга XGen: владеет EGL-дисплеем, контекстом и окном,
 * рисует кадры по сигналу {@link Choreographer} и до старта движка при фатальной
 * ошибке EGL уходит на стоковый путь рендеринга.
 */
public final class XGenRenderThread extends HandlerThread implements Handler.Callback {

    /**
     * Message codes that handleMessage dispatches on. MSG_RECONCILE is also the code that
     * scheduleReconcileRetry removes and re-posts, so at most one delayed retry is pending at a
     * time.
     */
    private static final int MSG_REGISTER_OWNER = 1;
    private static final int MSG_SET_SURFACE = 2;
    private static final int MSG_SURFACE_GONE = 3;
    private static final int MSG_SET_RENDER_ENABLED = 4;
    private static final int MSG_REQUEST_REDRAW = 5;
    private static final int MSG_SET_FRAME_INTERVAL = 6;
    private static final int MSG_RECONCILE = 7;
    private static final int MSG_DEBUG_FORCE_BOOT = 8;
    /** Задача жизненного цикла, выполняемая в потоке рендеринга. */
    private static final int MSG_LIFECYCLE = 9;

    /** Тэг системных логов для XGen */
    private static final String TAG = "XGEN";

    /** Бюджет попыток привязать окно рендеринга внутри ОДНОГО поколения. */
    private static final int MAX_BIND_ATTEMPTS_PER_GENERATION = 5;
    /** Сквозной бюджет попыток привязки окна ДО старта движка, переживающий смену поколений. */
    private static final int MAX_PREBOOT_BIND_ATTEMPTS_TOTAL = 15;
    /** Бюджет фатальных ошибок bring-up после старта движка. */
    private static final int MAX_CORE_ATTEMPTS = 5;
    /** Бюджет подряд неудачных {@code eglSwapBuffers}. */
    private static final int MAX_CONSECUTIVE_SWAP_FAILURES = 10;

    /** Задержки повторного {@code reconcile} по номеру попытки (последняя — потолок). */
    private static final int[] RETRY_BACKOFF_MS = {16, 32, 64, 128, 256};

    /** Сколько шагов отпускания окна выполняется за одну попытку. */
    private static final int RELEASE_STEPS_PER_ATTEMPT = 4;

    /**
     * Порог слоу-фрейма.
     */
    private static final long SLOW_FRAME_WARN_MS = 32;

    /** Число попыток подтверждённого отпускания окна при ретайре. */
    private static final int RETIREMENT_RELEASE_ROUNDS = 3;

    /** Значение {@link #mSwapReservation}, когда свап не выполняется. */
    private static final long RESERVATION_IDLE = 0L;

    private static final AtomicReferenceArray<CountDownLatch> sBarrierHold =
        new AtomicReferenceArray<>(5);

    private static final AtomicReferenceArray<CountDownLatch> sBarrierReached =
        new AtomicReferenceArray<>(5);

    static final boolean DEBUG_ORDERING_BARRIERS = false;

    private static final long BARRIER_MAX_WAIT_MS = 10_000;

    /** Счётчик поколений. */
    private static final AtomicLong sGenerationSequencer = new AtomicLong(0);

    /**
     * Prefix put in front of this class's log messages.
     */
    private static final String P = "XGenRT-> ";

    static final boolean DEBUG_BOOT_GUARD_HOOK = false;

    /**
     * Passed once, at engine boot, to setContentScaleFactor together with the bound window size.
     */
    private final float mContentScale;
    /**
     * Handed to initGLXGenMain the one time the engine boots.
     */
    private final String[] mBootArgs;

    /**
     * Incremented by onWindowBindFailure. It is reset by a new generation in handleSetSurface, by
     * owner registration and by a successful bind. At MAX_BIND_ATTEMPTS_PER_GENERATION no further
     * retry is scheduled.
     */
    private int mBindAttemptsForGeneration;
    /**
     * Counts fatal display or context failures since the last successful bind. After boot,
     * reaching MAX_CORE_ATTEMPTS throws.
     */
    private int mCoreAttempts;
    /**
     * Grows only while the engine is not booted and is not reset anywhere in this class, so it
     * spans generations and owners.
     */
    private int mPreBootBindAttemptsTotal;

    /** Регистрация хозяина, передаваемая сообщением {@link #MSG_REGISTER_OWNER}. */
    public static final class OwnerRegistration {
        public final Object owner;
        public final boolean renderEnabled;

        public OwnerRegistration(Object owner, boolean renderEnabled) {
            this.owner = owner;
            this.renderEnabled = renderEnabled;
        }
    }

    /**
     * Indices passed to debugBarrier at the ordering points of the swap, boot and retirement
     * paths.
     */
    static final int BARRIER_PRE_CAS = 0;

    static final int BARRIER_CAS_GAP = 1;

    static final int BARRIER_POST_VALIDATION = 2;

    static final int BARRIER_BOOT = 3;

    static final int BARRIER_RETIREMENT = 4;

    private static final int BARRIER_COUNT = 5;

    /** Свап отменён до {@code eglSwapBuffers}. */
    private static final int SWAP_ABORTED = -1;

    /**
     * Единственный экземпляр (см. {@link #obtain}).
     */
    private static XGenRenderThread sInstance;

    /** Движок уже запущен в этом процессе ({@link #bootEngine}). */
    private static boolean sEngineBooted = false;

    /**
     * Created in onLooperPrepared, so it exists only once the looper is prepared. Every EGL call
     * in this class goes through it on the render thread.
     */
    private XGenEglCore mEgl;

    /**
     * Compared by identity with each request's owner; requests carrying any other object are
     * ignored or completed at once.
     */
    private Object mOwner;
    private boolean mRenderEnabled;
    /**
     * The desired window, written by the surface handlers and read by reconcile. A generation of
     * -1 means no window, and isRevoked treats any negative generation as revoked.
     */
    private Surface mDesiredSurface;
    private long mDesiredGeneration = -1L;
    private int mDesiredWidth;
    private int mDesiredHeight;

    /** Поколение окна, привязанного сейчас, или -1. */
    private long mBoundGeneration = -1L;

    /** Размер, под который сконфигурирован действующий GL-вьюпорт. */
    private int mBoundWidth;
    private int mBoundHeight;

    /** После потери контекста при запущенном движке нужен {@code initGL}. */
    private boolean mNeedsInitGL;

    /**
     * Once set, handleMessage discharges every payload and reconcile returns at once. Nothing in
     * this class clears it.
     */
    private boolean mRetiring;
    /**
     * Read by onLooperExited to choose between posting the stock-path switch and throwing.
     */
    private boolean mRetirementReleaseConfirmed;

    /** Наибольшее отозванное поколение. */
    private final AtomicLong mRevokedGeneration = new AtomicLong(0L);

    /** Поколение, для которого сейчас выполняется свап. */
    private final AtomicLong mSwapReservation = new AtomicLong(RESERVATION_IDLE);

    /** Старт текущей блокирующей операции и её вид для {@link #describeFenceTimeout}. */
    private volatile long mBlockingOpStartUptimeMs = 0L;
    /**
     * Written before the start time in beginBlockingOp, so a reader that sees a new start also
     * sees its kind.
     */
    private volatile int mBlockingOpKind = KIND_NONE;

    /**
     * Operation kinds recorded for describeFenceTimeout and printed through kindName.
     */
    private static final int KIND_NONE = 0;
    private static final int KIND_BOOT = 1;
    private static final int KIND_FRAME = 2;
    private static final int KIND_RELEASE = 3;
    private static final int KIND_LIFECYCLE = 4;

    /**
     * Longest frame so far, covering draw plus swap. It is volatile because getMaxFrameMs and
     * describeFenceTimeout read it from other threads, and it is never lowered.
     */
    private volatile long mMaxFrameMs = 0L;

    /** Сообщения, накопленные до публикации {@link #mHandler}. */
    private final ArrayList<QueuedIntent> mPendingIntents = new ArrayList<>();

    /**
     * Set in publishHandlerOnUiThread on the main thread. The main-thread entry points test it to
     * choose between queueing an intent and sending it.
     */
    private boolean mHandlerReady = false;

    /**
     * Used to post publication and the stock-path switch to the main looper.
     */
    private final Handler mMainHandler;

    /**
     * Null until onLooperPrepared runs on the render thread. Volatile because other threads read
     * it.
     */
    private volatile Handler mHandler;
    private Choreographer mChoreographer;

    /**
     * Highest generation whose setSurface message was actually enqueued. submitSurfaceGone
     * compares against it to learn whether the render thread could ever have received that window.
     */
    private long mHandedOverGeneration = -1L;

    /**
     * Guards against posting the frame callback twice. onVsync clears it first so the frame can be
     * reposted.
     */
    private boolean mFrameScheduled;

    /**
     * Vsync time of the last rendered frame, used by the frame-interval throttle in onVsync.
     */
    private long mLastFrameNanos;
    /** Минимальный интервал между кадрами, {@code 0} — каждый vsync. */
    private long mFrameIntervalNanos;

    /**
     * Cleared only by a successful swap. It drives both the backoff and the throw in
     * afterSwapFailure.
     */
    private int mConsecutiveSwapFailures;
    /**
     * Counts failed release attempts since the last confirmed release, and is used as the backoff
     * index for release retries.
     */
    private int mReleaseRetryAttempts;

    /**
     * Each entry carries the generation and size bound when it was requested. It completes after a
     * swap that matches both, or is discharged.
     */
    private final ArrayList<PendingRedraw> mPendingRedraws = new ArrayList<>();
    /**
     * surfaceGone latches whose window release failed. They are counted down once reconcile finds
     * no window surface, or when retirement confirms the release.
     */
    private final ArrayList<CountDownLatch> mUnconfirmedReleaseLatches = new ArrayList<>();

    /**
     * Under the class lock, the first call creates and starts the thread; later calls return the
     * same instance and ignore their arguments.
     */
    public static XGenRenderThread obtain(String[] bootArgs, float contentScale) {
        synchronized (XGenRenderThread.class) {
            if (sInstance == null) {
                sInstance = new XGenRenderThread(bootArgs, contentScale);
                sInstance.start();
                Log.d(TAG, P + "render thread started");
            }
            return sInstance;
        }
    }

    /**
     * Returns null until obtain has run.
     */
    public static XGenRenderThread peek() {
        synchronized (XGenRenderThread.class) {
            return sInstance;
        }
    }

    /**
     * The counter starts at 0, so the first generation is 1. With the revocation mark also
     * starting at 0, generation 1 begins unrevoked.
     */
    public static long nextGeneration() {
        return sGenerationSequencer.incrementAndGet();
    }

    /**
     * The main-looper handler is created here so that render-thread code can post back to the main
     * thread.
     */
    private XGenRenderThread(String[] bootArgs, float contentScale) {
        super("XGenRender", Process.THREAD_PRIORITY_DEFAULT);
        mBootArgs = bootArgs;
        mContentScale = contentScale;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs on the render thread before it loops. Choreographer.getInstance binds to the calling
     * thread's looper, so vsync callbacks arrive here. Publication is posted to the main thread,
     * which keeps mHandlerReady and mPendingIntents on that thread.
     */
    @Override
    public void onLooperPrepared() {
        mHandler = new Handler(Looper.myLooper(), this);
        mChoreographer = Choreographer.getInstance();
        mEgl = new EglCoreImpl();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                publishHandlerOnUiThread();
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // After retirement, no message is handled. Its latch, redraw callback or lifecycle task is
        // still completed through dischargePayload, so waiters on the main thread are released.
        if (mRetiring) {
            dischargePayload(msg.obj, "render path retired");
            return true;
        }
        switch (msg.what) {
            case MSG_REGISTER_OWNER:
                handleRegisterOwner((OwnerRegistration) msg.obj);
                return true;
            case MSG_SET_SURFACE:
                handleSetSurface((SurfaceRequest) msg.obj);
                return true;
            case MSG_SURFACE_GONE:
                handleSurfaceGone((SurfaceGoneRequest) msg.obj);
                return true;
            case MSG_SET_RENDER_ENABLED:
                handleSetRenderEnabled(msg.obj, msg.arg1 != 0);
                return true;
            case MSG_REQUEST_REDRAW:
                handleRequestRedraw((RedrawRequest) msg.obj);
                return true;
            case MSG_RECONCILE:
                reconcile();
                return true;
            case MSG_LIFECYCLE:
                // Brackets the task so that a fence timeout during it reports kind "lifecycle"
                // with its running time.
                beginBlockingOp(KIND_LIFECYCLE);
                try {
                    ((LifecycleTask) msg.obj).task.run();
                } finally {
                    endBlockingOp(true);
                }
                return true;
            case MSG_SET_FRAME_INTERVAL:
                // The payload is the Long boxed by setFrameInterval. It takes effect at the next
                // vsync in onVsync.
                mFrameIntervalNanos = (Long) msg.obj;
                Log.d(TAG, P + "frame interval set to " + mFrameIntervalNanos + "ns");
                return true;
            case MSG_DEBUG_FORCE_BOOT:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void run() {
        // Returns only after the looper quits. onLooperExited then runs on this same thread.
        super.run();
        onLooperExited();
    }

    private void onLooperExited() {
        // Only a quit caused by enterRetirement goes on to the stock path.
        if (!mRetiring) {
            Log.w(TAG, P + "render looper exited without retirement");
            return;
        }
        debugBarrier(BARRIER_RETIREMENT);
        // Throws instead of switching when retirement could not confirm that the EGL window was
        // released.
        if (!mRetirementReleaseConfirmed) {
            IllegalStateException error = new IllegalStateException(
                "XGen: EGL release could not be confirmed during retirement");
            Log.e(TAG, P + "NOT switching to the stock path", error);
            throw error;
        }
        // The switch itself happens on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                XGenEngineStarter.onRenderThreadRetiredToStock();
            }
        });
    }

    /** Публикует обработчик и отправляет накопленные до этого сообщения. */
    private void publishHandlerOnUiThread() {
        mHandlerReady = true;
        Log.d(TAG, P + "handler published, draining " + mPendingIntents.size() + " intent(s)");
        // Drains a copy in insertion order. The flag is already set, so later submits go straight
        // to the handler.
        ArrayList<QueuedIntent> pending = new ArrayList<>(mPendingIntents);
        mPendingIntents.clear();
        for (int i = 0; i < pending.size(); i++) {
            QueuedIntent queued = pending.get(i);
            // A rejected send still completes the payload's obligation, so no latch or redraw
            // callback is left waiting.
            if (!sendIntent(queued.what, queued.arg1, queued.payload, queued.generation)) {
                dischargePayload(queued.payload, "intent rejected during drain");
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Адресаты событий жизненного цикла — с главного потока.
    // -------------------------------------------------------------------------

    public void registerOwner(Object owner, boolean renderEnabled) {
        // Not a surface intent, hence generation -1. The handler reads renderEnabled from the
        // payload rather than from arg1.
        submit(MSG_REGISTER_OWNER, renderEnabled ? 1 : 0,
            new OwnerRegistration(owner, renderEnabled), -1L);
    }

    public void setRenderEnabled(Object owner, boolean renderEnabled) {
        // The owner object itself is the payload and is compared by identity on the render thread.
        submit(MSG_SET_RENDER_ENABLED, renderEnabled ? 1 : 0, owner, -1L);
    }

    public void setSurface(Object owner, long generation, Surface surface, int width, int height) {
        // The generation doubles as the confirmed generation, so a successful send raises
        // mHandedOverGeneration.
        submit(MSG_SET_SURFACE, 0,
            new SurfaceRequest(owner, generation, surface, width, height), generation);
    }

    /**
     * Отзывает поколение и ставит в очередь отпускание его окна. Защёлка
     * отпускается сразу, если окно этого поколения потоку ещё не передавалось.
     */
    public boolean submitSurfaceGone(Object owner, long generation, CountDownLatch latch) {
        // Raised on the caller's thread first, so an in-flight swap of this generation gives up at
        // its next isRevoked read, before the message is even handled.
        raiseRevocation(generation);
        // A setSurface for this generation still waiting in the pre-publication queue is removed,
        // so it is never handed over.
        dropPendingSurfaceIntents(generation);
        // Example: handed-over generation 3, gone generation 4. The render thread never received
        // generation 4's window, so there is nothing to release and the latch is counted down
        // here.
        if (generation > mHandedOverGeneration) {
            latch.countDown();
            return false;
        }
        // Before publication nothing has been sent, so no window of this generation can be bound.
        if (!mHandlerReady) {
            latch.countDown();
            return false;
        }
        SurfaceGoneRequest request = new SurfaceGoneRequest(owner, generation, latch);
        if (!mHandler.sendMessage(Message.obtain(mHandler, MSG_SURFACE_GONE, request))) {
            Log.w(TAG, P + "surfaceGone not enqueued, discharging inline");
            latch.countDown();
            return false;
        }
        // True means the render thread now owns the latch: it counts it down after the release,
        // keeps it until a later confirmed release, or discharges it.
        return true;
    }

    public boolean postLifecycleTask(Runnable task) {
        // Returns false without running the task when the handler is not published. Once enqueued,
        // the task runs even after retirement, through dischargePayload.
        if (!mHandlerReady) return false;
        Handler handler = mHandler;
        if (handler == null) return false;
        return handler.sendMessage(
            Message.obtain(handler, MSG_LIFECYCLE, new LifecycleTask(task)));
    }

    /** Поднимает отметку отозванного поколения, никогда не опуская её. */
    public void raiseRevocation(long generation) {
        // Negative values mean "no generation" and never move the mark.
        if (generation < 0) return;
        long current;
        // CAS loop: it retries if another thread changed the mark between read and set. Example:
        // with a mark of 5, raise(3) returns unchanged and raise(7) leaves 7.
        do {
            current = mRevokedGeneration.get();
            if (current >= generation) return;
        } while (!mRevokedGeneration.compareAndSet(current, generation));
    }

    public boolean submitRequestRedraw(Object owner, long generation, Runnable callback) {
        // The callback runs inline whenever the request cannot be enqueued; otherwise it runs on
        // the render thread.
        if (!mHandlerReady) {
            Log.w(TAG, P + "requestRedraw before handler publication, discharging inline");
            callback.run();
            return false;
        }
        RedrawRequest request = new RedrawRequest(owner, generation, callback);
        if (!mHandler.sendMessage(Message.obtain(mHandler, MSG_REQUEST_REDRAW, request))) {
            Log.w(TAG, P + "requestRedraw not enqueued, discharging inline");
            callback.run();
            return false;
        }
        return true;
    }

    private void dropPendingSurfaceIntents(long goneGeneration) {
        // Walks backwards so that removing by index does not skip the next entry.
        for (int i = mPendingIntents.size() - 1; i >= 0; i--) {
            QueuedIntent queued = mPendingIntents.get(i);
            if (queued.what == MSG_SET_SURFACE && queued.generation == goneGeneration) {
                Log.d(TAG, P + "dropping pending setSurface, gen=" + queued.generation);
                mPendingIntents.remove(i);
            }
        }
    }

    private void submit(int what, int arg1, Object payload, long confirmedGeneration) {
        // Before publication the intent is queued with its generation and sent later by
        // publishHandlerOnUiThread.
        if (!mHandlerReady) {
            mPendingIntents.add(new QueuedIntent(what, arg1, payload, confirmedGeneration));
            return;
        }
        if (!sendIntent(what, arg1, payload, confirmedGeneration)) {
            dischargePayload(payload, "intent not enqueued");
        }
    }

    /**
     * Returns false when there is no handler or the enqueue fails. The caller then discharges the
     * payload.
     */
    private boolean sendIntent(int what, int arg1, Object payload, long confirmedGeneration) {
        Handler handler = mHandler;
        if (handler == null) return false;
        if (!handler.sendMessage(Message.obtain(handler, what, arg1, 0, payload))) return false;
        // Raised only after a setSurface was really enqueued, and only upward. Example: with
        // handed-over generation 5, sending generation 4 leaves 5.
        if (what == MSG_SET_SURFACE
            && confirmedGeneration > mHandedOverGeneration) {
            mHandedOverGeneration = confirmedGeneration;
        }
        return true;
    }

    // -------------------------------------------------------------------------
    //  Обработчики событий жизненного цикла — ТОЛЬКО в потоке рендеринга.
    // -------------------------------------------------------------------------

    private void handleSetRenderEnabled(Object owner, boolean enabled) {
        // A stale owner's toggle is dropped; it carries no callback that needs completing.
        if (owner != mOwner) {
            Log.d(TAG, P + "setRenderEnabled from a stale owner, ignored");
            return;
        }
        // An unchanged value skips the reconcile.
        if (mRenderEnabled == enabled) return;
        mRenderEnabled = enabled;
        Log.d(TAG, P + "renderEnabled=" + enabled
            + ", maxFrameMs=" + mMaxFrameMs);
        // With rendering off nothing will swap, so all pending redraws complete now.
        if (!enabled) {
            dischargeRedrawsTerminal("rendering disabled");
        }
        reconcile();
    }

    private void handleRegisterOwner(OwnerRegistration registration) {
        Log.d(TAG, P + "registerOwner, renderEnabled=" + registration.renderEnabled);
        // Clearing the desired surface makes reconcile release any window bound for the previous
        // owner. The pre-boot total budget is deliberately not reset here.
        mOwner = registration.owner;
        mRenderEnabled = registration.renderEnabled;
        mDesiredSurface = null;
        mDesiredGeneration = -1L;
        mDesiredWidth = 0;
        mDesiredHeight = 0;
        mBindAttemptsForGeneration = 0;
        dischargeRedrawsTerminal("owner changed");
        reconcile();
    }

    /**
     * Two gates. First the request is checked against the desired state, then the bound window
     * must be ready and of the same generation. Failing either runs the callback at once, since no
     * frame will satisfy it.
     */
    private void handleRequestRedraw(RedrawRequest request) {
        String terminalReason = redrawTerminalReason(request);
        if (terminalReason != null) {
            Log.d(TAG, P + "drawingFinished discharged immediately: " + terminalReason);
            request.callback.run();
            return;
        }
        if (!isReadyToRender() || mBoundGeneration != request.generation) {
            Log.d(TAG, P + "drawingFinished discharged immediately: "
                + "nothing will be drawn");
            request.callback.run();
            return;
        }
        // Captures the bound size too, so only a swap at that exact size completes the redraw.
        mPendingRedraws.add(new PendingRedraw(mBoundGeneration, mBoundWidth, mBoundHeight, request.callback));
        scheduleFrame();
    }

    /** Причина, по которой запрос перерисовки не будет выполнен, или {@code null}. */
    private String redrawTerminalReason(RedrawRequest request) {
        // Example: desired generation 4 and a request for 3 gives "stale generation"; so does any
        // negative generation.
        if (request.owner != mOwner) {
            return "stale owner";
        }
        long generation = request.generation;
        if (generation >= 0 && generation == mDesiredGeneration) {
            if (isRevoked(generation)) {
                return "generation revoked";
            }
            if (mDesiredSurface == null) {
                return "no surface";
            }
            if (!mRenderEnabled) {
                return "rendering disabled";
            }
            return null;
        }
        return "stale generation";
    }

    private void handleSetSurface(SurfaceRequest request) {
        if (request.owner != mOwner) {
            Log.d(TAG, P + "setSurface from a stale owner, ignored, gen=" + request.generation);
            return;
        }
        // Example: with the mark at 6, a late setSurface for generation 5 is ignored.
        if (isRevoked(request.generation)) {
            Log.d(TAG, P + "setSurface for an already revoked gen=" + request.generation);
            return;
        }
        // Новое поколение получает свежий бюджет попыток привязки.
        if (request.generation != mDesiredGeneration) {
            mBindAttemptsForGeneration = 0;
        }
        mDesiredSurface = request.surface;
        mDesiredGeneration = request.generation;
        mDesiredWidth = request.width;
        mDesiredHeight = request.height;
        // Redraws captured for an older generation or size can never match a swap now, so they
        // complete immediately.
        dischargeRedrawsUnsatisfiable();
        reconcile();
    }

    private void handleSurfaceGone(SurfaceGoneRequest request) {
        // Repeats the raise done by submitSurfaceGone; raising the same value again changes
        // nothing.
        raiseRevocation(request.generation);

        Log.d(TAG, P + "surfaceGone gen=" + request.generation
            + (request.owner == mOwner ? "" : " (stale owner)"));

        // Uses <= so that gone for generation 5 also clears a desired generation 3, while a
        // desired generation 6 stays.
        if (mDesiredGeneration >= 0 && mDesiredGeneration <= request.generation) {
            mDesiredSurface = null;
            mDesiredGeneration = -1L;
            dischargeRedrawsTerminal("surface gone");
        }

        // Releases only a bound window of this generation or an older one. Example: bound 7 and
        // gone 6 skips the release and counts the latch down below.
        if (mEgl.hasWindowSurface() && mBoundGeneration >= 0 && mBoundGeneration <= request.generation) {
            // The frame is cancelled before the release; reconcile reschedules it if a window is
            // bound again.
            cancelFrame();
            if (releaseWindowSurfaceConfirmed()) {
                request.latch.countDown();
            } else {
                Log.e(TAG, P + "window release not confirmed, fence will time out");
                // Защёлка отпустится, когда окно всё-таки будет отпущено.
                mUnconfirmedReleaseLatches.add(request.latch);
                // Retries use the release-attempt count as the backoff index.
                scheduleReconcileRetry(mReleaseRetryAttempts);
            }
            reconcile();
            return;
        }

        request.latch.countDown();
        reconcile();
    }

    /** Приводит состояние EGL-окна к желаемому и планирует или отменяет кадр. */
    private void reconcile() {
        if (mRetiring) return;
        // Rendering is wanted only for a valid, unrevoked surface of the current owner with
        // rendering enabled.
        boolean wantSurface = mDesiredSurface != null
            && mDesiredSurface.isValid()
            && !isRevoked(mDesiredGeneration)
            && mRenderEnabled;

        // A bound window is released when none is wanted or when it belongs to a different
        // generation than the desired one. A failed release returns early, keeps the old window
        // and retries with backoff.
        if (mEgl.hasWindowSurface()
            && (!wantSurface || mBoundGeneration != mDesiredGeneration)) {
            cancelFrame();
            if (!releaseWindowSurfaceConfirmed()) {
                scheduleReconcileRetry(mReleaseRetryAttempts);
                return;
            }
        }

        // Latches from earlier unconfirmed releases are counted down as soon as no window remains.
        if (!mUnconfirmedReleaseLatches.isEmpty() && !mEgl.hasWindowSurface()) {
            dischargeUnconfirmedReleaseLatches();
        }

        if (wantSurface && !mEgl.hasWindowSurface()) {
            // bringUp returns false after it has scheduled a retry, retired, or given up for this
            // generation.
            if (!bringUp()) {
                return;
            }
        }

        // A resize within the same generation only reshapes the viewport; no rebind is needed.
        if (wantSurface && mEgl.hasWindowSurface()
            && (mBoundWidth != mDesiredWidth || mBoundHeight != mDesiredHeight)) {
            mBoundWidth = mDesiredWidth;
            mBoundHeight = mDesiredHeight;
            Log.d(TAG, P + "reshapeGL " + mBoundWidth + "x" + mBoundHeight);
            XGenGLRenderer.reshapeGL(mBoundWidth, mBoundHeight);
        }

        // Keeps the frame callback in step with the readiness computed after all the steps above.
        if (isReadyToRender()) {
            scheduleFrame();
        } else {
            cancelFrame();
        }
    }

    /**
     * Поднимает дисплей и контекст при необходимости, затем привязывает окно
     * желаемого поколения. При первой привязке запускает движок.
     */
    private boolean bringUp() {
        if (!mEgl.hasDisplay()) {
            int result = mEgl.initDisplay();
            // Result 4 throws instead of retiring. Every other non-zero result is treated as a
            // core failure.
            if (result == 4) {
                throw new IllegalStateException("XGen: no EGL config matches the required spec");
            }
            if (result != 0) {
                onCoreBringUpFailure("eglInitialize");
                return false;
            }
        }

        if (!mEgl.hasContext()) {
            int result = mEgl.createContext();
            if (result != 0) {
                onCoreBringUpFailure("eglCreateContext");
                return false;
            }
            // Новый контекст: если движок уже запущен, GL-ресурсы нужно пересоздать.
            mNeedsInitGL = sEngineBooted;
        }

        // Window failures use the per-generation and pre-boot bind budgets, separate from the core
        // budget.
        int result = mEgl.createWindowSurface(mDesiredSurface);
        if (result != 0) {
            onWindowBindFailure(result, "eglCreateWindowSurface");
            return false;
        }

        result = mEgl.makeCurrent();
        if (result != 0) {
            onWindowBindFailure(result, "eglMakeCurrent");
            return false;
        }

        // Records what is bound and clears both failure counters, because the whole chain
        // succeeded.
        mBoundGeneration = mDesiredGeneration;
        mBoundWidth = mDesiredWidth;
        mBoundHeight = mDesiredHeight;
        mBindAttemptsForGeneration = 0;
        mCoreAttempts = 0;
        Log.d(TAG, P + "window surface bound, gen=" + mBoundGeneration
            + ", " + mBoundWidth + "x" + mBoundHeight);

        // The first successful bind in the process boots the engine. A later bind on a recreated
        // context runs initGL instead.
        if (!sEngineBooted) {
            bootEngine();
        } else if (mNeedsInitGL) {
            Log.d(TAG, P + "initGL after context loss");
            XGenGLRenderer.initGL();
            mNeedsInitGL = false;
        }

        Log.d(TAG, P + "reshapeGL " + mBoundWidth + "x" + mBoundHeight);
        // Runs after every successful bind, including right after boot.
        XGenGLRenderer.reshapeGL(mBoundWidth, mBoundHeight);
        return true;
    }

    /** Однократный запуск движка в процессе. */
    private void bootEngine() {
        // A second boot is refused and only logged.
        if (sEngineBooted) {
            Log.e(TAG, P + "REFUSED a second initGLXGenMain \u2014 \u0434\u0432\u0438\u0436\u043e\u043a \u0443\u0436\u0435 \u0441\u0442\u0430\u0440\u0442\u043e\u0432\u0430\u043b \u0432 \u044d\u0442\u043e\u043c \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u0435, \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u044b\u0439 \u0441\u0442\u0430\u0440\u0442 \u0441\u043b\u043e\u043c\u0430\u043b \u0431\u044b \u0437\u0430\u0449\u0451\u043b\u043a\u043d\u0443\u0442\u0443\u044e \u0438\u0434\u0435\u043d\u0442\u0438\u0447\u043d\u043e\u0441\u0442\u044c \u043f\u043e\u0442\u043e\u043a\u0430");
            return;
        }
        // Set before the boot call, so even a boot that throws is never repeated, and
        // enterRetirement refuses from then on.
        sEngineBooted = true;
        // A fence timeout during boot reports kind "boot" with its duration.
        beginBlockingOp(KIND_BOOT);
        try {
            debugBarrier(BARRIER_BOOT);
            traceBegin("XGen.initGLXGenMain");
            XGenGLRenderer.initGLXGenMain(mBootArgs);
            traceEnd();
            Log.d(TAG, P + "contentScaleFactor=" + mContentScale
                + ", " + mBoundWidth + "x" + mBoundHeight);
            XGenEngineStarter.setContentScaleFactor(mContentScale, mBoundWidth, mBoundHeight);
        } finally {
            endBlockingOp(true);
        }
        // The next bring-up on this same context does not call initGL.
        mNeedsInitGL = false;
    }

    /**
     * Неудача привязки окна. До старта движка исчерпание сквозного бюджета уводит
     * на стоковый путь; внутри поколения исчерпание бюджета ждёт нового окна.
     */
    private void onWindowBindFailure(int result, String operation) {
        mBindAttemptsForGeneration++;
        if (!sEngineBooted) {
            mPreBootBindAttemptsTotal++;
            // Example: if 14 earlier failures happened across generations, the 15th retires the
            // thread even when this generation has failed only twice.
            if (mPreBootBindAttemptsTotal >= MAX_PREBOOT_BIND_ATTEMPTS_TOTAL) {
                Log.e(TAG, P + operation + " exhausted the cross-generation budget"
                    + " before boot");
                enterRetirement(operation + " exhausted the pre-boot budget");
                return;
            }
        }
        // Clears any partial window. Result 2 also drops the context and result 3 the display too,
        // so the next bringUp recreates them.
        dropWindowSurfaceAfterError();
        if (result == 2) {
            dropContext();
        } else if (result == 3) {
            dropContext();
            mEgl.releaseDisplay();
        }
        // No retry is scheduled here. The counter is reset only by a new generation, owner
        // registration or a successful bind.
        if (mBindAttemptsForGeneration >= MAX_BIND_ATTEMPTS_PER_GENERATION) {
            Log.e(TAG, P + operation + " failed " + mBindAttemptsForGeneration
                + " times for gen=" + mDesiredGeneration + ", waiting for a new window");
            return;
        }
        // Example: the first failure gives index 1, so 32 ms; the second gives 64 ms. The 16 ms
        // entry is not reached from this path.
        scheduleReconcileRetry(mBindAttemptsForGeneration);
    }

    /**
     * Фатальная ошибка bring-up'а: до старта движка — ретайр на стоковый путь,
     * после — сброс EGL и повтор в пределах {@link #MAX_CORE_ATTEMPTS}.
     */
    private void onCoreBringUpFailure(String operation) {
        mCoreAttempts++;
        // Before boot, a single display or context failure retires the thread at once.
        if (!sEngineBooted) {
            Log.e(TAG, P + operation + " failed before boot, retiring to the stock path");
            enterRetirement(operation + " failed before engine boot");
            return;
        }
        // After boot, full EGL teardown, so the next attempt starts from initDisplay.
        dropWindowSurfaceAfterError();
        dropContext();
        mEgl.releaseDisplay();
        // Example: the fifth such failure without a successful bind in between throws.
        if (mCoreAttempts >= MAX_CORE_ATTEMPTS) {
            IllegalStateException error = new IllegalStateException(
                "XGen: " + operation + " keeps failing after engine boot");
            Log.e(TAG, P + "unrecoverable EGL failure after boot", error);
            throw error;
        }
        // Example: one failure waits 32 ms and four wait 256 ms.
        scheduleReconcileRetry(mCoreAttempts);
    }

    /** Уход на стоковый путь рендеринга; возможен только до старта движка. */
    private void enterRetirement(String reason) {
        // Idempotent; only the first call tears down.
        if (mRetiring) {
            return;
        }
        if (sEngineBooted) {
            throw new IllegalStateException("XGen: retirement is unreachable after Xgen_main has run");
        }
        mRetiring = true;
        Log.e(TAG, P + "retiring the v3 render path: " + reason);
        cancelFrame();
        Handler handler = mHandler;
        if (handler != null) {
            // Drops any delayed reconcile retry so it cannot run after teardown.
            handler.removeMessages(MSG_RECONCILE);
        }
        dischargeRedrawsTerminal("retirement");
        mDesiredSurface = null;
        mDesiredGeneration = -1L;
        boolean confirmed = releaseWindowSurfaceConfirmed();
        // At most RETIREMENT_RELEASE_ROUNDS attempts in all, counting the first one above.
        for (int round = 1; round < RETIREMENT_RELEASE_ROUNDS && !confirmed; round++) {
            confirmed = releaseWindowSurfaceConfirmed();
        }
        mRetirementReleaseConfirmed = confirmed;
        // Context and display are torn down whether or not the window release was confirmed.
        mEgl.destroyContext();
        mEgl.releaseDisplay();
        if (mRetirementReleaseConfirmed) {
            dischargeUnconfirmedReleaseLatches();
        }
        // quitSafely still delivers messages that are already due; handleMessage then discharges
        // them because mRetiring is set.
        quitSafely();
    }

    /** Отпускает окно после ошибки EGL; если отпустить не удалось — забывает его. */
    private void dropWindowSurfaceAfterError() {
        // With no window, only the bound generation is cleared.
        if (!mEgl.hasWindowSurface()) {
            mBoundGeneration = -1L;
            return;
        }
        // Up to RELEASE_STEPS_PER_ATTEMPT steps: 0 ends with the window gone, 1 continues, any
        // other value stops stepping.
        for (int i = 0; i < RELEASE_STEPS_PER_ATTEMPT; i++) {
            int result = mEgl.releaseWindowSurfaceStep();
            if (result == 0) {
                mBoundGeneration = -1L;
                return;
            }
            if (result != 1) break;
        }
        Log.w(TAG, P + "forgetting the window surface after an EGL error");
        // If stepping did not finish, the window is forgotten instead, so the next bringUp can
        // create a new one.
        mEgl.forgetWindowSurface();
        mBoundGeneration = -1L;
    }

    private void dropContext() {
        if (!mEgl.hasContext()) return;
        mEgl.destroyContext();
        // Once the engine has booted, a later context must run initGL before rendering.
        mNeedsInitGL = sEngineBooted;
    }

    private void onVsync(long frameTimeNanos) {
        // Cleared first so that scheduleFrame can post again from inside this frame.
        mFrameScheduled = false;
        if (!isReadyToRender()) return;

        // Ограничение частоты кадров не задерживает ожидающие перерисовки.
        if (mFrameIntervalNanos > 0 && mPendingRedraws.isEmpty()) {
            // Example: at 30 fps the interval is 33_333_333 ns. A vsync 16.6 ms after the last
            // frame reposts; the next one renders.
            long elapsed = frameTimeNanos - mLastFrameNanos;
            if (elapsed < mFrameIntervalNanos) {
                scheduleFrame();
                return;
            }
        }
        mLastFrameNanos = frameTimeNanos;

        // Logs and rethrows, so the failure leaves the render looper.
        try {
            renderFrame();
        } catch (RuntimeException e) {
            Log.e(TAG, P + "exception escaped the frame", e);
            throw e;
        } catch (Error e) {
            Log.e(TAG, P + "error escaped the frame", e);
            throw e;
        }
        scheduleFrame();
    }

    private void scheduleFrame() {
        // Posts at most once, and only while the thread is ready to render.
        if (mFrameScheduled || !isReadyToRender()) return;
        mChoreographer.postFrameCallback(mFrameCallback);
        mFrameScheduled = true;
    }

    private void cancelFrame() {
        if (!mFrameScheduled) return;
        // Removing a callback that is not posted would be harmless, but the flag keeps the state
        // consistent.
        mChoreographer.removeFrameCallback(mFrameCallback);
        mFrameScheduled = false;
    }

    private final Choreographer.FrameCallback mFrameCallback =
        new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                onVsync(frameTimeNanos);
            }
        };

    private boolean isReadyToRender() {
        // Ready only with an unrevoked bound generation on an existing window while not retiring
        // and enabled.
        return !mRetiring
            && mRenderEnabled
            && mEgl.hasWindowSurface()
            && mBoundGeneration >= 0
            && !isRevoked(mBoundGeneration);
    }

    private boolean isRevoked(long generation) {
        // Example: with the mark at 5, generations 5 and -1 are revoked and 6 is not. Generation 0
        // is revoked from the start.
        return generation < 0 || mRevokedGeneration.get() >= generation;
    }

    /**
     * Пошагово отпускает окно; {@code true}, если окна больше нет.
     */
    private boolean releaseWindowSurfaceConfirmed() {
        // No window counts as confirmed, and any blocking-op start left by an earlier failure is
        // cleared.
        if (!mEgl.hasWindowSurface()) {
            mBoundGeneration = -1L;
            mReleaseRetryAttempts = 0;
            endBlockingOp(true);
            return true;
        }
        beginBlockingOp(KIND_RELEASE);
        for (int i = 0; i < RELEASE_STEPS_PER_ATTEMPT; i++) {
            int result = mEgl.releaseWindowSurfaceStep();
            if (result == 0) {
                mBoundGeneration = -1L;
                mReleaseRetryAttempts = 0;
                endBlockingOp(true);
                return true;
            }
            // A failed step leaves the blocking-op start set, so describeFenceTimeout reports
            // "release-failed".
            if (result != 1) {
                mReleaseRetryAttempts++;
                Log.e(TAG, P + "release step failed, state="
                    + mEgl.getWindowSurfaceState()
                    + ", egl=" + mEgl.lastEglError()
                    + ", attempt=" + mReleaseRetryAttempts);
                endBlockingOp(false);
                return false;
            }
        }
        // Four steps that all returned 1 also count as an unconfirmed attempt.
        mReleaseRetryAttempts++;
        endBlockingOp(false);
        return false;
    }

    private void renderFrame() {
        long frameStart = SystemClock.uptimeMillis();
        beginBlockingOp(KIND_FRAME);
        int swap;
        try {
            traceBegin("XGen.displayGL");
            try {
                XGenGLRenderer.displayGL();
            } finally {
                traceEnd();
            }
            // The bound generation is at least 1 here, because isReadyToRender passed and
            // generation 0 is always revoked. That keeps it distinct from RESERVATION_IDLE.
            swap = swapWithReservation(mBoundGeneration);
        } finally {
            endBlockingOp(true);
        }
        // Measured across both draw and swap.
        long frameMs = SystemClock.uptimeMillis() - frameStart;

        if (frameMs > mMaxFrameMs) {
            mMaxFrameMs = frameMs;
        }
        if (frameMs > SLOW_FRAME_WARN_MS) {
            Log.w(TAG, P + "slow frame: " + frameMs + "ms");
        }

        // An aborted swap touches no counters, and pending redraws stay for a later frame.
        if (swap == SWAP_ABORTED) {
            return;
        }

        // Result 0 completes the matching redraws. Results 1 and 2 and any other value drop
        // progressively more EGL state before the retry.
        switch (swap) {
            case 0:
                mConsecutiveSwapFailures = 0;
                dischargeRedrawsAfterSwap();
                return;
            case 1:
                Log.w(TAG, P + "swap: surface lost");
                dropWindowSurfaceAfterError();
                break;
            case 2:
                Log.w(TAG, P + "swap: context lost");
                dropWindowSurfaceAfterError();
                dropContext();
                break;
            default:
                Log.w(TAG, P + "swap: display-level invalidation, result=" + swap);
                dropWindowSurfaceAfterError();
                dropContext();
                mEgl.releaseDisplay();
                break;
        }
        afterSwapFailure();
    }

    /**
     * Свап под резервацией поколения: отзыв поколения проверяется до и после
     * захвата резервации.
     */
    private int swapWithReservation(long generation) {
        debugBarrier(BARRIER_PRE_CAS);
        // First check. A revocation raised before this read abandons the swap without taking the
        // reservation.
        if (isRevoked(generation)) {
            Log.d(TAG, P + "swap abandoned by the PRE-CAS read, gen=" + generation);
            return SWAP_ABORTED;
        }
        debugBarrier(BARRIER_CAS_GAP);
        // Publishes the generation being swapped. A busy reservation also abandons the swap.
        if (!mSwapReservation.compareAndSet(RESERVATION_IDLE, generation)) {
            Log.e(TAG, P + "swap reservation is busy \u2014 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043f\u0440\u0438 \u043e\u0434\u043d\u043e\u043c \u043f\u043e\u0442\u043e\u043a\u0435 \u043e\u0442\u0440\u0438\u0441\u043e\u0432\u043a\u0438");
            return SWAP_ABORTED;
        }
        try {
            // The re-read after publishing catches a revocation raised between the first check and
            // the CAS. One raised after this read finds the reservation non-idle, and
            // describeFenceTimeout reports "swap-in-flight".
            if (isRevoked(generation)) {
                Log.d(TAG, P + "swap abandoned by the POST-CAS re-read, gen=" + generation);
                return SWAP_ABORTED;
            }
            debugBarrier(BARRIER_POST_VALIDATION);
            traceBegin("XGen.eglSwapBuffers");
            try {
                return mEgl.swap();
            } finally {
                traceEnd();
            }
        } finally {
            // Reset in finally, so even a throwing swap leaves the reservation idle.
            mSwapReservation.set(RESERVATION_IDLE);
        }
    }

    /**
     * Example: the first failure reconciles at once, the second waits 16 ms, the third 32 ms, and
     * the tenth throws.
     */
    private void afterSwapFailure() {
        mConsecutiveSwapFailures++;
        if (mConsecutiveSwapFailures >= MAX_CONSECUTIVE_SWAP_FAILURES) {
            IllegalStateException error = new IllegalStateException(
                "XGen: eglSwapBuffers keeps failing, " + mConsecutiveSwapFailures
                    + " times in a row");
            Log.e(TAG, P + "unrecoverable swap failure", error);
            throw error;
        }
        if (mConsecutiveSwapFailures == 1) {
            reconcile();
            return;
        }
        scheduleReconcileRetry(mConsecutiveSwapFailures - 2);
    }

    private void scheduleReconcileRetry(int failCount) {
        // Clamps into the table. Example: 7 gives index 4, so 256 ms; a negative count gives 16
        // ms.
        int index = Math.max(failCount, 0);
        if (index >= RETRY_BACKOFF_MS.length) {
            index = RETRY_BACKOFF_MS.length - 1;
        }
        Handler handler = mHandler;
        if (handler == null) return;
        // Replaces any pending retry, so only the newest delay counts.
        handler.removeMessages(MSG_RECONCILE);
        handler.sendEmptyMessageDelayed(MSG_RECONCILE, RETRY_BACKOFF_MS[index]);
    }

    // -------------------------------------------------------------------------
    //  Частота кадров
    // -------------------------------------------------------------------------

    private void setFrameInterval(long frameIntervalNanos) {
        Handler handler = mHandler;
        if (handler == null) {
            Log.w(TAG, P + "setFrameInterval before handler creation, ignored");
            return;
        }
        // The value is applied on the render thread by MSG_SET_FRAME_INTERVAL.
        handler.sendMessage(Message.obtain(
            handler, MSG_SET_FRAME_INTERVAL, frameIntervalNanos));
    }

    public static void setFrameRateStatic(int fps) {
        XGenRenderThread thread = peek();
        if (thread == null) {
            Log.w(TAG, P + "setFrameRate without a render thread, fps=" + fps);
            return;
        }
        // Zero or negative fps is rejected rather than dividing by zero.
        if (fps <= 0) {
            Log.w(TAG, P + "wrong fps value " + fps);
            return;
        }
        // Integer division. Example: 60 fps gives 16_666_666 ns.
        long nanos = 1_000_000_000 / fps;
        thread.setFrameInterval(nanos);
    }

    public static void resetFrameRateStatic() {
        XGenRenderThread thread = peek();
        if (thread == null) {
            Log.w(TAG, P + "resetFrameRate without a render thread");
            return;
        }
        // 0 turns the throttle off, so every vsync renders.
        thread.setFrameInterval(0L);
    }

    // -------------------------------------------------------------------------
    //  Вспомогательное
    // -------------------------------------------------------------------------

    /** Завершает перерисовки, выполненные свапом текущего окна и размера. */
    private void dischargeRedrawsAfterSwap() {
        // Walks backwards so removal by index is correct. Each entry is removed before its
        // callback runs.
        for (int i = mPendingRedraws.size() - 1; i >= 0; i--) {
            PendingRedraw redraw = mPendingRedraws.get(i);
            if (redraw.generation == mBoundGeneration && redraw.width == mBoundWidth
                && redraw.height == mBoundHeight) {
                mPendingRedraws.remove(i);
                redraw.callback.run();
            }
        }
    }

    private void dischargeRedrawsTerminal(String reason) {
        // Runs every callback in insertion order, then clears the list.
        if (mPendingRedraws.isEmpty()) {
            return;
        }
        Log.d(TAG, P + "drawingFinished discharged for " + mPendingRedraws.size() + " request(s): " + reason);
        for (int i = 0; i < mPendingRedraws.size(); i++) {
            mPendingRedraws.get(i).callback.run();
        }
        mPendingRedraws.clear();
    }

    /** Завершает перерисовки, не совпадающие с желаемым поколением и размером. */
    private void dischargeRedrawsUnsatisfiable() {
        // Example: desired generation 5 at 800x600 completes a redraw captured for 5 at 640x480.
        for (int i = mPendingRedraws.size() - 1; i >= 0; i--) {
            PendingRedraw redraw = mPendingRedraws.get(i);
            if (redraw.generation != mDesiredGeneration || redraw.width != mDesiredWidth
                || redraw.height != mDesiredHeight) {
                mPendingRedraws.remove(i);
                Log.d(TAG, P + "drawingFinished discharged: superseded");
                redraw.callback.run();
            }
        }
    }

    private void dischargeUnconfirmedReleaseLatches() {
        // Counts down each latch once, then empties the list so none is counted twice.
        int count = mUnconfirmedReleaseLatches.size();
        for (int i = 0; i < count; i++) {
            mUnconfirmedReleaseLatches.get(i).countDown();
        }
        mUnconfirmedReleaseLatches.clear();
    }

    /** Выполняет обязательства payload'а, который не будет обработан очередью. */
    private static void dischargePayload(Object payload, String reason) {
        // Other payloads, such as owner registrations, surface requests and plain owners, hold
        // nothing that needs completing. A lifecycle task runs on the calling thread.
        if (payload instanceof SurfaceGoneRequest) {
            Log.w(TAG, P + "discharging surfaceGone latch: " + reason);
            ((SurfaceGoneRequest) payload).latch.countDown();
        } else if (payload instanceof RedrawRequest) {
            Log.w(TAG, P + "discharging drawingFinished: " + reason);
            ((RedrawRequest) payload).callback.run();
        } else if (payload instanceof LifecycleTask) {
            Log.w(TAG, P + "running lifecycle task on discharge: " + reason);
            ((LifecycleTask) payload).task.run();
        }
    }

    public static void debugArmBarrier(int barrier) {
    }

    public static boolean debugAwaitBarrierReached(int barrier, long timeoutMs) {
        return false;
    }

    private static void debugBarrier(int barrier) {
    }

    public static void debugReleaseBarrier(int barrier) {
    }

    public static void debugRequestDuplicateBoot() {
    }

    private static void traceBegin(String name) {
    }

    private static void traceEnd() {
    }

    /**
     * Описание состояния потока на момент истечения ожидания закрытия окна.
     */
    public String describeFenceTimeout(long blockMs) {
        int opKind = KIND_NONE;
        long opstart = 0;

        // Согласованное чтение пары (старт, вид) без блокировки: не более 4 попыток.
        for (int i = 0; i < 4; i++) {
            long start = mBlockingOpStartUptimeMs;
            int kind = mBlockingOpKind;
            if (start == mBlockingOpStartUptimeMs) {
                if (start != 0) {
                    opstart = start;
                    opKind = kind;
                }
                break;
            }
        }

        long reservation = mSwapReservation.get();
        String reason;
        // Priority: a stuck release comes first, then a swap in flight, otherwise "frame-stuck".
        if (opstart != 0 && opKind == KIND_RELEASE) {
            reason = "release-failed";
        } else if (reservation != RESERVATION_IDLE) {
            reason = "swap-in-flight";
        } else {
            reason = "frame-stuck";
        }

        // -1 when no operation was running.
        long opMs = (opstart == 0) ? -1 : (SystemClock.uptimeMillis() - opstart);
        return "reason=" + reason
            + ", fenceMs=" + blockMs
            + ", op=" + kindName(opKind)
            + ", opMs=" + opMs
            + ", reservation=" + reservation
            + ", maxFrameMs=" + mMaxFrameMs;
    }

    public long getMaxFrameMs() {
        return mMaxFrameMs;
    }

    private void beginBlockingOp(int kind) {
        // Kind first, then start, matching the read order in describeFenceTimeout.
        mBlockingOpKind = kind;
        mBlockingOpStartUptimeMs = SystemClock.uptimeMillis();
    }

    /**
     * {@code false} оставляет старт операции, чтобы он был виден в
     * {@link #describeFenceTimeout}.
     */
    private void endBlockingOp(boolean captureDiagnostics) {
        // The kind is left alone; readers ignore it while the start is 0.
        if (captureDiagnostics) {
            mBlockingOpStartUptimeMs = 0;
        }
    }

    private static String kindName(int kind) {
        switch (kind) {
            case KIND_BOOT: return "boot";
            case KIND_FRAME: return "frame";
            case KIND_RELEASE: return "release";
            case KIND_LIFECYCLE: return "lifecycle";
            default: return "none";
        }
    }

    /** Сообщение, отложенное до публикации обработчика. */
    public static final class QueuedIntent {
        public final int what;
        public final int arg1;
        public final Object payload;
        public final long generation;

        public QueuedIntent(int what, int arg1, Object payload, long generation) {
            this.what = what;
            this.arg1 = arg1;
            this.payload = payload;
            this.generation = generation;
        }
    }

    /**
     * Payload of MSG_SET_SURFACE, which becomes the desired state in handleSetSurface.
     */
    public static final class SurfaceRequest {
        public final Object owner;
        public final long generation;
        public final Surface surface;
        public final int width;
        public final int height;

        public SurfaceRequest(Object owner, long generation, Surface surface, int width, int height) {
            this.owner = owner;
            this.generation = generation;
            this.surface = surface;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Payload of MSG_SURFACE_GONE. Its latch is counted down after the window is released, when
     * nothing was bound, or on discharge.
     */
    public static final class SurfaceGoneRequest {
        public final Object owner;
        public final long generation;
        public final CountDownLatch latch;

        public SurfaceGoneRequest(Object owner, long generation, CountDownLatch latch) {
            this.owner = owner;
            this.generation = generation;
            this.latch = latch;
        }
    }

    /**
     * Payload of MSG_REQUEST_REDRAW. Its callback runs when the redraw is done or will never
     * happen.
     */
    public static final class RedrawRequest {
        public final Object owner;
        public final long generation;
        public final Runnable callback;

        public RedrawRequest(Object owner, long generation, Runnable callback) {
            this.owner = owner;
            this.generation = generation;
            this.callback = callback;
        }
    }

    /**
     * The wrapper lets dischargePayload tell a lifecycle task apart from other payloads.
     */
    public static final class LifecycleTask {
        public final Runnable task;

        public LifecycleTask(Runnable task) {
            this.task = task;
        }
    }

    /** Перерисовка, ожидающая свапа окна с заданными поколением и размером. */
    public static final class PendingRedraw {
        public final long generation;
        public final int width;
        public final int height;
        public final Runnable callback;

        public PendingRedraw(long generation, int width, int height, Runnable callback) {
            this.generation = generation;
            this.width = width;
            this.height = height;
            this.callback = callback;
        }
    }
}
