/*
 * Stand-in for Google Play services' Task, which the real Firebase messaging returns. Every task
 * here is made complete, with a result or with the exception that failed it, so continuations and
 * listeners run at once on the calling thread.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isComplete() {
    return true;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public <TContinuationResult> Task<TContinuationResult> continueWithTask(
    Continuation<TResult, Task<TContinuationResult>> continuation
  ) {
    try {
      return continuation.then(this);
    } catch (Exception error) {
      return new Task<>(null, error);
    }
  }

  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    listener.onComplete(this);
    return this;
  }
}
