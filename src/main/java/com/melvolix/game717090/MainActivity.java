/*
 * Installs a game through a web page shown in a WebView: the page sends commands by navigating to
 * URLs under the app URL prefix, and the activity answers by running JavaScript functions in that
 * page. The getGameInfo command loads the game info from the assets or from a server, fetches
 * related content, then finds the APK and data-package sizes and sends the info to the page. The
 * install runs as a chain of Handler callbacks: APK copy or download, then the data package (asset
 * parts or a download), then uncompressing, then opening the system package installer, with each
 * step's completion handler calling the next method. Shared fields record the last step and
 * operation so that pause and resume commands know where to act. They also hold the progress of
 * each stage, which getCurrentTotalInstallProgress combines, and a single ongoing notification
 * that mirrors the page's install state.
 */
package com.melvolix.game717090;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;

// 游戏安装流程：获取游戏信息 -> 复制/下载游戏引导包 -> 复制/下载数据包 -> 解压数据包 -> 安装游戏引导包
public class MainActivity extends AppCompatActivity {

    /**
     * State passed to updateUIForInstallStep. processing shows progress and is dropped while
     * paused. pausing only updates the page. completed moves the display on to the next step.
     * failed shows the failure text and removes the notification.
     */
    public enum kInstallStepState {
        processing,     // 执行中
        pausing,        // 暂停中
        completed,      // 已完成
        failed          // 失败
    }

    /**
     * Kept in _lastInstallStepOperate. The resume command restarts a download step only when this
     * is downloadFile; a moveFile copy resumes just by clearing the pause flag.
     */
    public enum kInstallStepOperate {
        normal,                 // 默认值
        moveFile,               // 复制本机已有的文件
        downloadFile,           // 下载文件
        uncompress,             // 解压
        install                 // 安装
    }

    /**
     * Steps in the order they run. _lastInstallStep stays unknow until didDownloadGameAPK first
     * runs, so the resume command's default branch starts the whole chain from the beginning.
     */
    public enum kInstallStep {
        unknow,                         // 默认值
        downloading_APK,                // 下载游戏引导包
        downloading_GameData,           // 下载数据包
        uncompressing_GameData,         // 解压数据包
        installing_APK,                 // 安装游戏引导包
    }

    //URL Scheme
    public final String kAppURL_Start = "app://launcher.host.example?";
    /**
     * The app URL prefix is removed first and then each command is matched with startsWith, so any
     * text after the command name is ignored.
     */
    public final String kAppURLCommand_GetGameInfo = "getGameInfo:";                // 获取游戏基本信息，此信息将用于显示在UI上
    public final String kAppURLCommand_CheckInstallEnvironment = "checkInstallEnvironment:";     // 检查安装环境
    public final String kAppURLCommand_DownloadGameFiles = "downloadGameFiles:";					// 下载游戏和数据
    public final String kAppURLCommand_PauseInstall = "pauseInstall:";                // 暂停安装
    public final String kAppURLCommand_InstallGame = "installGame:";                  // 安装游戏
    /**
     * The share command reads _gameInfo.name and originURL directly, so the game info must already
     * be loaded when the page sends it.
     */
    public final String kAppURLCommand_Share = "share:";

    /**
     * Set by didGetGameInfo, either from the assets or from the server lookup.
     * updateUIWithGameInfo, didCheckInstallEnvironment and the notification formatting in
     * updateUIForInstallStep dereference it without a null check, so getGameInfo must succeed
     * before the page uses those commands.
     */
    protected GLGameInfo _gameInfo = null;
    /**
     * Set only after gameIcon.png has been fully copied to the cache path. It is reset to null on
     * any exception during that copy, and didRewriteGameInfo uses it as the icon URL only when
     * non-null.
     */
    protected String _gameIconRelativePath = null;
    /**
     * Read from the assets before the game info is loaded. Its gameId drives the server lookup,
     * and a non-empty gameDataPackageURL overrides the data URL in the game info.
     */
    protected GLGameConfig _gameConfig = null;
    //是否需要暂停安装
    protected boolean _needPauseInstall = false;
    //上一次执行的安装步骤及操作
    protected kInstallStep _lastInstallStep = kInstallStep.unknow;
    /**
     * Reset to normal when each step method starts, then set to moveFile, downloadFile, uncompress
     * or install, depending on how that step is carried out.
     */
    protected kInstallStepOperate _lastInstallStepOperate = kInstallStepOperate.normal;


    //游戏数据
    protected long _gameFileSize_APK = 0;
    /**
     * Destination in the application cache, chosen from the game info by didDownloadGameAPK. The
     * copy thread writes to it and didInstallAPK builds the installer Uri from it, so
     * didDownloadGameAPK must have run first.
     */
    protected String _gameFileCachePath_APK = null;
    /**
     * Non-null while a remote APK download is in progress. It is stopped and nulled on failure or
     * pause, and didDownloadGameAPK starts a new download only when it is null.
     */
    protected GSBaseHTTPDownloader _gameDownloader_APK = null;
    /**
     * Fraction from 0 to 1 taken from copy or download progress messages. The completed and failed
     * handlers force it to 1.
     */
    protected float _lastGameDownloadProgress_APK = 0.0f;

    /**
     * Either the sum of available() over the asset parts or the size the HTTP size getter reports
     * for the data URL. It stays 0 when neither source exists.
     */
    protected long _gameFileSize_Data = 0;
    protected String _gameFileCachePath_Data = null;
    /**
     * Same lifecycle as the APK downloader: set while the data package is downloading, then
     * stopped and nulled on failure or pause.
     */
    protected GSBaseHTTPDownloader _gameDownloader_Data = null;
    protected float _lastGameDownloadProgress_Data = 0.0f;
    /**
     * Created once, when uncompressing first starts. Later calls to didUncompressGameData and the
     * resume command call resumeUncompress on this same object instead of creating another.
     */
    protected GLGameDataPackage _gameData = null;
    /**
     * Fraction from 0 to 1 taken from the uncompress progress messages; it carries a 0.2 weight in
     * the total when file sizes are known.
     */
    protected float _lastGameDataUncompressProgress = 0.0f;

    /**
     * Set to 1 when the installer is opened and again when the matching package-added broadcast
     * arrives. It has weight 0 in the size-based total.
     */
    protected float _lastGameAPKInstallProgress = 0.0f;
    /**
     * Created and registered on the first call to didInstallAPK; later calls reuse it.
     */
    protected GLBroadcastListener _apkInstallEventListener = null;

    /**
     * Last total progress pushed to the page. The download handlers push a new value only when it
     * exceeds this one by more than 0.01, which limits page and notification updates to about one
     * per percent.
     */
    protected float _lastTotalInstallProgress = 0.0f;

	//数据流
    protected InputStream _gameFileReadStream_APK;
    /**
     * Open streams for the asset parts in order from part 1. When non-null and non-empty, the data
     * package comes from the assets: didDownloadGameData skips downloading, and
     * didUncompressGameData reads these streams in sequence.
     */
    protected ArrayList<InputStream> _gameFileReadStreams_Data;

    /**
     * Created once, on the UI thread in didDownloadGameAPK, and reused afterwards. The background
     * copy thread posts its progress, completion and failure messages to it, so the handling runs
     * on the UI thread.
     */
    protected Handler _gameFileDownloadHandler_APK;
    protected Handler _gameFileDownloadHandler_Data;


    //关联新闻/关联手游
    protected GLRelatedContent _relatedNews = null;
    protected GLRelatedContent _relatedGames = null;

	//主UI
    protected GSUIWebView _mainWebView = null;

	/**
	 * A fixed id, so every notify call replaces the one install notification and every cancel call
	 * removes it.
	 */
	protected int _installStateNotificationId = 1;
    /**
     * Non-null exactly while the notification has been posted and not yet cancelled. Cancelling
     * sets it to null, so later state updates leave the notification alone until it is built
     * again.
     */
    protected NotificationCompat.Builder _installStateNotificationBuilder = null;

    //获取游戏当前总安装进度结果
    public float getCurrentTotalInstallProgress()
    {
        // Sum of the two known sizes. It is 0 when neither the asset streams nor the server have
        // reported a size.
        long totalFileSize = _gameFileSize_APK + _gameFileSize_Data;

		float total_progress_value = 0.0f;

		// With no sizes known, the total is the plain average of the two download fractions, e.g.
		// APK 1.0 and data 0.5 give 0.75. Otherwise each download is weighted by its share of the
		// bytes and scaled to 0.8, and uncompressing adds 0.2. Example: APK 20 MB done (1.0) and
		// data 80 MB at 0.5 give (0.2 + 0.4) * 0.8 = 0.48 before uncompressing starts.
		if(totalFileSize <= 0)
        {
            total_progress_value = (_lastGameDownloadProgress_APK + _lastGameDownloadProgress_Data) * 1/2;
		}
        else
        {
            //通过以下方式计算出总安装进度：
            //APK下载完成百分比："APK文件大小" * "APK下载百分比" / ("APK文件大小" + "数据包文件大小")
            //数据包下载完成百分比："数据包文件大小" * "数据包下载百分比" / ("APK文件大小" + "数据包文件大小")
            //总进度 = (APK下载完成百分比 + 数据包下载完成百分比) * 0.8 + 数据包解压完成百分比 * 0.2

            total_progress_value = ((_gameFileSize_APK * _lastGameDownloadProgress_APK / totalFileSize) + (_gameFileSize_Data * _lastGameDownloadProgress_Data / totalFileSize)) * 0.8f + _lastGameDataUncompressProgress * 0.2f + _lastGameAPKInstallProgress * 0;
		}

		// The result stays within 0 to 1 as long as each stage fraction does.
		return total_progress_value;
	}

