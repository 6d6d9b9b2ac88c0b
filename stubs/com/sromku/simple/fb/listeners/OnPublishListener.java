// Stand-in for simple-fb (Facebook): the listener of a publish; its methods do nothing until overridden.
package com.sromku.simple.fb.listeners;

public abstract class OnPublishListener {

    public void onComplete(String response) {
    }

    public void onException(Throwable throwable) {
    }

    public void onFail(String reason) {
    }
}
