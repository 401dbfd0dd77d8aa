/*
 * Derives per-edge safe-area insets in pixels from a window's insets and publishes them to the
 * engine together with an orientation code. compute starts each edge at 0 and raises it to the
 * largest of three sources: the display cutout's safe insets (API 28+), its waterfall insets (API
 * 30+), and an inset derived from the rounded corner radii (API 31+). Because the sources are
 * combined by maximum, their order does not matter. dispatchWindowInsets is the entry point: it
 * reads the decor view's root insets, runs compute, maps the orientation, logs the result and
 * calls XGenEngineStarter.onWindowIntentChanged.
 */
package com.garsanex.android.xgen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Статические хелперы для расчёта "безопасной зоны" экрана (вырезы, waterfall, скруглённые углы).
 */
public final class SafeAreaUtils {
    // Уравнивать противоположные insets (выключено).
    private static final boolean SYMMETRIC_INSETS = false;

    /** Множитель для insets у скруглённых углов (1 − 1/√2). */
    private static final float CORNER_RADIUS_FACTOR = 0.29289323F;

    /** Коды ориентации, передаваемые в `XGenEngineStarter.onWindowIntentChanged(...)`. */
    private static final int ORIENTATION_LANDSCAPE_LEFT = 3;
    private static final int ORIENTATION_LANDSCAPE_RIGHT = 4;

    private SafeAreaUtils() {}

    /** Результат расчёта safe area в пикселях. */
    public static final class SafeArea {
        /**
         * All edges start at 0, so null insets, or a device below API 28, yield an all-zero area.
         */
        public int left;
        public int right;
        public int top;
        public int bottom;

        @Override
        public String toString() {
            return "left=" + left + ", right=" + right + ", top=" + top + ", bottom=" + bottom;
        }
    }

    /** Считает safe area на основе переданных insets. Берётся максимум из всех источников. */
    public static SafeArea compute(WindowInsets insets) {
        SafeArea safeArea = new SafeArea();
        if (insets == null) {
            return safeArea;
        }

        // The version checks keep calls to APIs added in P, R and S from running on older devices;
        // the R check is inside applyCutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            applyCutout(insets, safeArea);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            applyRoundedCorners(insets, safeArea);
        }

        if (SYMMETRIC_INSETS) {
            symmetrize(safeArea);
        }

