/*
 * Reads an installed package's versionCode through PackageManager and keeps it as a string in
 * version. version stays unset for a null manager, and when the lookup throws the error is logged.
 */
package com.melvolix.game717090;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GSBaseApp
{
    public String version;

    //#pragma mark - Build
    public void initialWithPack(PackageManager packageManager, String packName)
    {
        if (packageManager != null)
        {
            try
            {
                // Flag 0 asks for no extra package details; an unknown package name throws and
                // lands in the catch.
                PackageInfo packageInfo = packageManager.getPackageInfo(packName, 0);
                if (packageInfo != null)
                {
                    this.version = String.valueOf(packageInfo.versionCode);
                }
            }
            catch (Exception ex)
            {
                GSBaseLog.error("获取App版本信息失败:\n" + ex.toString());
            }
        }
    }

}
