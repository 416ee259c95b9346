/*
 * Stand-in for SoulPermission's Permission bean (com.qw:soulpermission, not served by the registry).
 */
package com.qw.soul.permission.bean;

import android.content.pm.PackageManager;

public class Permission {
	public final String permissionName;
	public final int grantResult;

	public Permission(String permissionName, int grantResult) {
		this.permissionName = permissionName;
		this.grantResult = grantResult;
	}

	public boolean isGranted() {
		return grantResult == PackageManager.PERMISSION_GRANTED;
	}
}
