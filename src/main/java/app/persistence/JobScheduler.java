/*
 * Declares scheduling through a JobConfig getter and a schedule call that takes JobRequest.Extras.
 */
package app.persistence;

import app.scheduling.JobConfig;
import app.scheduling.JobRequest;

public interface JobScheduler {
    JobConfig getConfig();

    void schedule(long backendName, JobRequest.Extras extras, String jobInfo);
}
