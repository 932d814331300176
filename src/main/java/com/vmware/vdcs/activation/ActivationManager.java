package com.vmware.vdcs.activation;

/**
 * Base of the activation service provider. The provider interface defines no
 * operation of its own, so there is nothing to implement here yet.
 */
public class ActivationManager {
}
