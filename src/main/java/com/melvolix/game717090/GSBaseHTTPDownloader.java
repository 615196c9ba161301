/*
 * Downloads one URL into a local file and can split the body across several parts: this instance
 * plus extra GSBaseHTTPDownloaderCylinder objects, all writing into one cache file named with the
 * ".gsdownload" suffix. A call to downloadFromURLWithHandler either resumes by reading the chain
 * of part headers already in the cache file or starts fresh. The first chunk from the server then
 * decides, from the content length, how many parts to use, and starts the extra ones on their own
 * byte ranges. Extra parts report through one shared Handler, which folds their progress into a
 * combined total. When every part has completed, that handler compacts the cache file by stripping
 * the headers, trims it and renames it to the requested path. Only a combined completed or failed
 * state is passed to the caller's Handler.
 */
package com.melvolix.game717090;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * _otherDownloaderCylinders holds the extra parts in file order, which the join step relies on,
 * and stays null until a resume or the first split creates it.
 * _isFirstProcessBytesRecivedFromServer limits the split to once per instance. maxCylindersCount
 * caps the total number of parts, including this one.
 */
public class GSBaseHTTPDownloader extends GSBaseHTTPDownloaderCylinder
{

    //region 属性

    public final String kCacheFileExName = ".gsdownload";

    //是否为第一次处理从服务器下载的数据
    protected boolean _isFirstProcessBytesRecivedFromServer = true;

    //region 其他下载桶
    //其他下载桶
    protected ArrayList<GSBaseHTTPDownloaderCylinder> _otherDownloaderCylinders = null;


    //其他下载桶的事件响应控件
    protected Handler _otherDownloaderCylindersHandler = null;

    //endregion

    public int maxCylindersCount = 5;

    //endregion

