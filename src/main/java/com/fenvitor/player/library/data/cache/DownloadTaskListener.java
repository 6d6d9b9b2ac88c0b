package com.fenvitor.player.library.data.cache;

/**
 * Callbacks for one download. RecordingsManager sets cancelDownload on the running download's
 * listener to ask it to stop.
 */
public abstract class DownloadTaskListener
{
    //true == stop the download
    public boolean cancelDownload = false;
    //called when downloadFile task success
    public abstract void onDownloadSuccess(String filePath);
    //called when downloadFile task failed;
    public abstract void onDownloadFailed(Exception exception);
    //called when downloadFile task cancelled
    public abstract void onDownloadCancel();
    //called when downloadFile task progress update
    public abstract void onDownloadProgress(int progress);
}
