/*
 * Immutable pair of child vApp ids and child VM ids; the collections are kept as passed rather
 * than copied, so a caller's later changes show through the getters.
 */
package com.vmware.vdcs.vapp.impl;

import java.io.Serializable;
import java.util.Collection;

/**
 * VAppChildren
 * <p>
 * Object to hold the child vapp and vm ids
 */
public class VAppChildren implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Collection<String> vAppIds;
	private final Collection<String> vmIds;

	public VAppChildren(Collection<String> vAppIds, Collection<String> vmIds) {
		super();
		this.vAppIds = vAppIds;
		this.vmIds = vmIds;
	}

	public Collection<String> getvAppIds() {
		return vAppIds;
	}

	public Collection<String> getVmIds() {
		return vmIds;
	}

}
