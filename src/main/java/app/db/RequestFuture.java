/*
 * Turns Volley's asynchronous string callbacks into a blocking java.util.concurrent.Future. The
 * caller gets an instance from create(), passes it to a request as both the success and the error
 * listener, calls setRequest so cancellation can reach the request, and then blocks in get. The
 * response, the error and the done flag are read and written under this object's monitor, and each
 * callback and cancel calls notifyAll so waiting threads recheck the state.
 */
package app.db;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RequestFuture<T> implements Future, Response.Listener<String>, Response.ErrorListener {

    public static <E> RequestFuture<E> create() {
        return new RequestFuture<E>();
    }

    private Request<?> request;
    private boolean done = false;
    private String response;
    private VolleyError error;

    private RequestFuture() {
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Without a request set through setRequest there is nothing to cancel, so this returns
        // false.
        if (request == null) {
            return false;
        }

        if (!isDone()) {
            request.cancel();
            // Wakes threads blocked in awaitResult so they see the cancelled request and throw
            // CancellationException.
            notifyAll();
            return true;
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        Request<?> request = this.request;
        if (request == null) {
            return false;
        }
        return request.isCanceled();
    }

    @Override
    public synchronized boolean isDone() {
        // An error also counts as done, although onErrorResponse never sets the done flag.
        return done || error != null || isCancelled();
    }

    public void setRequest(Request<?> request) {
        this.request = request;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        try {
            return awaitResult(null);
        } catch (java.util.concurrent.TimeoutException e) {
            // With no timeout awaitResult loops until done, so TimeoutException cannot occur here.
            throw new AssertionError(e);
        }
    }

    private synchronized String awaitResult(Long timeoutMs)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (error != null) {
            throw new ExecutionException(error);
        }

        if (done) {
            return response;
        }

        if (timeoutMs == null) {
            while (!isDone()) {
                wait(0);
            }
        } else if (timeoutMs > 0) {
            wait(timeoutMs);
        }

        if (error != null) {
            throw new ExecutionException(error);
        }

        // The error check comes first, so a request that both failed and was cancelled reports the
        // error.
        if (!done && isCancelled()) {
            throw new CancellationException();
        }

        if (!done) {
            throw new TimeoutException();
        }

        return response;
    }

    @Override
    public String get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return awaitResult(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    @Override
    public synchronized void onResponse(String response) {
        done = true;
        this.response = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        this.error = error;
        notifyAll();
    }
}