    //region 初始化
    public GSBaseHTTPDownloader()
    {
        super();

        // The no-argument Handler binds to the Looper of the constructing thread, so messages from
        // the extra parts are handled there rather than on their download threads. Each message is
        // mapped back to a connection state from msg.what.
        _otherDownloaderCylindersHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                GSBaseHTTPConnector.kConnectionState someOneConnectionState = GSBaseHTTPConnector.kConnectionState.valueOf(msg.what);
                
                GSBaseHTTPResponse connectResponse = null;
                // When obj holds no GSBaseHTTPResponse, the response passed on stays null.
                if(msg.obj != null && msg.obj instanceof GSBaseHTTPResponse)
                {
                    connectResponse = (GSBaseHTTPResponse)msg.obj;
                }
                
                switch(someOneConnectionState)
                {
                    // A progress message from any part carries no data of its own; the total is
                    // recomputed from this instance's header plus every extra part's header.
                    case progress:
                    {
                        didUpdateDownloadProgress(null);
                        break;
                    }
                    
                    // Busy, completed, failed and unknown states from any part all trigger the
                    // same combined check. That check reads the state stored on each part, so a
                    // part that is still running keeps the combined result from being reported.
                    case connectorIsBusying:
                    case completed:
                    case failed:
                    case unknow:
                    {
                        didReciveResponseFinishedWithConnectionState(someOneConnectionState, connectResponse, true);
                        break;
                    }

                   
                    default:
                    {
                        break;
                    }
                }
            }
        };
        // This size is both the smallest slice a part may get when splitting and the size of the
        // copy buffer allocated at join time. A smaller value therefore allows more parts on
        // smaller files.
        this._responseBytesBufferDefaultSize = 10485761;
    }

    //endregion

    //region 开始下载

    /**
     * 从url下载到文件对象(一般下载较大的文件适合多桶)
     * @param objectURL  下载地址
     * @param objectFilePath  文件对象路径
     * @param eventHandler  事件响应控件
     */
    synchronized public void downloadFromURLWithHandler(String objectURL, String objectFilePath, Handler eventHandler)
    {
        // Each early exit here only reports through eventHandler, when one is given, and changes
        // no field of this instance.
        if(objectFilePath == null || objectFilePath.length() < 1)
        {
            if(eventHandler != null)
            {
                Message msg = new Message();
                msg.what = GSBaseHTTPConnector.kConnectionState.failed.value();
                eventHandler.sendMessage(msg);
            }
            return;
        }

        // A file already present at the requested path counts as a finished download, so nothing
        // is fetched.
        File objectFile = new File(objectFilePath);
        if(objectFile != null && objectFile.exists() && objectFile.isFile())
        {
            if(eventHandler != null)
            {
                Message msg = new Message();
                msg.what = GSBaseHTTPConnector.kConnectionState.completed.value();
                eventHandler.sendMessage(msg);
            }
            return;
        }

        // A live connection thread means this instance is already downloading. The check runs
        // before any cache file is opened.
        if(this._connectionThread != null)
        {
            if(eventHandler != null)
            {
                Message msg = new Message();
                msg.what = GSBaseHTTPConnector.kConnectionState.connectorIsBusying.value();
                eventHandler.sendMessage(msg);
            }
            return;
        }

        //取得下载的文件流操作器和初始化和校正文件头信息
        if(objectFilePath.endsWith(kCacheFileExName) == false)
        {
            // From here on, every step, including the split, the join and the final rename, uses
            // the suffixed path.
            objectFilePath = objectFilePath+kCacheFileExName;
        }

        GSBaseHTTPDownloadFileHeaderInfo downloadFileHeaderInfo = null;
        objectFile = new File(objectFilePath);

        // An existing cache file is probed for resumable parts. The first header is read with the
        // file pointer at 0. Each further header is read at the index where the previous part ends
        // in the file, until that index reaches the file length.
        if(objectFile != null && objectFile.exists())
        {
            RandomAccessFile objectFileOperator = null;
            try
            {
                objectFileOperator = new RandomAccessFile(objectFile, "rwd");
                if(objectFileOperator != null)
                {
                    downloadFileHeaderInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(objectFileOperator);
                    if(downloadFileHeaderInfo != null)
                    {
                        ArrayList<GSBaseHTTPDownloadFileHeaderInfo> otherDownloadFileHeaderInfos = new ArrayList<>();
                        long fileBytesCount = objectFileOperator.length();

                        // The walk only starts if this instance already holds a header in
                        // _downloadFileHeaderInfo. Each header found becomes one extra part.
                        GSBaseHTTPDownloadFileHeaderInfo lastDownloadFileHeaderInfo = this._downloadFileHeaderInfo;
                        long filePartBeginByteIndex = downloadFileHeaderInfo.getFileNextPartBeginByteIndex();
                        while(lastDownloadFileHeaderInfo != null && filePartBeginByteIndex < fileBytesCount)
                        {
                            objectFileOperator.seek(filePartBeginByteIndex);
                            lastDownloadFileHeaderInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(objectFileOperator);
                            // One unreadable header discards the whole list, so a damaged chain
                            // falls back to a fresh download instead of resuming only some parts.
                            if(lastDownloadFileHeaderInfo == null)
                            {
                                otherDownloadFileHeaderInfos.clear();
                                otherDownloadFileHeaderInfos = null;
                                break;
                            }
                            filePartBeginByteIndex = lastDownloadFileHeaderInfo.getFileNextPartBeginByteIndex();
                            otherDownloadFileHeaderInfos.add(lastDownloadFileHeaderInfo);
                        }

                        objectFileOperator.close();

                        // Resuming needs at least one extra part header. With none, the first
                        // header is dropped too and the download restarts from a new header.
                        if(otherDownloadFileHeaderInfos == null || otherDownloadFileHeaderInfos.size() < 1)
                        {
                            downloadFileHeaderInfo = null;
                        }else
                        {
                            //根据上一次的下载信息续传
                            if(this._otherDownloaderCylinders == null)
                            {
                                this._otherDownloaderCylinders = new ArrayList<>();
                            }

                            //创建其他桶下载信息
                            for(GSBaseHTTPDownloadFileHeaderInfo otherDownloadFileHeaderInfo:otherDownloadFileHeaderInfos)
                            {
                                // Each extra part starts at once with its stored header and
                                // reports to the shared handler, before this instance's own
                                // download begins.
                                GSBaseHTTPDownloaderCylinder downloaderCylinder = new GSBaseHTTPDownloaderCylinder();
                                this._otherDownloaderCylinders.add(downloaderCylinder);
                                downloaderCylinder.downloadFromURLWithHandler(objectURL, objectFilePath,otherDownloadFileHeaderInfo, _otherDownloaderCylindersHandler);
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                // Any error while probing makes this call start from a new header.
                downloadFileHeaderInfo = null;
                if(objectFileOperator != null)
                {
                    try
                    {
                        objectFileOperator.close();
                    } catch (Exception closeException)
                    {
                    }
                }
            }
        }
        
        //重新下载
        if(downloadFileHeaderInfo == null)
        {
            downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo();
        }

        //开始下载
        downloadFromURLWithHandler(objectURL, objectFilePath, downloadFileHeaderInfo, eventHandler);

    }

    //endregion

    //region 下载控制

    /**
     * 停止下载
     */
    public void stopDownload()
    {
        // This part is disconnected first, then each extra part. The list is not cleared, so
        // progress sums still include the stopped parts.
        this.disconnect();

        if(this._otherDownloaderCylinders != null && this._otherDownloaderCylinders.size() > 0)
        {
            for (GSBaseHTTPDownloaderCylinder downloaderCylinder:this._otherDownloaderCylinders)
            {
                downloaderCylinder.disconnect();
            }
        }
    }

    //endregion

    //region 下载进程和下载结果响应
    /**
     * 当从服务器下载到数据时事件调用
     * @param connection   下载的服务器链接
     * @param byteBuffer  从服务器下载的新的有效的数据
     */
    synchronized protected GSBaseValidBytes didProcessBytesRecivedFromServer(final HttpURLConnection connection,  GSBaseValidBytes byteBuffer)
    {
        // The parent handles the chunk first. Its return value is passed on unchanged; the code
        // below only adds the one-time split.
        byteBuffer = super.didProcessBytesRecivedFromServer(connection, byteBuffer);

        try
        {

            // On a resumed download the extra parts already exist, so the null check skips the
            // split and only the flag is cleared.
            if(this._isFirstProcessBytesRecivedFromServer)
            {
                
                //为第一次处理下载数据的时候进行初始化其他下载桶的信息
                if(_otherDownloaderCylinders == null)
                {

                    // getContentLength returns -1 when the length is unknown or exceeds the int
                    // range, which drives the part count below to 0.
                    long objectFileBytesCountNeedDownloaded = connection.getContentLength();
                    
                    // The count drops until every part gets at least one buffer's worth of bytes.
                    // With 25,000,000 bytes and a 10,485,761-byte buffer: 5 parts need 52,428,805,
                    // 4 need 41,943,044 and 3 need 31,457,283, all too many; 2 need 20,971,522,
                    // which fits, so two parts are used.
                    int cylindersCountNeeded = this.maxCylindersCount;
                    //下载桶数量不超过预设的最大值,且每个分片不小于缓冲区大小
                    while (cylindersCountNeeded >= 1 && (this._responseBytesBufferDefaultSize*cylindersCountNeeded) > objectFileBytesCountNeedDownloaded)
                    {
                        --cylindersCountNeeded;
                    }
                    
                    // Assertions are normally disabled at run time. A body smaller than one buffer
                    // therefore arrives here with a count of 0, the extra count becomes -1, and
                    // the split below is skipped.
                    assert(cylindersCountNeeded >= 1);
                    
                    int cylindersCountOtherNeeded = cylindersCountNeeded - 1;

                    
                    //当还需要其他下载桶分片和目标文件操作成功
                    if(cylindersCountOtherNeeded > 0  && this._objectFileOperator != null)
                    {
                        assert(cylindersCountNeeded > 1);
                        
                        
                        //取得默认的每个下载桶分片的文件字节数
                        long defaultFilePartBytesCount = objectFileBytesCountNeedDownloaded / cylindersCountNeeded;

                        //增加目标文件的字节数并提前为每个桶占部分空间
                        long cacheFileBytesCount = objectFileBytesCountNeedDownloaded + GSBaseHTTPDownloadFileHeaderInfo.kBytesCount * cylindersCountNeeded;

                        // Growing the file must not move the pointer where this part writes its
                        // data, so the pointer is saved and then restored.
                        long lastFilePointer = this._objectFileOperator.getFilePointer();
                        this._objectFileOperator.setLength(cacheFileBytesCount);
                        this._objectFileOperator.seek(lastFilePointer);


                        //修改主目标下载桶的目标长度
                        this._downloadFileHeaderInfo.downloadBytesCountTotal = defaultFilePartBytesCount;
                        // Every part's header goes into the file as the split is made, so that a
                        // pause before a part writes its first chunk resumes from the right headers.
                        this.didWriteObjectFileDownloadInfoHeaderWithFileOperator(this._objectFileOperator);

                        //创建其他下载桶的头部信息
                        GSBaseHTTPDownloadFileHeaderInfo otherCylinderDownloadFileHeaderInfo = this._downloadFileHeaderInfo;
                        
                        // Each extra header is built from the previous one. Its file position is
                        // where the previous part ends in the file, and its download range starts
                        // one byte after the previous part's end index, so the slices follow one
                        // another in both the file and the body.
                        for(int otherCylinderIndex = 0; otherCylinderIndex < cylindersCountOtherNeeded;++otherCylinderIndex)
                        {
                            otherCylinderDownloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo(otherCylinderDownloadFileHeaderInfo.getFileNextPartBeginByteIndex(),(otherCylinderDownloadFileHeaderInfo.getDownloadEndByteIndex()+1), defaultFilePartBytesCount, 0);

                            // The last extra part takes all that remains, including any division
                            // remainder. If it begins at byte 12,500,000 of a 25,000,000-byte
                            // body, its total is 25,000,000 - 12,500,000 = 12,500,000.
                            if((otherCylinderIndex+1) == cylindersCountOtherNeeded)
                            {
                                //最后一个分区的目标长度为剩余长度
                                otherCylinderDownloadFileHeaderInfo.downloadBytesCountTotal = objectFileBytesCountNeedDownloaded - otherCylinderDownloadFileHeaderInfo.downloadBeginByteIndex;
                            }else if(otherCylinderDownloadFileHeaderInfo.getDownloadEndByteIndex() >= objectFileBytesCountNeedDownloaded)
                            {
                                //最后一个分区
                                otherCylinderDownloadFileHeaderInfo.downloadBytesCountTotal = objectFileBytesCountNeedDownloaded - otherCylinderDownloadFileHeaderInfo.downloadBeginByteIndex;
                            }


                            GSBaseHTTPDownloaderCylinder downloaderCylinder = new GSBaseHTTPDownloaderCylinder();
                            downloaderCylinder._downloadFileHeaderInfo = otherCylinderDownloadFileHeaderInfo;
                            // The header goes in through this instance's open file operator before
                            // the new part starts its own download.
                            downloaderCylinder.didWriteObjectFileDownloadInfoHeaderWithFileOperator(this._objectFileOperator);
                            
                            if(this._otherDownloaderCylinders == null)
                            {
                                this._otherDownloaderCylinders = new ArrayList<GSBaseHTTPDownloaderCylinder>();
                            }

                            // Parts are appended in file order, which is the order the join step
                            // copies them in.
                            this._otherDownloaderCylinders.add(downloaderCylinder);
                            //开始下载
                            downloaderCylinder.downloadFromURLWithHandler(this._requestURL, this._objectFilePath,otherCylinderDownloadFileHeaderInfo, this._otherDownloaderCylindersHandler);
                        }

                        // The first chunk may already meet this part's lowered total. In that case
                        // this part is disconnected right away.
                        if(this._downloadFileHeaderInfo.downloadBytesCountDownloaded >= this._downloadFileHeaderInfo.downloadBytesCountTotal)
                        {
                            this.disconnect();
                        }
                    }
                }
                // The flag is cleared only if nothing above threw. After an error, the next chunk
                // retries the split as long as no extra part was created.
                this._isFirstProcessBytesRecivedFromServer = false;
            }
        }catch (Exception e)
        {
             // Errors are only logged. The chunk is still returned, so this part keeps
             // downloading.
             GSBaseLog.debug("GSBaseHTTPDownloader根据下载文件大小创建基本下载信息失败:\n"+ e.toString());
        }
        
        return byteBuffer;
    }

    /**
     * 当下载进度刷新时调用
     * @param downloadProgressParameter  当前桶的进度
     */
    synchronized public void didUpdateDownloadProgress(GSBaseHTTPDownloadFileHeaderInfo downloadProgressParameter)
    {
        // A null argument, as sent by the shared handler, makes this instance's own header the
        // starting point of the sum.
        if(downloadProgressParameter == null)
        {
            downloadProgressParameter = this._downloadFileHeaderInfo;
        }

        //记录进度
        long downloadBytesCountTotal = downloadProgressParameter.downloadBytesCountTotal;
        long downloadBytesCountDownloaded = downloadProgressParameter.downloadBytesCountDownloaded;

        // Totals and downloaded counts are summed over all parts, skipping any part without a
        // header. A part with 3,000,000 of 12,500,000 done plus another with 1,000,000 of
        // 12,500,000 done reports 4,000,000 of 25,000,000.
        if( this._otherDownloaderCylinders != null && this._otherDownloaderCylinders.size() > 0)
        {
            for (GSBaseHTTPDownloaderCylinder downloaderCylinder:this._otherDownloaderCylinders) {
                GSBaseHTTPDownloadFileHeaderInfo cylinderDownloadFileHeaderInfo = downloaderCylinder._downloadFileHeaderInfo;
                if(cylinderDownloadFileHeaderInfo == null)
                {
                    continue;
                }
                downloadBytesCountTotal += cylinderDownloadFileHeaderInfo.downloadBytesCountTotal;
                downloadBytesCountDownloaded += cylinderDownloadFileHeaderInfo.downloadBytesCountDownloaded;
            }
        }

        //记录实际进度
        GSBaseHTTPDownloadFileHeaderInfo headParamer = new GSBaseHTTPDownloadFileHeaderInfo(0, 0, downloadBytesCountTotal, downloadBytesCountDownloaded);

        // The parent receives a header holding only the combined counts. Its file indexes are 0
        // because it describes no real part.
        super.didUpdateDownloadProgress(headParamer);
    }

    /**
     * 下载完成时获得错误信息响应
     * @param someOneConnectionState   引起的下载状态
     * @param connectResponse   下载响应
     * @param messageToMainThread  是否需要提示主线程
     */
    synchronized protected void didReciveResponseFinishedWithConnectionState( GSBaseHTTPConnector.kConnectionState someOneConnectionState, GSBaseHTTPResponse connectResponse, boolean messageToMainThread)
    {
        // The state argument is not read. The outcome comes from this instance's connectionState
        // and each extra part's connectionState.
        GSBaseHTTPConnector.kConnectionState myConnectionState = this.connectionState;

        // Once this part has ended, the parent's finishing runs without messaging the caller,
        // because the combined result is reported at the end of this method instead.
        if(myConnectionState == GSBaseHTTPConnector.kConnectionState.finished || myConnectionState == GSBaseHTTPConnector.kConnectionState.completed || myConnectionState == GSBaseHTTPConnector.kConnectionState.failed)
        {
            super.didReciveResponseFinishedWithConnectionState(myConnectionState, connectResponse, false);
        }

        //本桶完成后需要判断其他桶状态
        GSBaseHTTPConnector.kConnectionState allCylinderConnectionState = myConnectionState;

        // The combined state starts as this part's own state. A failed extra part overrides it;
        // otherwise the first extra part that has not completed sets it, and the caller hears
        // nothing yet.
        if(allCylinderConnectionState != GSBaseHTTPConnector.kConnectionState.failed && _otherDownloaderCylinders != null && _otherDownloaderCylinders.size() > 0)
        {
            for(GSBaseHTTPDownloaderCylinder downloaderCylinder:this._otherDownloaderCylinders)
            {
                GSBaseHTTPConnector.kConnectionState downloaderCylinderConnectionState = downloaderCylinder.connectionState;
                if(downloaderCylinderConnectionState == GSBaseHTTPConnector.kConnectionState.failed)
                {
                    allCylinderConnectionState = downloaderCylinderConnectionState;
                    break;
                }

                if(downloaderCylinderConnectionState != GSBaseHTTPConnector.kConnectionState.completed)
                {
                    allCylinderConnectionState = downloaderCylinderConnectionState;
                    break;
                }
            }
        }

        //所有桶都完成时
        if(allCylinderConnectionState == GSBaseHTTPConnector.kConnectionState.completed)
        {
            // Parts that end together each call here once all are completed. The first call joins
            // them and renames the file; a later one finds no cache file and reports nothing.
            File file = new File(this._objectFilePath);
            if(file.exists() == false)
            {
                return;
            }

            try
            {
                //移除头文件信息和多余的部分
                RandomAccessFile fileOperator = new RandomAccessFile(file, "rwd");

                // This part comes first, then the extra parts in the order they were added, which
                // matches their order in both the file and the body.
                ArrayList<GSBaseHTTPDownloaderCylinder> downloaderCylinders = new ArrayList<>();
                downloaderCylinders.add(this);
                if(this._otherDownloaderCylinders != null && this._otherDownloaderCylinders.size() > 0)
                {
                    downloaderCylinders.addAll(this._otherDownloaderCylinders);
                }

                if(downloaderCylinders != null && downloaderCylinders.size() > 0)
                {
                    // This index is the write position of the compacted data. Skipping headers
                    // keeps it behind the read position, so copying in place does not overwrite
                    // bytes not yet read. After the loop the file is cut to this index, which
                    // drops the stale tail and the reserved space.
                    long currentObjectBeginByteIndex = 0;
                    // Joining allocates one buffer of the configured size, 10,485,761 bytes by
                    // default.
                    byte[] bytesBuffer = new byte[this._responseBytesBufferDefaultSize];

                    
                    for(GSBaseHTTPDownloaderCylinder downloaderCylinder:downloaderCylinders)
                    {
                        if(downloaderCylinder._downloadFileHeaderInfo == null)
                        {
                            //部分问题导致下载分块信息没有创建
                            continue;
                        }

                        //取得需要读取目标文件的头部信息的开始点
                        long currentSourceBeginByteIndex = downloaderCylinder._downloadFileHeaderInfo.getFileBeginByteIndexForDownload();

                        // Reading for each part starts at the file index its header gives for
                        // downloaded data.
                        fileOperator.seek(currentSourceBeginByteIndex);
                        
                        //结束复制字节(需要跳过头部信息)
                        long nextSourceBeginByteIndex = downloaderCylinder._downloadFileHeaderInfo.getFileNextPartBeginByteIndex();

                        // Each pass reads up to a full buffer, then seeks back to write it. A read
                        // that returns -1 at end of file ends the part early.
                        long bytesCountReaded = fileOperator.read(bytesBuffer);

                        while (bytesCountReaded > 0)
                        {
                            //重置指针到需要复制的地方
                            boolean isEndRead = false;
                            fileOperator.seek(currentObjectBeginByteIndex);
                            
                            // A read that crosses the part's end is cut short. Reading 10,485,761
                            // bytes from index 12,500,100, with the next part at 12,600,000,
                            // copies only 99,900 bytes and ends this part.
                            if((currentSourceBeginByteIndex+bytesCountReaded) >= nextSourceBeginByteIndex)
                            {
                                //需要结束复制
                                bytesCountReaded = nextSourceBeginByteIndex - currentSourceBeginByteIndex;
                                isEndRead = true;
                            }
                            
                            if(bytesCountReaded > 0)
                            {
                                fileOperator.write(bytesBuffer,0,(int)bytesCountReaded);
                            }
                             
                            currentObjectBeginByteIndex += bytesCountReaded;
                            currentSourceBeginByteIndex += bytesCountReaded;
                            
                            // The write left the shared file pointer at the write position, so it
                            // must be moved back to the read position.
                            fileOperator.seek(currentSourceBeginByteIndex);
                            
                            if(isEndRead)
                            {
                                break;
                            }
                            bytesCountReaded = fileOperator.read(bytesBuffer);
                            
                        }


                    }

                    //清除后面多余的字节
                    fileOperator.setLength(currentObjectBeginByteIndex);
                }

                fileOperator.close();



                //移除下载扩展名
                String newFilePath = this._objectFilePath;
                // Stripping the suffix gives the path the caller first asked for.
                if(newFilePath.endsWith(this.kCacheFileExName))
                {
                    newFilePath = newFilePath.substring(0,newFilePath.length() - kCacheFileExName.length());
                    File newFile = new File(newFilePath);
                    file.renameTo(newFile);
                }

            }catch (Exception e)
            {
                // An error while joining turns the combined result into failed, so the caller is
                // still told.
                allCylinderConnectionState = GSBaseHTTPConnector.kConnectionState.failed;
                GSBaseLog.error("GSBaseHTTPDownloader移除下载信息失败:\n" + e.toString());
            }
        }
        
        
        //完成时提示主线程
        if((allCylinderConnectionState == GSBaseHTTPConnector.kConnectionState.completed || allCylinderConnectionState == GSBaseHTTPConnector.kConnectionState.failed) && this._connectionCallBackHandler != null)
        {
            Message msg = new Message();
            msg.what = allCylinderConnectionState.value();
            msg.obj = connectResponse;
            this._connectionCallBackHandler.sendMessage(msg);
        }
    }

    //endregion
}