    //创建并显示安装状态通知
	public void initialInstallStateNotificationBuilder() {
        // Builds the notification at most once per show, and only after game info exists, because
        // the title and ticker need the game name.
        if (this._installStateNotificationBuilder == null && this._gameInfo != null) {
            this._installStateNotificationBuilder = new NotificationCompat.Builder(this);

            String notificationTickerFormatter = this.getString(R.string.notificationTickerFormatter_InDownloading);
            String notificationTicker = String.format(notificationTickerFormatter, this._gameInfo.name);
            this._installStateNotificationBuilder.setTicker(notificationTicker);
            String notificationTitleFormatter = this.getString(R.string.notificationTitleFormatter_InDownloading);
            String notificationTitle = String.format(notificationTitleFormatter, this._gameInfo.name);
            this._installStateNotificationBuilder.setContentTitle(notificationTitle);
            String notificationTextFormatter = this.getString(R.string.notificationTextFormatter_InDownloading);
            // The text starts at 0 percent; updateUIForInstallStep replaces it as progress
            // arrives.
            String notificationText = String.format(notificationTextFormatter, 0.0f);
            this._installStateNotificationBuilder.setContentText(notificationText);

            this._installStateNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            long notificationTime = System.currentTimeMillis();
            this._installStateNotificationBuilder.setWhen(notificationTime);

            this._installStateNotificationBuilder.setOngoing(true);     //设为true表示它为一个正在进行的通知

            // Tapping the notification opens this activity, using request code 0 and no
            // PendingIntent flags.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            this._installStateNotificationBuilder.setContentIntent(contentIntent);
 

			Notification notification = this._installStateNotificationBuilder.build();
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            // Posted under the shared id, so updateUIForInstallStep and
            // cancelInstallStateNotification act on this same notification.
            mNotificationManager.notify(this._installStateNotificationId, notification);
        }
    }
    //取消正在安装的通知
    public void cancelInstallStateNotification() {
        // Does nothing when no notification is shown. After this,
        // initialInstallStateNotificationBuilder must run again before any notification reappears.
        if (this._installStateNotificationBuilder != null) {
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(this._installStateNotificationId);
            this._installStateNotificationBuilder = null;
        }
    }
    //更新游戏文件大小信息
    public void updateGameInfoFileSize() {
        if (this._gameInfo != null) {
            // Held as a float so the unit divisions below keep fractions; the thresholds are
            // binary units.
            float gameFileTotalBytesCount = this._gameFileSize_APK + this._gameFileSize_Data;  //APK加上数据文件大小
            String gameFileSizeParam;
            // Examples: 512,000 bytes is under 1 MB and gives 500.0KB; 15,728,640 bytes gives
            // 15.0MB; anything of 1 GB or more is shown in GB.
            if (gameFileTotalBytesCount < 1048576.0f)  //1MB
                gameFileSizeParam = String.format("%.1fKB", gameFileTotalBytesCount / 1024);
            else if (gameFileTotalBytesCount < 1073741824.0f)  //1GB
                gameFileSizeParam = String.format("%.1fMB", gameFileTotalBytesCount / 1048576.0f);
            else
                gameFileSizeParam = String.format("%.1fGB", gameFileTotalBytesCount / 1073741824.0f);  //1GB

            this._gameInfo.fileSize = gameFileSizeParam;
        }
	}
    //通过JavaScript调用更新UI为游戏信息
    public void updateUIWithGameInfo() {
        // The JSON is pasted into the call as a JavaScript literal, so _gameInfo must be non-null
        // and toJSON must return a valid expression.
        String gameInfoJSON = this._gameInfo.toJSON();
		String jsToUpdateGameInfo = "glUpdateGameInfo(" + gameInfoJSON + ");";
        this._mainWebView.loadUrl("javascript:" + jsToUpdateGameInfo);
	}
    //更新UI以显示当前安装步骤和进度
    public void updateUIForInstallStep(kInstallStep installStep, kInstallStepState installStepState, float installProgress)
    {
        // Logs the value as a percentage, so 0.48 is logged as 48.0%.
        GSBaseLog.debug(String.format("安装进度: %.1f%%", installProgress * 100));

        String captionParam = null;
        String downloadProgressParam = null;

        String jsToUpdateWebView = null;
        int notificationIconId = 0;
        String notificationTitle = null;
        String notificationText = null;
        String notificationTitleFormatter = null;
        String notificationTextFormatter = null;
		switch(installStepState)
        {
            case processing:
                // While paused, processing updates return before touching the page or the
                // notification. This keeps late progress messages from the copy thread or the
                // uncompressor from replacing the paused display.
                if (!this._needPauseInstall) {
                    switch (installStep) {
                        case downloading_APK:
                        case downloading_GameData:
                            captionParam = this.getString(R.string.inDownloading);
                            downloadProgressParam = String.valueOf(installProgress);
                            // The page receives the raw 0–1 fraction, while the notification
                            // formatter receives it times 100. For example, 0.48 is passed to the
                            // formatter as 48.0.
                            jsToUpdateWebView = "glUpdateGameInstallState(\"downloading\", \"" + captionParam + "\", " + downloadProgressParam + ")";
                            notificationIconId = android.R.drawable.stat_sys_download;
                            notificationTitleFormatter = this.getString(R.string.notificationTitleFormatter_InDownloading);
                            notificationTitle = String.format(notificationTitleFormatter, this._gameInfo.name);
                            notificationTextFormatter = this.getString(R.string.notificationTextFormatter_InDownloading);
                            notificationText = String.format(notificationTextFormatter, installProgress * 100);
                            break;
                        case uncompressing_GameData:
                            captionParam = this.getString(R.string.inUncompressing);
                            downloadProgressParam = String.valueOf(installProgress);
                            jsToUpdateWebView = "glUpdateGameInstallState(\"uncompressing\", \"" + captionParam + "\", " + downloadProgressParam + ")";
                            notificationIconId = android.R.drawable.stat_sys_download;
                            notificationTitleFormatter = this.getString(R.string.notificationTitleFormatter_InUncompressing);
                            notificationTitle = String.format(notificationTitleFormatter, this._gameInfo.name);
                            notificationTextFormatter = this.getString(R.string.notificationTextFormatter_InUncompressing);
                            notificationText = String.format(notificationTextFormatter, installProgress * 100);
                            break;
                        case installing_APK:
                            captionParam = this.getString(R.string.inInstalling);
                            downloadProgressParam = String.valueOf(installProgress);
                            jsToUpdateWebView = "glUpdateGameInstallState(\"installing\", \"" + captionParam + "\", " + downloadProgressParam + ")";
                            notificationIconId = android.R.drawable.stat_sys_download;
                            notificationTitleFormatter = this.getString(R.string.notificationTitleFormatter_InInstalling);
                            notificationTitle = String.format(notificationTitleFormatter, this._gameInfo.name);
                            notificationTextFormatter = this.getString(R.string.notificationTextFormatter_InInstalling);
                            notificationText = String.format(notificationTextFormatter, installProgress * 100);
                            break;
                        default:
                            break;
                    }
                }
                else
                    return;

                break;
            case pausing:
                // Only the page changes. The notification fields stay unset, and the pause command
                // cancels the notification right after this call anyway.
                jsToUpdateWebView = "glUpdateGameInstallState(\"pausing\", \"\", 0)";
                break;
            case completed:
                // Completing an intermediate step is shown as the next step processing at the same
                // total progress, so the page switches captions at once without waiting for the
                // next step's first progress message.
                switch (installStep) {
                    case downloading_APK:
                        this.updateUIForInstallStep(kInstallStep.downloading_GameData, kInstallStepState.processing, installProgress);   //开始更新下载游戏数据的进度
                        return;
                    case downloading_GameData:
                        this.updateUIForInstallStep(kInstallStep.uncompressing_GameData, kInstallStepState.processing, installProgress); //开始更新解压缩游戏数据的进度
                        return;
                    case uncompressing_GameData:
                        // The installing state is shown first and the notification is removed
                        // afterwards. From this point the install progress appears only on the
                        // page.
                        this.updateUIForInstallStep(kInstallStep.installing_APK, kInstallStepState.processing, installProgress);     //开始更新安装游戏引导包的进度
                        this.cancelInstallStateNotification();
                        return;
                    // The final state: the page shows the completed caption, and the notification
                    // is removed here, so the block below finds no builder and posts nothing.
                    case installing_APK:
                        captionParam = this.getString(R.string.installCompleted);   //安装完成
                        downloadProgressParam = String.valueOf(installProgress);
                        jsToUpdateWebView = "glUpdateGameInstallState(\"installCompleted\", \"" + captionParam + "\", " + downloadProgressParam + ")";
                        notificationIconId = R.mipmap.ic_launcher;
                        notificationTitleFormatter = this.getString(R.string.notificationTitleFormatter_InstallCompleted);
                        notificationTitle = String.format(notificationTitleFormatter, this._gameInfo.name);
                        notificationTextFormatter = this.getString(R.string.notificationTextFormatter_InstallCompleted);
                        notificationText = String.format(notificationTextFormatter, installProgress * 100);
                        this.cancelInstallStateNotification();
                        break;
                    default:
                        break;
                }
                break;
            // Shown the same way for every step; the notification is cancelled, so only the page
            // keeps the failure text.
            case failed:
                captionParam = this.getString(R.string.installFailed);   //安装失败
                downloadProgressParam = String.valueOf(installProgress);
                jsToUpdateWebView = "glUpdateGameInstallState(\"installFailed\", \"" + captionParam + "\", " + downloadProgressParam + ")";
                notificationIconId = android.R.drawable.ic_menu_info_details;
                notificationTitleFormatter = this.getString(R.string.notificationTitleFormatter_InstallFailed);
                notificationTitle = String.format(notificationTitleFormatter, this._gameInfo.name);
                notificationTextFormatter = this.getString(R.string.notificationTextFormatter_InstallFailed);
                notificationText = String.format(notificationTextFormatter, installProgress * 100);
                this.cancelInstallStateNotification();
                break;
            default:
                break;
        }

		// pausing, completed and failed always produce a script; processing produces one only for
		// the three known steps.
		if (jsToUpdateWebView != null)
            this._mainWebView.loadUrl("javascript:" + jsToUpdateWebView);

        // Updates the existing notification in place under the same id, changing only the fields
        // the case above set.
        if (this._installStateNotificationBuilder != null) {
            if (notificationIconId != 0)
                this._installStateNotificationBuilder.setSmallIcon(notificationIconId);
            if (notificationTitle != null)
                this._installStateNotificationBuilder.setContentTitle(notificationTitle);
            if (notificationText != null)
                this._installStateNotificationBuilder.setContentText(notificationText);

            Notification notification = this._installStateNotificationBuilder.build();
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(this._installStateNotificationId, notification);
        }
	}
    //重写游戏信息
    protected GLGameInfo didRewriteGameInfo(GLGameInfo gameInfo) {
        // Changes the passed object in place and returns it. The icon is replaced only if the
        // asset icon was copied, and the data URL only if the config has a non-empty one.
        if (this._gameIconRelativePath != null)			//gameIcon.png封面
            gameInfo.iconURL = this._gameIconRelativePath;

		if (this._gameConfig != null) {
            if (this._gameConfig.gameDataPackageURL != null && this._gameConfig.gameDataPackageURL.length() > 0)
                gameInfo.dataPackageURL = this._gameConfig.gameDataPackageURL;
        }

        return gameInfo;
    }


