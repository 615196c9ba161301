package com.melvolix.game717090;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

// 应用入口：初始化缓存路径、设备信息、App版本，并把页面模版复制到缓存目录
public class GameLauncher extends Application {

    public static GLCache cache = new GLCache();
    public static GLDevice device = new GLDevice();
    public static GSBaseApp app = new GSBaseApp();

    @Override
    public void onCreate() {
        super.onCreate();

        //外部缓存目录，安装程序可以读取其中的APK
        GLCache.initialWithRootCacheDirectoryPath(this.getExternalCacheDir().getPath());
        // The cache root has to be set first, since the template's path constant below lies under
        // it.
        device.initialWithTelephonyManager((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
        app.initialWithPack(this.getPackageManager(), this.getPackageName());

        //复制页面模版
        try {
            // The asset path repeats the cache's folder and file names, so the template keeps the
            // same relative place in both.
            InputStream templateReadStream = this.getAssets().open(GLCache.kCacheDirectoryName_MainActivity + "/" + GLCache.kCacheFileName_MainActivityTemplate);
            File templateFile = new File(GLCache.kCacheFilePath_MainActivityTemplate);
            templateFile.getParentFile().mkdirs();
            FileOutputStream templateWriteStream = new FileOutputStream(templateFile);
            byte[] bytesBuffer = new byte[64 * 1024];
            for (int bytesCountReaded = templateReadStream.read(bytesBuffer); bytesCountReaded > 0; bytesCountReaded = templateReadStream.read(bytesBuffer)) {
                templateWriteStream.write(bytesBuffer, 0, bytesCountReaded);
            }
            templateWriteStream.close();
            templateReadStream.close();
        }
        catch (Exception e) {
            // Any read or write error is only logged, and the app starts with the template missing
            // or partly written.
            GSBaseLog.error("复制模版文件出错:\n" + e.toString());
        }
    }
}
