// Stand-in for the vCDE background executor com.vmware.vcde.concurrent.BackgroundExecutorService (written from this project's calls).
package com.vmware.vcde.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/** The scheduled pool of the service's background jobs (daemon threads). */
public class BackgroundExecutorService extends ScheduledThreadPoolExecutor {

   public BackgroundExecutorService(int poolSize) {
      super(poolSize, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("background-%d").build());
   }
}
