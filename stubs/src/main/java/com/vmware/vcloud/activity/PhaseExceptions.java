// Stand-in for the activity toolkit annotation com.vmware.vcloud.activity.PhaseExceptions (written from this project's calls).
package com.vmware.vcloud.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Declares the exceptions a phase may throw; every throwable of a phase goes to phaseException anyway. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PhaseExceptions {
   Class<? extends Throwable>[] value();
}
