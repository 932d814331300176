// Stand-in for the activity toolkit marker com.vmware.vcloud.activity.CacheResult (written from this project's calls).
package com.vmware.vcloud.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an activity whose result stays available under its handle after it finished. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CacheResult {
}
