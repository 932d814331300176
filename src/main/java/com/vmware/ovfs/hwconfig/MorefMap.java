/*
 * HashMap from one ManagedObjectReference to another, with a fixed serialVersionUID for
 * serialization.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;

public class MorefMap extends HashMap<ManagedObjectReference, ManagedObjectReference> {
   private static final long serialVersionUID = -330053789506333654L;
}
