/*
 * Stand-in for the OpenVPN library's keep-alive job: only its cancellation, which the app calls.
 */
package de.blinkt.openvpn.core;

import android.app.job.JobScheduler;
import android.content.Context;

public class keepVPNAlive {
    /** The JobScheduler id of the keep-alive job. */
    public static final int JOB_ID = 62211;

    public static void unscheduleKeepVPNAliveJobService(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }
}