        return safeArea;
    }

    /**
     * Raises each edge to at least the cutout's safe inset, then on API 30+ applies the waterfall
     * insets the same way.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static void applyCutout(WindowInsets insets, SafeArea out) {
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            out.left = Math.max(out.left, cutout.getSafeInsetLeft());
            out.right = Math.max(out.right, cutout.getSafeInsetRight());
            out.top = Math.max(out.top, cutout.getSafeInsetTop());
            out.bottom = Math.max(out.bottom, cutout.getSafeInsetBottom());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                applyWaterfall(cutout, out);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.S)
    private static void applyRoundedCorners(WindowInsets insets, SafeArea out) {
        int tl = cornerRadius(insets, RoundedCorner.POSITION_TOP_LEFT);
        int tr = cornerRadius(insets, RoundedCorner.POSITION_TOP_RIGHT);
        int bl = cornerRadius(insets, RoundedCorner.POSITION_BOTTOM_LEFT);
        int br = cornerRadius(insets, RoundedCorner.POSITION_BOTTOM_RIGHT);
        // Each edge uses the larger of its two adjacent corners: with tl=120 and bl=80, left
        // becomes cornerInset(120) = round(120 × 0.29289323) = round(35.15) = 35.
        out.left = Math.max(out.left, cornerInset(Math.max(tl, bl)));
        out.right = Math.max(out.right, cornerInset(Math.max(tr, br)));
        out.top = Math.max(out.top, cornerInset(Math.max(tl, tr)));
        out.bottom = Math.max(out.bottom, cornerInset(Math.max(bl, br)));
    }

    @TargetApi(Build.VERSION_CODES.R)
    private static void applyWaterfall(DisplayCutout cutout, SafeArea out) {
        Insets wf = cutout.getWaterfallInsets();
        out.left = Math.max(out.left, wf.left);
        out.right = Math.max(out.right, wf.right);
        out.top = Math.max(out.top, wf.top);
        out.bottom = Math.max(out.bottom, wf.bottom);
    }

    /**
     * Маппит ориентацию в коды, которые передаются в
     * `XGenEngineStarter.onWindowIntentChanged(...)`.
     */
    private static int orientationCode(Activity activity, Configuration configuration) {
        // A null configuration gives ORIENTATION_UNDEFINED (0), and portrait is returned as 1.
        // Landscape becomes 3 at rotation 90 and 4 at rotation 270; at any other rotation, or with
        // no display, it stays 2.
        int orientation = configuration != null ? configuration.orientation : Configuration.ORIENTATION_UNDEFINED;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Display display = getDisplay(activity);
            if (display != null) {
                int rotation = display.getRotation();
                if (rotation == Surface.ROTATION_90) return ORIENTATION_LANDSCAPE_LEFT;
                if (rotation == Surface.ROTATION_270) return ORIENTATION_LANDSCAPE_RIGHT;
            }
        }
        return orientation;
    }

    /**
     * Only reached when SYMMETRIC_INSETS is true: left 80, right 0, top 40, bottom 10 become 80,
     * 80, 40, 40.
     */
    private static void symmetrize(SafeArea s) {
        int lr = Math.max(s.left, s.right);
        s.left = lr;
        s.right = lr;
        int tb = Math.max(s.top, s.bottom);
        s.top = tb;
        s.bottom = tb;
    }

    private static int cornerInset(int radiusPx) {
        // A zero or negative radius gives 0; otherwise, for example, a radius of 100 gives
        // round(29.289) = 29.
        return radiusPx > 0 ? Math.round(radiusPx * CORNER_RADIUS_FACTOR) : 0;
    }

    @TargetApi(Build.VERSION_CODES.S)
    private static int cornerRadius(WindowInsets insets, int position) {
        RoundedCorner corner = insets.getRoundedCorner(position);
        // A position with no reported rounded corner counts as radius 0.
        return corner != null ? corner.getRadius() : 0;
    }

    private static Display getDisplay(Activity activity) {
        // Activity.getDisplay exists from API 30; older devices use the window manager's default
        // display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return activity.getDisplay();
        }
        //noinspection deprecation
        return activity.getWindowManager().getDefaultDisplay();
    }

    /**
     * Читает WindowInsets (Android 9+) из decor view, считает safe area и публикует её через
     * `XGenEngineStarter.onWindowIntentChanged(orientation, left, right, top, bottom)`.
     * No-op, если Android ниже 28 или layout для DisplayCutout в короткой стороне не включён.
     *
     * @param tag префикс для лог-сообщений.
     */
    @SuppressWarnings("deprecation")
    public static void dispatchWindowInsets(final Activity activity, final XGenEngineStarter engine,
            final Configuration configuration, final String tag) {
        if (activity == null || engine == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        if (activity.getWindow().getAttributes().layoutInDisplayCutoutMode
                != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            return;

        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // The root insets are null while the decor view is not attached, and then nothing is
        // published.
        if (insets == null) return;

        SafeArea safeArea = compute(insets);
        int orientationCode = orientationCode(activity, configuration);
        Log.d("XGEN", tag + "onApplyWindowInsets-> safe area: " + safeArea
                + ", orientation=" + orientationCode);

        // The arguments are passed in left, right, top, bottom order, matching the parameter order
        // of onWindowIntentChanged.
        XGenEngineStarter.onWindowIntentChanged(orientationCode,
                safeArea.left, safeArea.right, safeArea.top, safeArea.bottom);
    }
}
