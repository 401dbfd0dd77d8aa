/*
 * Reads the host app's package name, installer, version code and version name through the
 * Context's PackageManager, and also reports fixed SDK metadata. Every property is a getter, so
 * each read queries the system again and nothing is cached. Missing values and failed lookups fall
 * back to the companion defaults: an empty string, or 0 for the version code.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.content.Context
import android.os.Build
import android.content.pm.PackageManager
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints

internal class AndroidApplication(
    private val context: Context
) {

    val packageName: String
        get() = context.packageName

    val installSource: String
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 on, the installer is read from InstallSourceInfo because
                // getInstallerPackageName is deprecated there; a null installing package falls
                // back to DEFAULT_INSTALL_SOURCE.
                packageManger.getInstallSourceInfo(context.packageName).installingPackageName
                    ?: DEFAULT_INSTALL_SOURCE
            } else {
                // Below API 30 the older installer lookup is used, with the same empty-string
                // fallback.
                packageManger.getInstallerPackageName(context.packageName) ?: DEFAULT_INSTALL_SOURCE
            }
        }

    val versionCode: Long
        get() {
            return try {
                val packageInfo = packageManger.getPackageInfo(context.packageName, 0)
                // From API 28 on, longVersionCode is read; older releases only have the int
                // versionCode, which is widened to Long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // A failed package lookup gives 0 instead of throwing to the caller.
                DEFAULT_VERSION_CODE
            }
        }

    val versionName: String
        get() {
            return try {
                // A null versionName also maps to the empty default.
                packageManger.getPackageInfo(context.packageName, 0).versionName
                    ?: DEFAULT_VERSION_NAME
            } catch (e: PackageManager.NameNotFoundException) {
                DEFAULT_VERSION_NAME
            } catch (e: IllegalStateException) {
                DEFAULT_VERSION_NAME
            }
        }

    val sdkVersionCode: Long
        get() = 1L

    val sdkVersionName: String
        get() = SdkConstraints.sdkVersion

    val platformEngine: String
        get() = "Native"

    /**
     * Read from the context on each access rather than stored in a field.
     */
    private val packageManger: PackageManager
        get() = context.packageManager

    companion object {
        private const val DEFAULT_INSTALL_SOURCE = ""
        private const val DEFAULT_VERSION_NAME = ""
        private const val DEFAULT_VERSION_CODE = 0L
    }
}
