/*
 * Stand-in for SoulPermission's listener (com.qw:soulpermission, not served by the registry).
 */
package com.qw.soul.permission.callbcak;

import com.qw.soul.permission.bean.Permission;

public interface CheckRequestPermissionListener {
	void onPermissionOk(Permission permission);

	void onPermissionDenied(Permission permission);
}
