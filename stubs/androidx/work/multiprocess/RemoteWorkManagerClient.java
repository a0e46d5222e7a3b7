/*
 * Stand-in for work-multiprocess's RemoteWorkManagerClient, which no registry serves.
 * work-runtime's RemoteWorkManager.getInstance(ctx) finds this class by name
 * (Class.forName + constructor (Context, WorkManagerImpl)); it runs the calls in-process on the
 * WorkManagerImpl it is given instead of in a remote process.
 */
package androidx.work.multiprocess;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkQuery;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.futures.SettableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RemoteWorkManagerClient extends RemoteWorkManager {
  private final WorkManagerImpl wm;

  public RemoteWorkManagerClient(@NonNull Context context, @NonNull WorkManagerImpl workManager) {
    this.wm = workManager;
  }

  private static ListenableFuture<Void> done(Operation op) {
    SettableFuture<Void> f = SettableFuture.create();
    ListenableFuture<Operation.State.SUCCESS> r = op.getResult();
    r.addListener(() -> {
      try { r.get(); f.set(null); } catch (Throwable t) { f.setException(t); }
    }, Runnable::run);
    return f;
  }

  @NonNull @Override public ListenableFuture<Void> enqueue(@NonNull WorkRequest request) { return done(wm.enqueue(request)); }
  @NonNull @Override public ListenableFuture<Void> enqueue(@NonNull List<WorkRequest> requests) { return done(wm.enqueue(requests)); }
  @NonNull @Override public ListenableFuture<Void> enqueueUniqueWork(@NonNull String name, @NonNull ExistingWorkPolicy policy, @NonNull List<OneTimeWorkRequest> work) {
    return done(wm.enqueueUniqueWork(name, policy, work));
  }
  @NonNull @Override public ListenableFuture<Void> enqueueUniquePeriodicWork(@NonNull String name, @NonNull ExistingPeriodicWorkPolicy policy, @NonNull PeriodicWorkRequest request) {
    return done(wm.enqueueUniquePeriodicWork(name, policy, request));
  }
  /**
   * Throws UnsupportedOperationException, unlike the library's client, which returns a
   * continuation for the given work.
   */
  @NonNull @Override public RemoteWorkContinuation beginWith(@NonNull List<OneTimeWorkRequest> work) { throw new UnsupportedOperationException("stand-in"); }
  @NonNull @Override public RemoteWorkContinuation beginUniqueWork(@NonNull String name, @NonNull ExistingWorkPolicy policy, @NonNull List<OneTimeWorkRequest> work) { throw new UnsupportedOperationException("stand-in"); }
  @NonNull @Override public ListenableFuture<Void> enqueue(@NonNull WorkContinuation continuation) { return done(continuation.enqueue()); }
  @NonNull @Override public ListenableFuture<Void> cancelWorkById(@NonNull UUID id) { return done(wm.cancelWorkById(id)); }
  @NonNull @Override public ListenableFuture<Void> cancelAllWorkByTag(@NonNull String tag) { return done(wm.cancelAllWorkByTag(tag)); }
  @NonNull @Override public ListenableFuture<Void> cancelUniqueWork(@NonNull String name) { return done(wm.cancelUniqueWork(name)); }
  @NonNull @Override public ListenableFuture<Void> cancelAllWork() { return done(wm.cancelAllWork()); }
  @NonNull @Override public ListenableFuture<List<WorkInfo>> getWorkInfos(@NonNull WorkQuery query) { return wm.getWorkInfos(query); }
  /**
   * Completes at once and drops the data, unlike the library's client, which passes the progress
   * on to the running work.
   */
  @NonNull @Override public ListenableFuture<Void> setProgress(@NonNull UUID id, @NonNull Data data) {
    SettableFuture<Void> f = SettableFuture.create(); f.set(null); return f;
  }
  @NonNull @Override public ListenableFuture<Void> setForegroundAsync(@NonNull String id, @NonNull ForegroundInfo info) {
    SettableFuture<Void> f = SettableFuture.create(); f.set(null); return f;
  }
}
