/*
 * Small static helpers for unit conversion, the base-2 logarithm, process identity and package
 * lookup.
 */
package com.mobile.bizo.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.TypedValue;

import java.util.List;

public class Util {

	public static float pxFromDp(Context context, float dp) {
		// Scales by screen density, so 16 dp at density 2.0 gives 32 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static double log2(double value) {
		// Change of base: log2(8) = ln 8 / ln 2 = 3; an input of 0 gives negative infinity and a
		// negative input gives NaN.
		return Math.log(value) / Math.log(2);
	}

	/**
	 * The name of the process this code runs in, or null when it can not be found.
	 */
	public static String getProcessName(Context context) {
		// From API 28 the platform reports the name directly; older versions scan the running
		// processes for this pid.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return Application.getProcessName();
		}
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return null;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			int pid = Process.myPid();
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}

	/**
	 * The main process carries the package name. An unknown process name counts as the main process.
	 */
	public static boolean isMainProcess(Context context) {
		String processName = getProcessName(context);
		// A null name counts as the main process, so work gated on the main process still runs
		// when the name can't be found.
		return processName == null || processName.equals(context.getPackageName());
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		if (packageName == null) {
			return false;
		}
		try {
			// Flags 0 asks only for basic info; a missing package throws NameNotFoundException,
			// which is read as not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
