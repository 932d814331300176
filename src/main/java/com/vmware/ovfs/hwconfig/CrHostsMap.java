/*
 * A named HashMap type in which each managed object reference key maps to a collection of
 * references.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.HashMap;

public class CrHostsMap extends HashMap<ManagedObjectReference, Collection<ManagedObjectReference>> {
   private static final long serialVersionUID = -73768722968840697L;
}
