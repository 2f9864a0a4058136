/*
 * Tracks named tasks registered with add and calls the listener when every registered task has
 * reported finished, passing whether all succeeded and the collected error text. All tasks must be
 * added before any report, or the listener can fire early; reset clears everything for reuse.
 */
package com.tortaria.game.libs;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiTaskManager {

    private HashMap<String, Boolean> taskTable = new HashMap<>();
    public HashMap<String, String> errorTable = new HashMap<>();
    private boolean failed = false;
    private String message = "";

    public MultiTaskListener listener;

    public interface MultiTaskListener {
        void didFinishAllTasks(boolean success, String message);
    }

    public void add(String taskPurpose) {

        taskTable.put(taskPurpose, false);
    }

    public void notifyTaskFinished(String purpose, boolean success, String errorMsg) {

        // The purpose must have been added first; a second report for an already finished task is
        // ignored.
        if (taskTable.get(purpose) == true) return;
        if (success == false) failed = true;
        if (errorMsg != null && errorMsg.isEmpty() == false) {

            errorTable.put(purpose, errorMsg);
            // Each error gets a leading newline, so errors A then B give "\nA\nB".
            message += "\n" + errorMsg;
        }

        taskTable.put(purpose, true);

        for (boolean finished: taskTable.values()) {

            if (finished == false) return;
        }

        // 都完成了
        if (listener != null            ) {

            listener.didFinishAllTasks(!failed, message);
        }
    }

    public ArrayList<String> getUnfinishedTask() {

        ArrayList<String> result = new ArrayList<>();
        for (String key: taskTable.keySet()) {

            if (taskTable.get(key) == false) {
                result.add(key);
            }
        }
        return  result;
    }

    public void reset() {

        failed = false;
        message = "";
        errorTable.clear();
        taskTable.clear();
    }
}
