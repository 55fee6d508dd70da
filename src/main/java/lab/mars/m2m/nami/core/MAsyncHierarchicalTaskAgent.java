package lab.mars.m2m.nami.core;

import lab.mars.m2m.nami.core.task.Task;
import lab.mars.m2m.nami.core.task.TaskManager;

public class MAsyncHierarchicalTaskAgent
        extends MAsyncHierarchicalAgent {
    protected TaskManager taskManager = null;
    private boolean task_enabled = false;

    protected void enable_task() {
        if (!task_enabled) {
            task_enabled = true;
            taskManager = new TaskManager(this);
        }
    }

    @Override
    protected void processMessage(Message m) {
        // The TaskManager is created on the first Task.
        if (m.data instanceof Task) {
            enable_task();
            Task task = (Task) m.data;
            // The sender's address and port are stored on the task before posting. If post throws,
            // the exception is printed and a waiting sender gets a failed Result.
            task.reply_addr = m.from;
            task.reply_seq = m.from_seq;
            try {
                taskManager.post(task);
            } catch (Exception e) {
                e.printStackTrace();
                if (m.from_seq != -1) send(m.from, m.from_seq, new Result<>(false, m.to));
            }
        } else super.processMessage(m);
    }


}
