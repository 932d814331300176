/*
 * Maps a value of type T into a result of type R.
 */
package com.vmware.vdcs.util;

public interface ActivityResultTransformer<R, T> {
   R transform(T value);
}
