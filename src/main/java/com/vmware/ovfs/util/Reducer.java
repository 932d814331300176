package com.vmware.ovfs.util;

import java.util.Collection;

/** Combines the results of several futures into one result. */
public interface Reducer<F, T> {
   /**
    * ReducingFuture passes the results in the iteration order of its futures.
    */
   T reduce(Collection<F> input);
}
