/*
 * Lets ScreenReceiver pause and resume any foreground-app watcher without knowing its type.
 */
package common;

/**
 * Something that watches the foreground app and can pause while the screen is off.
 */
public interface MonitorControl {
    void startMonitoring();

    void stopMonitoring();
}
