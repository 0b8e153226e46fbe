package com.veldanix.promotion;

//receives the outcome of a download
public interface DownloadCallback<T> {
    void onComplete(Result<T> result);
}