	//获取游戏信息包括信息，封面，数据包
    protected void didGetGameInfo() {
        // Order matters here: the icon copy and the config come first, because didRewriteGameInfo
        // reads both when the game info is built.
        AssetManager assetManager = this.getAssets();
        if (assetManager != null) {
            //读取游戏图标
            try {
                // open throws when gameIcon.png is missing, which lands in the catch and leaves
                // the icon path null.
                InputStream gameIconReadStream = assetManager.open("gameIcon.png");     //封面图片
                if (gameIconReadStream != null) {
                        // Creates the parent directories when the target file does not exist yet;
                        // an existing file is overwritten by the stream below.
                        File objectGameIconFile = new File(GameLauncher.cache.kCacheFilePath_MainActivityTemplate_GameIcon);    //封面路径
                        if (objectGameIconFile == null || !objectGameIconFile.exists()) {
                            File parentDir = objectGameIconFile.getParentFile();
                            parentDir.mkdirs();
                        }
                        FileOutputStream gameIconWriteStream = new FileOutputStream(objectGameIconFile);    //outputStream输出图片
                        if (gameIconWriteStream != null) {
                            int bufferSize = 1 * 1024 * 1024;   //1MB缓冲区
                            byte[] bytesBuffer = new byte[bufferSize];
                            // Copies in 1 MB chunks until read returns 0 or -1 at the end of the
                            // asset.
                            for (long bytesCountReaded = gameIconReadStream.read(bytesBuffer); bytesCountReaded > 0; bytesCountReaded = gameIconReadStream.read(bytesBuffer)) {     //读取到的字节数大于0则继续
                                gameIconWriteStream.write(bytesBuffer, 0, (int) bytesCountReaded);  //写入输出流
                            }
                            gameIconWriteStream.close();
                        }
                    gameIconReadStream.close();
                    // Recorded only after both streams close without error.
                    this._gameIconRelativePath = "image/gameIcon.png";
                }
            }
            catch (Exception e) {
                this._gameIconRelativePath = null;
            }

			// Always read from the assets; its gameId is needed for the server lookup in the else
			// branch below.
			this._gameConfig = new GLGameConfig(assetManager);
            GLGameInfoFromAssets gameInfoFromAssets = new GLGameInfoFromAssets(assetManager);   //游戏信息
            // Info stored in the assets is used when valid; otherwise it is fetched asynchronously
            // by game id.
            if (gameInfoFromAssets != null && gameInfoFromAssets.isValid()) {
                this._gameInfo = this.didRewriteGameInfo(gameInfoFromAssets);
                this.initialInstallStateNotificationBuilder();         //下载进度通知
                this.didGetGameInfo_RelatedContent();                   //关联内容
            } else {
                //如果不存在，从服务器获取
                //创建游戏基本信息获取器对象
                this._gameInfo = new GLGameInfo(this._gameConfig.gameId);
                // The handler receives the fetch result as a state code in msg.what.
                this._gameInfo.getDataWithHandler(new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);

						GSBaseData.kOperateDataState lastGetDataState = GSBaseData.kOperateDataState.valueOf(msg.what);		//将msg.what转换为kOperateDataState枚举
                        // On success the config's data URL override is applied and the chain
                        // continues with the notification and related content. On any other state
                        // the page gets glUpdateGameInfo(null) and the chain stops.
                        if (lastGetDataState == GSBaseData.kOperateDataState.completed)
                        {
                            //如果配置数据中有数据包下载地址(gameDataPackageURL)，则使用它覆盖游戏信息
                            if (MainActivity.this._gameConfig != null && MainActivity.this._gameConfig.gameDataPackageURL != null && MainActivity.this._gameConfig.gameDataPackageURL.length() > 0)
                                MainActivity.this._gameInfo = MainActivity.this.didRewriteGameInfo(MainActivity.this._gameInfo);

                            MainActivity.this.initialInstallStateNotificationBuilder();
                            MainActivity.this.didGetGameInfo_RelatedContent();
                        } else {
                            //未获取到游戏信息，则传入null
                            String jsToUpdateGameInfo = "glUpdateGameInfo(null);";
                            MainActivity.this._mainWebView.loadUrl("javascript:" + jsToUpdateGameInfo);
                        }
                    }
                });
            }
        }
    }

    //获取游戏关联内容
    protected void didGetGameInfo_RelatedContent()
    {
        // News and related games are each fetched at most once, because a non-null field skips the
        // request. Their results go to the page whenever they arrive, independent of the size
        // lookups below.
        if (this._gameInfo != null)
        {
            if (this._relatedNews == null)
            {
                this._relatedNews = new GLRelatedContent(this._gameInfo.id, GLRelatedContent.kGLRelatedContentType.news);
                this._relatedNews.getDataWithHandler(new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);

                        GSBaseData.kOperateDataState lastGetDataState = GSBaseData.kOperateDataState.valueOf(msg.what);
                        if (lastGetDataState == GSBaseData.kOperateDataState.completed)
                        {
                            String relatedNewsJSON = MainActivity.this._relatedNews.toJSON();
                            // Empty or null JSON is not sent to the page.
                            if (relatedNewsJSON != null && relatedNewsJSON.length() > 0)
                            {
                                String jsToUpdateRelatedNews = "glUpdateRelatedNews(" + relatedNewsJSON + ")";
                                MainActivity.this._mainWebView.loadUrl("javascript:" + jsToUpdateRelatedNews);
                            }
                        }
                    }
                });
            }

            if (this._relatedGames == null)
            {
                this._relatedGames = new GLRelatedContent(this._gameInfo.id, GLRelatedContent.kGLRelatedContentType.game);
                this._relatedGames.getDataWithHandler(new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);

                        GSBaseData.kOperateDataState lastGetDataState = GSBaseData.kOperateDataState.valueOf(msg.what);
                        if (lastGetDataState == GSBaseData.kOperateDataState.completed)
                        {
                            String relatedGamesJSON = MainActivity.this._relatedGames.toJSON();
                            if (relatedGamesJSON != null && relatedGamesJSON.length() > 0)
                            {
                                String jsToUpdateRelatedGames = "glUpdateRelatedGames(" + relatedGamesJSON + ")";
                                MainActivity.this._mainWebView.loadUrl("javascript:" + jsToUpdateRelatedGames);
                            }
                        }
                    }
                });
            }
        }

        // The size lookups run even when _gameInfo is null. They then find no URLs and end by
        // calling updateUIWithGameInfo.
        this.didGetGameInfo_APKFileSize();
    }

    //获取游戏引导包的文件大小
    protected void didGetGameInfo_APKFileSize() {
        // Both sizes are reset before every lookup, so repeating getGameInfo does not add sizes
        // twice.
        this._gameFileSize_APK = 0;				//APK包初始大小为0
        this._gameFileSize_Data = 0;			//数据包初始大小为0
        this.updateGameInfoFileSize();			//更新游戏文件大小信息

        String apkFileURL = null;
		//从assets读取APK文件，如果不存在，就尝试从服务器获取文件大小
        try {
            // The asset stream is opened once and kept open, because the copy thread in
            // didDownloadGameAPK reads from it later.
            if (this._gameFileReadStream_APK == null)
                this._gameFileReadStream_APK = this.getAssets().open("game.apk");
            if (this._gameFileReadStream_APK != null) {
                // available() is taken as the file size. The return below skips the server lookup
                // whenever game.apk is in the assets.
                this._gameFileSize_APK = this._gameFileReadStream_APK.available();  //通过数据流来获取文件大小
                this.updateGameInfoFileSize();			//更新游戏文件大小信息
                this.didGetGameInfo_DataFileSize();		//获取游戏数据包的文件大小
                return;
            }
        }
        catch (Exception e) {
            // A missing game.apk makes open throw; the stream stays null and the server URL is
            // tried next.
            this._gameFileReadStream_APK = null;
        }

        if (this._gameInfo != null)
            apkFileURL = this._gameInfo.fileURL;

        if (apkFileURL != null && apkFileURL.length() >= 1)   //如果不为空,开始获取
        {
            GSBaseHTTPFileSizeGetter apkFileSizeGetter = new GSBaseHTTPFileSizeGetter();	//创建HTTP文件大小获取对象
            apkFileSizeGetter.getFileSizeFromURLWithHandler(apkFileURL, new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    // The size getter delivers the byte count in msg.what, an int. The data-size
                    // lookup then runs once the APK size is known.
                    MainActivity.this._gameFileSize_APK = msg.what;
                    MainActivity.this.updateGameInfoFileSize();
                    MainActivity.this.didGetGameInfo_DataFileSize();
                }
            });
		}
        else {
            // No URL means the APK size stays 0 and the data size lookup runs directly.
            this.didGetGameInfo_DataFileSize();
		}
	}

    //获取游戏数据包的文件大小
    protected void didGetGameInfo_DataFileSize() {
        try {
            // The assets are scanned only when no parts are held yet. When an earlier call already
            // found parts, this block is skipped and control reaches the URL lookup below.
            if (this._gameFileReadStreams_Data == null || this._gameFileReadStreams_Data.size() < 1) {
                this._gameFileReadStreams_Data = new ArrayList<InputStream>();
                this._gameFileSize_Data = 0;

                // Parts are named from 1: if parts 1 to 3 exist, opening part 4 throws and the
                // loop breaks with three streams. The index condition itself stops the loop only
                // on overflow.
                for (long filePartIndex = 0; filePartIndex >= 0; filePartIndex++) {
                    try {
                        String filePartFileName = "gameDataPackage_" + String.valueOf(1 + filePartIndex) + ".filePart";
                        InputStream gameFileReadStream_Data = this.getAssets().open(filePartFileName);
                        if (gameFileReadStream_Data != null) {
                            this._gameFileReadStreams_Data.add(gameFileReadStream_Data);
                            // The data size is the sum of available() over all parts found.
                            this._gameFileSize_Data += gameFileReadStream_Data.available();
                        } else
                            break;
                    } catch (Exception e) {
                        break;
                    }
                }

                // When parts exist, their size is used and the server is not asked.
                if (this._gameFileReadStreams_Data.size() >= 1)         //数据流判断
                {
                    this.updateGameInfoFileSize();
                    this.updateUIWithGameInfo();
                    return;
                }

                // Setting the list to null tells didDownloadGameData and didUncompressGameData
                // that the data package must come from the URL.
                this._gameFileReadStreams_Data = null;
                this._gameFileSize_Data = 0;
            }
        } catch (Exception e) {
            this._gameFileReadStreams_Data = null;
        }

        String dataFileURL = null;
        if (this._gameInfo != null)
            dataFileURL = this._gameInfo.dataPackageURL;

        if (dataFileURL != null && dataFileURL.length() >= 1)
        {
            GSBaseHTTPFileSizeGetter dataFileSizeGetter = new GSBaseHTTPFileSizeGetter();
            dataFileSizeGetter.getFileSizeFromURLWithHandler(dataFileURL, new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    // The size arrives in msg.what, as for the APK. The page is updated once it
                    // arrives.
                    MainActivity.this._gameFileSize_Data = msg.what;
                    MainActivity.this.updateGameInfoFileSize();
                    MainActivity.this.updateUIWithGameInfo();
                }
            });
        }
        else
        {
            this.updateUIWithGameInfo();
        }
    }
	
    //检查安装环境
    protected void didCheckInstallEnvironment() {
        // An empty requirement passes. A requirement that does not mention "android" (checked
        // case-insensitively) keeps this as "no".
        String isSystemVersionValid = "no";
        String systemVersionRequired = this._gameInfo.systemRequired;
        if (systemVersionRequired == null || systemVersionRequired.length() < 1) {
            isSystemVersionValid = "yes";
        } else {
            String systemNameRequired = "android";
            int systemNameBeginCharIndex = systemVersionRequired.toLowerCase().indexOf(systemNameRequired);
            if (systemNameBeginCharIndex > -1) {
                // Everything after "android" is kept and trimmed, so "Android 4.4" leaves "4.4".
                systemVersionRequired = systemVersionRequired.substring(systemNameBeginCharIndex + systemNameRequired.length()).trim();   //去掉首尾空白

                String systemVersion = GameLauncher.device.systemVersion;
                String[] systemVersionSectionsRequired = systemVersionRequired.split("\\.");
                String[] systemVersionSections = systemVersion.split("\\.");

                if (systemVersionSectionsRequired != null && systemVersionSections != null) {
                    // The comparison runs over as many sections as the longer version has; missing
                    // or empty sections count as "0".
                    int systemVersionSectionsRequired_Count = systemVersionSections.length;
                    if (systemVersionSectionsRequired.length > systemVersionSectionsRequired_Count)
                        systemVersionSectionsRequired_Count = systemVersionSectionsRequired.length;
                    isSystemVersionValid = "yes";
                    for (int systemVersionSectionIndex = 0; systemVersionSectionIndex < systemVersionSectionsRequired_Count; systemVersionSectionIndex++) {
                        // 比较当前段
                        String systemVersionSection = null;
                        if (systemVersionSectionIndex < systemVersionSections.length)
                            systemVersionSection = systemVersionSections[systemVersionSectionIndex];
                        if (systemVersionSection == null || systemVersionSection.length() < 1)
                            systemVersionSection = "0";
                        String systemVersionSectionRequired = null;
                        if (systemVersionSectionIndex < systemVersionSectionsRequired.length)
                            systemVersionSectionRequired = systemVersionSectionsRequired[systemVersionSectionIndex];
                        // Each section is cut at its first non-digit, and a "0" is added in front
                        // so an empty result parses. For example, "1b" gives 1 and "beta" gives 0.
                        if (systemVersionSectionRequired == null || systemVersionSectionRequired.length() < 1)
                            systemVersionSectionRequired = "0";

                        // 按数字比较（取段首的数字，没有则为0），第一个不同的段决定结果
                        long systemVersionSectionNumberRequired = Long.parseLong("0" + systemVersionSectionRequired.replaceAll("\\D.*", ""));
                        long systemVersionSectionNumber = Long.parseLong("0" + systemVersionSection.replaceAll("\\D.*", ""));
                        // The first section that differs decides. Required "4.4" against device
                        // "4.1.2" gives 4 = 4, then 4 > 1, so "no". Required "5.0" against "6"
                        // gives 5 < 6, so "yes" and the loop stops.
                        if (systemVersionSectionNumberRequired != systemVersionSectionNumber) {
                            if (systemVersionSectionNumberRequired > systemVersionSectionNumber)
                                isSystemVersionValid = "no";
                            break;
                        }
                    }
                }
            }
        }

        // Stays 0 when the storage state is null, in which case the stat call is skipped.
        long roomSpaceBytesCount = 0;
        String state = Environment.getExternalStorageState();
        if (state != null) {
            File root = Environment.getRootDirectory();			//目录为/system
            StatFs sf = new StatFs(root.getPath());
            if (sf != null) {
                long blockSize = 0;
                long blockCount = 0;
                long availBlocksCount = 0;
                // The long getters exist from API 18 (JELLY_BEAN_MR2). Older systems use the int
                // getters, and the products below are computed in long.
                if (GameLauncher.device.systemSDKVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    blockSize = sf.getBlockSizeLong();
                    blockCount = sf.getBlockCountLong();
                    availBlocksCount = sf.getAvailableBlocksLong();
                }
                else
                {
                    blockSize = sf.getBlockSize();
                    blockCount = sf.getBlockCount();
                    availBlocksCount = sf.getAvailableBlocks();
                }//块大小、块总数以及可用块数

                long roomTotalBytesCount = blockSize * blockCount;      //总大小
                roomSpaceBytesCount = blockSize * availBlocksCount;     //可用空间
            }
        }

        long sdCardBytesCount = 0;
        long sdCardSpaceBytesCount = 0;
        // External storage is measured only when mounted. Otherwise its size stays 0, which
        // selects the single-storage rule below.
        if (android.os.Environment.MEDIA_MOUNTED.equals(state))
        {
            File sdcardDir = Environment.getExternalStorageDirectory();     //外部存储目录
            StatFs sf = new StatFs(sdcardDir.getPath());
            if (sf != null) {
                long blockSize = 0;
                long blockCount = 0;
                long availBlocksCount = 0;
                if (GameLauncher.device.systemSDKVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    blockSize = sf.getBlockSizeLong();
                    blockCount = sf.getBlockCountLong();
                    availBlocksCount = sf.getAvailableBlocksLong();
                }
                else
                {
                    blockSize = sf.getBlockSize();
                    blockCount = sf.getBlockCount();
                    availBlocksCount = sf.getAvailableBlocks();
                }

                sdCardBytesCount = blockSize * blockCount;          //卡字节数
                sdCardSpaceBytesCount = blockSize * availBlocksCount;
            }
        }

        String isDiskSpaceEnough = "no";
        //判断本机是否有足够的磁盘空间用于存储游戏引导包（APK）和数据包 给缓存目录以100M的预留空间
        if (sdCardBytesCount == 0)
        {
            // A 100 MB reserve is kept, and the data package is counted twice, once for the
            // archive and once uncompressed. Example: 1024 MB free, APK 50 MB, data 300 MB gives
            // 924 ≥ 650, so "yes".
            if (roomSpaceBytesCount - 100 * 1024 * 1024 >= this._gameFileSize_APK + this._gameFileSize_Data * 2)
            {
                isDiskSpaceEnough = "yes";
            }
        }
        else
        {
            // With external storage, the APK must fit in the internal free space and twice the
            // data must fit on the card, each after the 100 MB reserve; the card check is strict.
            if ((roomSpaceBytesCount - 100 * 1024 * 1024) >= this._gameFileSize_APK && (sdCardSpaceBytesCount - 100 * 1024 * 1024) > this._gameFileSize_Data * 2)
            {
                isDiskSpaceEnough = "yes";
            }
        }
        isDiskSpaceEnough = "yes";              //始终视为空间足够

        // Both results are sent as the strings "yes" or "no" inside a JavaScript object literal.
        String jsToUpdateCheckInstallEnvironmentResult = "glUpdateCheckInstallEnvironmentResult({isValidSystem:\"" + isSystemVersionValid + "\",isDiskSpaceEnough:\"" + isDiskSpaceEnough + "\"});";
        this._mainWebView.loadUrl("javascript:" + jsToUpdateCheckInstallEnvironmentResult);
    }
    //下载游戏引导包
    protected void didDownloadGameAPK()
    {
        // Records the step first, so that pause and resume commands arriving during the copy or
        // download act on the APK step.
        this._lastInstallStep = kInstallStep.downloading_APK;
        this._lastInstallStepOperate = kInstallStepOperate.normal;
        // Rebuilds the notification, which the pause command may have cancelled; it is a no-op
        // when one is already shown.
        this.initialInstallStateNotificationBuilder();	//创建通知构造器

        GameLauncher application = (GameLauncher) this.getApplication();
        //获取要下载到的路径
        this._gameFileCachePath_APK = application.cache.getGameAPKCacheFilePathWithGameInfo(this._gameInfo);
        // Created on the UI thread, so both the downloader's messages and the copy thread's
        // messages are handled there.
        if (this._gameFileDownloadHandler_APK == null)
        {
            this._gameFileDownloadHandler_APK = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);

                    GSBaseHTTPConnector.kConnectionState connectionState = GSBaseHTTPConnector.kConnectionState.valueOf(msg.what);		//连接状态
                    switch (connectionState)
                    {
                        case progress:
                            if (msg.obj != null && msg.obj instanceof GSBaseHTTPResponse)
                            {
                                GSBaseHTTPResponse response = (GSBaseHTTPResponse) msg.obj;
                                // Here the progress is the APK fraction alone; the total is
                                // recomputed from all stages before anything is pushed.
                                MainActivity.this._lastGameDownloadProgress_APK = response.downloadProgress;

                                float currentTotalInstallProgress = MainActivity.this.getCurrentTotalInstallProgress();     //获取当前安装进度
                                // Example: last pushed 0.40 and new total 0.405 means the update
                                // is skipped; 0.415 is pushed.
                                if ((currentTotalInstallProgress - MainActivity.this._lastTotalInstallProgress) > 0.01)
                                {
                                    MainActivity.this._lastTotalInstallProgress = currentTotalInstallProgress;
                                    MainActivity.this.updateUIForInstallStep(kInstallStep.downloading_APK, kInstallStepState.processing, MainActivity.this._lastTotalInstallProgress);
                                }
                            }
                            break;
                        // Completion fixes the APK fraction at 1 and the data fraction at 0,
                        // reports completed (shown as data download processing), then starts the
                        // data step.
                        case completed:
                        {
                            //复制/下载游戏APK已完成，立即执行下载游戏数据包的方法
                            MainActivity.this._lastGameDownloadProgress_APK = 1.0f;
                            MainActivity.this._lastGameDownloadProgress_Data = 0.0f;
                            MainActivity.this._lastTotalInstallProgress = MainActivity.this.getCurrentTotalInstallProgress();     //获取进度
                            MainActivity.this.updateUIForInstallStep(kInstallStep.downloading_APK, kInstallStepState.completed, MainActivity.this._lastTotalInstallProgress);

                            MainActivity.this.didDownloadGameData();    //下载游戏数据包
                        }
                        break;
                        // Failure forces every stage to 1, so the total shown with the failure
                        // reads full (with sizes known, 0.8 + 0.2 = 1.0). The downloader is
                        // dropped so that the next download starts fresh.
                        case failed:
                        {
                            //显示安装失败
                            MainActivity.this._lastGameDownloadProgress_APK = 1.0f;
                            MainActivity.this._lastGameDownloadProgress_Data = 1.0f;
                            MainActivity.this._lastGameDataUncompressProgress = 1.0f;
                            MainActivity.this._lastGameAPKInstallProgress = 1.0f;
                            MainActivity.this._lastTotalInstallProgress = MainActivity.this.getCurrentTotalInstallProgress();
                            MainActivity.this.updateUIForInstallStep(kInstallStep.downloading_APK, kInstallStepState.failed, MainActivity.this._lastTotalInstallProgress);
                            if (MainActivity.this._gameDownloader_APK != null)   //停止下载，再次安装时重新下载
                            {
                                MainActivity.this._gameDownloader_APK.stopDownload();
                                MainActivity.this._gameDownloader_APK = null;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
            };
        }

		boolean isValidLocalGameAPKExisted = false;
        // An APK in the assets is copied to the cache path instead of being downloaded; the
        // operation is recorded as moveFile.
        if (this._gameFileReadStream_APK != null)
        {
            //存在游戏引导包，从本机复制游戏引导包到缓存目录
            this._lastInstallStepOperate = kInstallStepOperate.moveFile;

            isValidLocalGameAPKExisted = true;
            // The copy runs off the UI thread and reports only through the APK handler.
            Thread copyFileThread = new Thread()        //创建新线程
            {
                @Override
                public void run()
                {
                    super.run();
                    try {
                        File objectAPKFile = new File(MainActivity.this._gameFileCachePath_APK);
                        if (objectAPKFile == null || !objectAPKFile.exists()) {
                            File parentDir = objectAPKFile.getParentFile();
                            parentDir.mkdirs();
                        }
                        FileOutputStream gameAPKWriteStream = new FileOutputStream(objectAPKFile);		//通过输出流来保存文件
                        if (gameAPKWriteStream != null) {
                            // The total comes from available() before any bytes are read, and is
                            // used as the denominator for copy progress.
                            long totalBytesCount = MainActivity.this._gameFileReadStream_APK.available();
                            long bytesCountWrited = 0;
                            float copyProgress = 0.0f;

							int bufferSize = 1 * 1024 * 1024;   //1MB缓冲区
                            byte[] bytesBuffer = new byte[bufferSize];
                            for (long bytesCountReaded = MainActivity.this._gameFileReadStream_APK.read(bytesBuffer); bytesCountReaded > 0; bytesCountReaded = MainActivity.this._gameFileReadStream_APK.read(bytesBuffer)) {
                                // Pausing blocks the copy here, polling every 100 ms with the
                                // current chunk already read. The resume command only clears the
                                // flag for a moveFile step, which lets this loop continue.
                                while (MainActivity.this._needPauseInstall)
                                    Thread.sleep(100);

                                gameAPKWriteStream.write(bytesBuffer, 0, (int) bytesCountReaded);

                                bytesCountWrited += bytesCountReaded;

                                if (totalBytesCount != 0 && MainActivity.this._gameFileDownloadHandler_APK != null)
                                {
                                    float newCopyProgress = (float) bytesCountWrited / totalBytesCount;
                                    // Progress is sent only when it rises by more than 1 percent,
                                    // and always at exactly 1.0. With a 50 MB asset and full 1 MB
                                    // reads, each chunk adds 0.02, so every chunk is sent.
                                    if (newCopyProgress == 1.0 || (newCopyProgress - copyProgress) > 0.01)      //进度变化超过1%时才更新进度
                                    {
                                        copyProgress = newCopyProgress;
                                        Message msg = new Message();
                                        msg.what = GSBaseHTTPConnector.kConnectionState.progress.value();
                                        // The copy is reported with the same response type the
                                        // downloader uses, so the handler treats both paths the
                                        // same way.
                                        msg.obj = new GSBaseHTTPResponse(null, copyProgress, null);     //复制进度
                                        MainActivity.this._gameFileDownloadHandler_APK.sendMessage(msg);
                                    }
                                }
                            }

                            // Completed is sent only after the output stream closes, so the
                            // install step never sees a partly written file through this path.
                            gameAPKWriteStream.close();
                            if (MainActivity.this._gameFileDownloadHandler_APK != null) {
                                Message msg = new Message();
                                msg.what = GSBaseHTTPConnector.kConnectionState.completed.value();
                                MainActivity.this._gameFileDownloadHandler_APK.sendMessage(msg);
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any exception during the copy, including an interrupted sleep, is
                        // reported as failed.
                        if (MainActivity.this._gameFileDownloadHandler_APK != null) {
                            Message msg = new Message();
                            msg.what = GSBaseHTTPConnector.kConnectionState.failed.value();
                            MainActivity.this._gameFileDownloadHandler_APK.sendMessage(msg);
                        }
                    }
                }
            };
            copyFileThread.setPriority(Thread.MIN_PRIORITY);
            copyFileThread.start();
        }

		// A remote download starts only with no asset copy, no downloader already present, and a
		// non-empty URL.
		if (!isValidLocalGameAPKExisted && this._gameDownloader_APK == null && this._gameInfo != null && this._gameInfo.fileURL != null && this._gameInfo.fileURL.length() > 0)
        {
            //不存在游戏引导包，从服务器下载
            this._lastInstallStepOperate = kInstallStepOperate.downloadFile;

            this._gameDownloader_APK = new GSBaseHTTPDownloader();
            this._gameDownloader_APK.downloadFromURLWithHandler(this._gameInfo.fileURL, this._gameFileCachePath_APK, this._gameFileDownloadHandler_APK);
        }
        else if (!isValidLocalGameAPKExisted)
        {
            //无需下载，直接进入下一步
            this._lastGameDownloadProgress_APK = 1.0f;
            // Reached when there is no asset APK and the download branch above is not taken. The
            // APK step is marked done and the data step starts at once.
            this._lastGameDownloadProgress_Data = 0.0f;
            this._lastTotalInstallProgress = this.getCurrentTotalInstallProgress();
            this.updateUIForInstallStep(kInstallStep.downloading_APK, kInstallStepState.completed, this._lastTotalInstallProgress);

            this.didDownloadGameData();     //下载游戏数据包
        }
    }
    //下载游戏数据包
    protected void didDownloadGameData() {
        // Marks the data step before anything else, so that pause and resume commands act on the
        // data download.
        this._lastInstallStep = kInstallStep.downloading_GameData;
        this._lastInstallStepOperate = kInstallStepOperate.normal;

        GameLauncher application = (GameLauncher) this.getApplication();
        this._gameFileCachePath_Data = application.cache.getGameDataCacheFilePathWithGameInfo(this._gameInfo);       //数据包缓存路径
        // Created once on the UI thread and reused, like the APK handler.
        if (this._gameFileDownloadHandler_Data == null) {
            this._gameFileDownloadHandler_Data = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    GSBaseHTTPConnector.kConnectionState connectionState = GSBaseHTTPConnector.kConnectionState.valueOf(msg.what);
                    switch (connectionState) {
                        case progress:
                            if (msg.obj != null && msg.obj instanceof GSBaseHTTPResponse) {
                                GSBaseHTTPResponse response = (GSBaseHTTPResponse) msg.obj;
                                // The data fraction replaces the stored value, and the total is
                                // recomputed with the size weights.
                                MainActivity.this._lastGameDownloadProgress_Data = response.downloadProgress;

                                float currentTotalInstallProgress = MainActivity.this.getCurrentTotalInstallProgress();       //返回总安装进度
                                if ((currentTotalInstallProgress - MainActivity.this._lastTotalInstallProgress) > 0.01)
                                {
                                    MainActivity.this._lastTotalInstallProgress = currentTotalInstallProgress;
                                    MainActivity.this.updateUIForInstallStep(kInstallStep.downloading_GameData, kInstallStepState.processing, MainActivity.this._lastTotalInstallProgress);
                                }
                            }
                            break;
                        // Completion sets both download fractions to 1, shows uncompressing, and
                        // starts the uncompress step.
                        case completed:
                            //游戏数据下载已完成，立即执行解压数据包的方法
                            MainActivity.this._lastGameDownloadProgress_APK = 1.0f;
                            MainActivity.this._lastGameDownloadProgress_Data = 1.0f;
                            MainActivity.this._lastTotalInstallProgress = MainActivity.this.getCurrentTotalInstallProgress();       //返回总安装进度
                            MainActivity.this.updateUIForInstallStep(kInstallStep.downloading_GameData, kInstallStepState.completed, MainActivity.this._lastTotalInstallProgress);

                            MainActivity.this.didUncompressGameData();
                            break;
                        // As with the APK, every stage is forced to 1 for the failure display, and
                        // the downloader is dropped so the next attempt downloads again.
                        case failed:
                            //显示安装失败
                            MainActivity.this._lastGameDownloadProgress_APK = 1.0f;
                            MainActivity.this._lastGameDownloadProgress_Data = 1.0f;
                            MainActivity.this._lastGameDataUncompressProgress = 1.0f;
                            MainActivity.this._lastGameAPKInstallProgress = 1.0f;
                            MainActivity.this._lastTotalInstallProgress = MainActivity.this.getCurrentTotalInstallProgress();       //返回总安装进度
                            MainActivity.this.updateUIForInstallStep(kInstallStep.downloading_GameData, kInstallStepState.failed, MainActivity.this._lastTotalInstallProgress);
                            if (MainActivity.this._gameDownloader_Data != null)   //停止下载，再次安装时重新下载
                            {
                                MainActivity.this._gameDownloader_Data.stopDownload();
                                MainActivity.this._gameDownloader_Data = null;
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }

		boolean isValidLocalGameDataPackageExisted = false;
        // With asset parts there is nothing to copy; the uncompress step later reads the parts
        // directly.
        if (this._gameFileReadStreams_Data != null && this._gameFileReadStreams_Data.size() > 0)
        {
            //本机已存在数据文件，直接通知完成
            this._lastInstallStepOperate = kInstallStepOperate.moveFile;
            isValidLocalGameDataPackageExisted = true;

            // The thread only posts completed, so this path reaches didUncompressGameData
            // asynchronously through the handler, the same way a download does.
            Thread copyFileThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try
                    {
                        Message msg = new Message();
                        msg.what = GSBaseHTTPConnector.kConnectionState.completed.value();              //数据包已就绪
                        MainActivity.this._gameFileDownloadHandler_Data.sendMessage(msg);
                    }
                    catch (Exception e) {
                        if (MainActivity.this._gameFileDownloadHandler_Data != null) {
                            Message msg = new Message();
                            msg.what = GSBaseHTTPConnector.kConnectionState.failed.value();
                            MainActivity.this._gameFileDownloadHandler_Data.sendMessage(msg);         //通知操作
                        }
                    }

                }
            };
            copyFileThread.setPriority(Thread.MIN_PRIORITY);
            copyFileThread.start();
        }

		// Downloads only with no asset parts, no active downloader and a non-empty data URL.
		if (!isValidLocalGameDataPackageExisted && this._gameDownloader_Data == null && this._gameInfo != null && this._gameInfo.dataPackageURL != null && this._gameInfo.dataPackageURL.length() > 0)
        {
            //不存在数据文件，从服务器下载
            this._lastInstallStepOperate = kInstallStepOperate.downloadFile;

            this._gameDownloader_Data = new GSBaseHTTPDownloader();
            this._gameDownloader_Data.downloadFromURLWithHandler(this._gameInfo.dataPackageURL, this._gameFileCachePath_Data, this._gameFileDownloadHandler_Data);
        }
        else if (!isValidLocalGameDataPackageExisted)
        {
            //无需下载，直接安装
            this._lastGameDownloadProgress_APK = 1.0f;
            // Reached when there are no asset parts and the download branch is not taken.
            // Uncompressing is skipped and the installer opens directly.
            this._lastGameDownloadProgress_Data = 1.0f;
            this._lastTotalInstallProgress = this.getCurrentTotalInstallProgress();       //返回总安装进度
            this.updateUIForInstallStep(kInstallStep.downloading_GameData, kInstallStepState.completed, this._lastTotalInstallProgress);

            this.didInstallAPK();
        }
    }
    //解压数据包
    protected void didUncompressGameData() {
        // Marks the uncompress step, so that the pause command calls pauseUncompress and the
        // resume command calls resumeUncompress.
        this._lastInstallStep = kInstallStep.uncompressing_GameData;
        this._lastInstallStepOperate = kInstallStepOperate.uncompress;

        // Uncompressing needs a source: either the asset parts or a data downloader; without one,
        // the chain goes straight to install.
        if (this._gameFileReadStreams_Data != null || this._gameDownloader_Data != null) {
            // A package that already exists is resumed rather than restarted, unless the pause
            // flag is set.
            if (this._gameData != null)
            {
                //继续解压
                if (!this._needPauseInstall)
                    this._gameData.resumeUncompress();
            }
            else
            {
                //开始解压：本机的数据包分块，或下载的数据包
                if (this._gameFileReadStreams_Data != null)
                    this._gameData = new GLGameDataPackage(new SequenceInputStream(Collections.enumeration(this._gameFileReadStreams_Data)) {
                        //解压进度按所有分块的总大小计算
                        @Override
                        public int available() throws IOException {
                            // Reports the bytes left across all parts rather than only the current
                            // stream. Example: two 10 MB parts with 4 MB read from the first gives
                            // 16 MB.
                            int bytesCount = 0;
                            for (InputStream gameFileReadStream_Data : MainActivity.this._gameFileReadStreams_Data)
                                bytesCount += gameFileReadStream_Data.available();
                            return bytesCount;
                        }
                    });
                else
                    this._gameData = new GLGameDataPackage(this._gameFileCachePath_Data);
                this._gameData.uncompressWithContext(this, new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);

                        GLGameDataPackage.kUncompressState uncompressState = GLGameDataPackage.kUncompressState.valueOf(msg.what);     //判断状态
                        switch (uncompressState)
                        {
                            case progress:
                                if (msg.obj != null && msg.obj instanceof Number)
                                {
                                    // The progress value arrives as a Number fraction from 0 to 1.
                                    // Unlike the download handlers, each value is pushed without
                                    // the 1 percent filter.
                                    MainActivity.this._lastGameDataUncompressProgress = ((Number) msg.obj).floatValue();
                                    MainActivity.this._lastTotalInstallProgress = MainActivity.this.getCurrentTotalInstallProgress();

                                    MainActivity.this.updateUIForInstallStep(kInstallStep.uncompressing_GameData, kInstallStepState.processing, MainActivity.this._lastTotalInstallProgress);
                                }
                                break;
                            case completed:
                                //数据包解压已完成，立即执行安装游戏引导包的方法
                                MainActivity.this._lastGameDownloadProgress_APK = 1.0f;
                                MainActivity.this._lastGameDownloadProgress_Data = 1.0f;
                                MainActivity.this._lastTotalInstallProgress = MainActivity.this.getCurrentTotalInstallProgress();   //返回总安装进度
                                MainActivity.this.updateUIForInstallStep(kInstallStep.uncompressing_GameData, kInstallStepState.completed, MainActivity.this._lastTotalInstallProgress);

                                // Completion leads straight to opening the installer.
                                MainActivity.this.didInstallAPK();
                                break;
                            // Failure forces every stage to 1 and shows the failed state. The
                            // package object is kept, so resuming calls resumeUncompress on it.
                            case failed:
                                //显示安装失败
                                MainActivity.this._lastGameDownloadProgress_APK = 1.0f;
                                MainActivity.this._lastGameDownloadProgress_Data = 1.0f;
                                MainActivity.this._lastGameDataUncompressProgress = 1.0f;
                                MainActivity.this._lastGameAPKInstallProgress = 1.0f;
                                MainActivity.this._lastTotalInstallProgress = MainActivity.this.getCurrentTotalInstallProgress();       //返回总安装进度
                                MainActivity.this.updateUIForInstallStep(kInstallStep.uncompressing_GameData, kInstallStepState.failed, MainActivity.this._lastTotalInstallProgress);
                                break;
                            default:
                                break;
                        }
                    }
                });

                // When a pause arrived before uncompressing began, the new package is paused right
                // after it starts.
                if (this._needPauseInstall)
                    this._gameData.pauseUncompress();
            }
        }
        else
        {
            //无需解压，直接安装
            this._lastGameDownloadProgress_APK = 1.0f;
            // With no data source, uncompressing is marked complete and the installer opens
            // directly.
            this._lastGameDownloadProgress_Data = 1.0f;
            this._lastTotalInstallProgress = this.getCurrentTotalInstallProgress();       //返回总安装进度
            this.updateUIForInstallStep(kInstallStep.uncompressing_GameData, kInstallStepState.completed, this._lastTotalInstallProgress);

            this.didInstallAPK();
        }
    }
    //安装APK
    protected void didInstallAPK() {
        // Marks the install step; the pause command does nothing for this step.
        this._lastInstallStep = kInstallStep.installing_APK;
        this._lastInstallStepOperate = kInstallStepOperate.install;

        // The broadcast listener is registered on the first call only.
        if (this._apkInstallEventListener == null)
        {
            this._apkInstallEventListener = new GLBroadcastListener();
            this._apkInstallEventListener.registerWithContext(this, new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);

                    if (msg != null && msg.obj != null && msg.obj instanceof Intent)
                    {
                        Intent intent = (Intent) msg.obj;
                        // Both a fresh install and a replacement of an existing package count as
                        // the install finishing.
                        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
                        {
                            //完成安装
                            String intentData = intent.getDataString();
                            if (intentData != null)
                            {
                                String appPackageJustAdded = intentData;
                                // The scheme and its colon are removed from the data string, so
                                // "package:a.b" leaves "a.b".
                                String intentScheme = intent.getScheme();
                                if (intentScheme != null && intentScheme.length() > 0)
                                    appPackageJustAdded = intentData.substring(intentScheme.length() + 1);

                                // Only a broadcast for this game's bundleId, compared without
                                // case, completes the install.
                                if (appPackageJustAdded.equalsIgnoreCase(MainActivity.this._gameInfo.bundleId))
                                {
                                    MainActivity.this._lastGameAPKInstallProgress = 1.0f;
                                    // Shows the completed caption on the page; the notification
                                    // was already cancelled when uncompressing ended.
                                    MainActivity.this.updateUIForInstallStep(kInstallStep.installing_APK, kInstallStepState.completed, MainActivity.this._lastGameAPKInstallProgress);
                                }
                            }
                        }
                    }
                }
            });
        }

        //安装文件
        Intent intent = new Intent(Intent.ACTION_VIEW);     //指定动作
        // Uses the cached APK path set by didDownloadGameAPK.
        intent.setDataAndType(Uri.fromFile(new File(MainActivity.this._gameFileCachePath_APK)), "application/vnd.android.package-archive");
        startActivity(intent);

        //无法监听安装进度，开始安装后即视为进度已完成
        this._lastGameAPKInstallProgress = 1.0f;
        // The installer gives no progress, so the step is shown at 1.0 as soon as it opens.
        this.updateUIForInstallStep(kInstallStep.installing_APK, kInstallStepState.processing, this._lastGameAPKInstallProgress);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before findViewById can return the WebView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            //初始化UIWebView
            this._mainWebView = (GSUIWebView) this.findViewById(R.id.mainWebView);

            //隐藏UIWebView的滚动条
            this._mainWebView.setHorizontalScrollBarEnabled(false);
            // Scroll bars are hidden in both directions.
            this._mainWebView.setVerticalScrollBarEnabled(false);

            // Every navigation is routed through this client; that is how the page's commands
            // reach the activity.
            this._mainWebView.setWebViewClient(new GSUIWebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Returning true keeps the WebView from loading the URL itself.
                    boolean result = true;
                    if (view == MainActivity.this._mainWebView && url != null)
                    {
                        // 在外部浏览器中打开http链接
                        if (url.toLowerCase().startsWith("http://"))
                        {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(url);
                            intent.setData(content_url);
                            MainActivity.this._mainWebView.getContext().startActivity(intent);

                            return result;
                        }
                        else if (url.startsWith(MainActivity.this.kAppURL_Start))
                        {
                            // Removes the prefix so that each command can be matched at the start
                            // of what remains.
                            url = url.substring(MainActivity.this.kAppURL_Start.length());
                            if (url.startsWith(MainActivity.this.kAppURLCommand_GetGameInfo))
                                MainActivity.this.didGetGameInfo();
                            else if (url.startsWith(MainActivity.this.kAppURLCommand_CheckInstallEnvironment))
                                MainActivity.this.didCheckInstallEnvironment();
                            else if (url.startsWith(MainActivity.this.kAppURLCommand_DownloadGameFiles))
                            { // 从上一次的安装步骤继续
                                // The pause flag is cleared before dispatching. For a moveFile
                                // copy this alone restarts the paused copy loop.
                                MainActivity.this._needPauseInstall = false;
                                switch (MainActivity.this._lastInstallStep) {
                                    case downloading_APK:
                                        // A stopped download is started again; the new downloader
                                        // writes to the same cache path.
                                        if (MainActivity.this._lastInstallStepOperate == kInstallStepOperate.downloadFile)
                                            MainActivity.this.didDownloadGameAPK();
                                        break;
                                    case downloading_GameData:
                                        if (MainActivity.this._lastInstallStepOperate == kInstallStepOperate.downloadFile)
                                            MainActivity.this.didDownloadGameData();
                                        break;
                                    case uncompressing_GameData:
                                        // Uncompressing continues on the existing package object.
                                        if (MainActivity.this._gameData != null)
                                            MainActivity.this._gameData.resumeUncompress();
                                        break;
                                    case installing_APK:
                                        break;
                                    default:
                                        // Before any step has run, the resume command starts the
                                        // whole chain with the APK step.
                                        MainActivity.this.didDownloadGameAPK();
                                        break;
                                }
                            }
                            else if (url.startsWith(MainActivity.this.kAppURLCommand_PauseInstall))  //暂停
                            {
                                // Each active step sets the pause flag. Downloads are stopped and
                                // their downloaders dropped, so resuming creates new ones.
                                switch (MainActivity.this._lastInstallStep) {
                                    case downloading_APK:
                                        MainActivity.this._needPauseInstall = true;
                                        if(MainActivity.this._lastInstallStepOperate == kInstallStepOperate.downloadFile && MainActivity.this._gameDownloader_APK != null)  //停止下载
                                        {
                                            MainActivity.this._gameDownloader_APK.stopDownload();
                                            MainActivity.this._gameDownloader_APK = null;
                                        }
                                        // The progress argument is not used for the pausing state.
                                        MainActivity.this.updateUIForInstallStep(MainActivity.this._lastInstallStep, kInstallStepState.pausing, 0);
                                        break;
                                    case downloading_GameData:
                                        MainActivity.this._needPauseInstall = true;
                                        if(MainActivity.this._lastInstallStepOperate == kInstallStepOperate.downloadFile && MainActivity.this._gameDownloader_Data != null)  //停止下载
                                        {
                                            MainActivity.this._gameDownloader_Data.stopDownload();
                                            MainActivity.this._gameDownloader_Data = null;
                                        }
                                        MainActivity.this.updateUIForInstallStep(MainActivity.this._lastInstallStep, kInstallStepState.pausing, 0);
                                        break;
                                    case uncompressing_GameData:
                                        MainActivity.this._needPauseInstall = true;
                                        if(MainActivity.this._gameData != null)   //暂停解压
                                            MainActivity.this._gameData.pauseUncompress();
                                        MainActivity.this.updateUIForInstallStep(MainActivity.this._lastInstallStep, kInstallStepState.pausing, 0);
                                        break;
                                    case installing_APK:
                                        break;
                                    default:
                                        break;
                                }
                                // The notification is removed on every pause. Resuming a data
                                // download or an uncompress does not rebuild it; only
                                // didDownloadGameAPK or a new game info load does.
                                MainActivity.this.cancelInstallStateNotification();
                            }
                            else if (url.startsWith(MainActivity.this.kAppURLCommand_InstallGame))
                                MainActivity.this.didInstallAPK();
                            else if (url.startsWith(MainActivity.this.kAppURLCommand_PauseInstall))
                            {
                                switch (MainActivity.this._lastInstallStep)
                                {
                                    case downloading_APK:
                                        MainActivity.this._needPauseInstall = true;
                                        if(MainActivity.this._lastInstallStepOperate == kInstallStepOperate.downloadFile && MainActivity.this._gameDownloader_APK != null)
                                        {
                                            MainActivity.this._gameDownloader_APK.stopDownload();
                                            MainActivity.this._gameDownloader_APK = null;
                                        }
                                        MainActivity.this.updateUIForInstallStep(MainActivity.this._lastInstallStep, kInstallStepState.pausing, 0);
                                        break;
                                    case downloading_GameData:
                                        MainActivity.this._needPauseInstall = true;
                                        if(MainActivity.this._lastInstallStepOperate == kInstallStepOperate.downloadFile && MainActivity.this._gameDownloader_Data != null)
                                        {
                                            MainActivity.this._gameDownloader_Data.stopDownload();
                                            MainActivity.this._gameDownloader_Data = null;
                                        }
                                        MainActivity.this.updateUIForInstallStep(MainActivity.this._lastInstallStep, kInstallStepState.pausing, 0);
                                        break;
                                    case uncompressing_GameData:
                                        MainActivity.this._needPauseInstall = true;
                                        if(MainActivity.this._gameData != null)
                                            MainActivity.this._gameData.pauseUncompress();
                                        MainActivity.this.updateUIForInstallStep(MainActivity.this._lastInstallStep, kInstallStepState.pausing, 0);
                                        break;
                                    case installing_APK:
                                        break;
                                    default:
                                        break;
                                }
                                MainActivity.this.cancelInstallStateNotification();
                            }
                            else if (url.startsWith(MainActivity.this.kAppURLCommand_Share))
                            {
                                // 分享游戏名称和链接
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                // Shares plain text: the game name as the subject, and the name
                                // followed by originURL as the body, through a chooser titled with
                                // the name.
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.this._gameInfo.name);
                                intent.putExtra(Intent.EXTRA_TEXT, MainActivity.this._gameInfo.name + " " + MainActivity.this._gameInfo.originURL);
                                MainActivity.this.startActivity(Intent.createChooser(intent, MainActivity.this._gameInfo.name));
                            }

                            // Every app command is consumed here, including unknown ones, so the
                            // WebView never tries to load an app URL.
                            return result;
                        }
                    }

                    //使用父类处理
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            //加载模版文件
            GameLauncher application = (GameLauncher) this.getApplication();
            // The page template is loaded only when the cache gives a non-empty path; otherwise
            // the WebView stays empty.
            if (application.cache != null && application.cache.kCacheFilePath_MainActivityTemplate != null && application.cache.kCacheFilePath_MainActivityTemplate.length() > 0) {
                String cacheFilePath_MainTemplate = application.cache.kCacheFilePath_MainActivityTemplate;
                this._mainWebView.loadLocalFile("file://" + cacheFilePath_MainTemplate);
            }
        }
        catch (Exception e) {
            // Any setup failure is logged and the activity stays open.
            GSBaseLog.error("加载模板文件出错:\n" + e.toString());
        }
    }

    @Override
    protected void onPause()
    {
        // Only removes the notification when the activity is finishing, so it stays while the app
        // is merely in the background.
        super.onPause();

        //如果程序正在关闭，则取消安装状态通知
        if (this.isFinishing())
            this.cancelInstallStateNotification();
    }

    @Override
    protected void onStop()
    {
        // Same check as onPause, for the case where finishing is only known once the activity
        // stops.
        super.onStop();

        //如果程序正在关闭，则取消安装状态通知
        if (this.isFinishing())
            this.cancelInstallStateNotification();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removes the notification unconditionally, since nothing can update it once the activity
        // is destroyed.
        this.cancelInstallStateNotification();
    }
}
