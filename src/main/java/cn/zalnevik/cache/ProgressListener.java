/*
 * Receives a transfer's lifecycle changes, with progress given as bytes and current-of-total
 * counts.
 */
package cn.zalnevik.cache;

public interface ProgressListener {

    public void onStart();
    public void onProgress(long bytes, int current, int count);
    public void onPause();
    public void onResume();
    public void onStop();
    public void onCancel();
}
