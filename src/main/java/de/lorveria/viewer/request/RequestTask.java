package de.lorveria.viewer.request;

public interface RequestTask extends Runnable {

    /**
     * Cancel the task.
     */
    public void cancel();

    /**
     * Check if a task is running.
     * 
     * @return true if there is a task running.
     */
    public boolean isRunning();

    /**
     * Send a message to the request task.
     * 
     * @param msg
     *            the message as string.
     */
    public void sendMessage(String msg);

    public Integer getResultCode();
}
