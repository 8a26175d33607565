/*
 * A base for iterators that wrap another iterator and hand out elements of a different type.
 * hasNext and remove are passed straight to the wrapped iterator, and subclasses must supply next,
 * reaching the source through getDelegate.
 */
package app.util.iter;

import java.util.Iterator;
import java.util.Objects;

public abstract class DelegatingIterator<I, O> implements Iterator<O> {
    private final Iterator<I> delegate;

    protected DelegatingIterator(Iterator<I> iterator) {
        // A null source fails here with a NullPointerException, so later calls never have to check
        // for it.
        Objects.requireNonNull(iterator, "Iterator must not be null");
        this.delegate = iterator;
    }

    protected Iterator<I> getDelegate() {
        return delegate;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public void remove() {
        delegate.remove();
    }
}
