package com.vmware.ovfs.params;

/**
 * Symbolic names consist of a group of tokens, where each token has different
 * meaning.
 *
 * <br/>
 * They are organized in hierarchical dot notation In a simple case, symbolic
 * name consists of 2 portions: <br/>
 * 1) provider - this identifies the source of the OvfParams, usually service
 * name, but also doesn't have to be.
 * <br/>
 * 2)key - used to differentiate between multiple params coming from the same
 * source.
 * <br/>
 * In a more complex scenario the name may consist of several portions
 * provider.subprovider1.subprovider2.....key Typically the subproviders relate
 * to specific services.
 *
 */
public interface OvfParam {

    /**
     * Joins name tokens, for example provider "a", subprovider "b" and key "c" give "a.b.c".
     */
    public static final String SEPARATOR = ".";

    /**
     * Returns symbolic name that uniquely identifies this key in hierarchical
     * notation
     *
     * @return symbolic name.
     */
    public String getName();

    /**
     * Object already supplies both methods, so implementers are not forced to override them.
     */
    @Override
    int hashCode();

    @Override
    boolean equals(Object obj);

}
