package de.lorveria.viewer.request;

public class TaskRunner {
    private RequestTask task = null;

    public void startTask(RequestTask task) {
        this.task = task;
        Thread th = new Thread(task);
        th.setDaemon(true);
        th.start();
    }

    public boolean isRunning() {
        if (task != null && task.isRunning()) {
            return true;
        }
        return false;
    }

    public void sendMessage(String msg) {
        if (task != null) {
            task.sendMessage(msg);
        }
    }

    public void cancel() {
        if (task != null && task.isRunning()) {
            task.cancel();
        }
    }

    /**
     * Retrieve the return code from the executed request task.
     * 
     * @return the return code, null if there was no task called before.
     */
    public Integer getResultCode() {
        if (task != null) {
            return task.getResultCode();
        }
        return null;
    }
}
