package at.asit.certificatestatus.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future with a name, e.g. the name of the validation service that computes it.
 *
 * @param <T> the result type
 */
public class NamedFuture<T> implements Future<T> {

	/**
	 * the wrapped future.
	 */
	private final Future<T> future;

	/**
	 * the name.
	 */
	private final String name;

	/**
	 * Constructor.
	 * @param future the wrapped future
	 * @param name the name
	 */
	public NamedFuture(Future<T> future, String name) {
		this.future = future;
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Every Future method passes straight to the wrapped future, so cancelling or waiting on this
	 * object acts on that future; the name is only a label and plays no part in any of these
	 * calls.
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return future.isCancelled();
	}

	@Override
	public boolean isDone() {
		return future.isDone();
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return future.get(timeout, unit);
	}
}
