/*
 * Holds one row of the async task table as filled by AsyncHttpDbAdapter.getTaskInfoFromCursor,
 * with only getters and setters.
 */
package net.wellevo.lib.asynchttptask;

public class HttpTaskInfo {
    private boolean active;
    /**
     * Fully qualified name of the worker class that Class.forName loads when the task runs.
     */
    private String className;
    private boolean https;
    private int id;
    private int notificationId;
    /**
     * Absolute time in ms since the epoch; a task is handled only on a pass that starts after this
     * value.
     */
    private long startAfter;

    private String url;

    public String getClassName() {
        return className;
    }

    public int getId() {
        return id;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public long getStartAfter() {
        return startAfter;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isHttps() {
        return https;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setStartAfter(long startAfter) {
        this.startAfter = startAfter;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
