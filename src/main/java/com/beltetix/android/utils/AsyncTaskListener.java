/*
 * Generic callback receiving an error indicator and a response.
 */
package com.beltetix.android.utils;

public interface AsyncTaskListener<T, U> {
    public void onCallBack(T isError, U response);
}
