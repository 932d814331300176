/*
 * Defines vSphere privilege identifiers as string constants, covering system read, datastore space
 * allocation, network assignment, VM advanced configuration, adding new disks, and cryptographic
 * access and encryption.
 */
package com.vmware.vdcs.util;

public class PrivilegeConstants {

    public static final String SYSTEM_READ = "System.Read";
    public static final String ALLOCATE_SPACE_PRIVILEGE =
            "Datastore.AllocateSpace";
    public static final String ASSIGN_NETWORK_PRIVILEGE = "Network.Assign";
    public static final String VM_ADVANCED_CONFIG_PRIVILEGE =
            "VirtualMachine.Config.AdvancedConfig";
    public static final String VM_ADD_NEW_DISK_PRIVILEGE =
            "VirtualMachine.Config.AddNewDisk";
    public static final String VM_ENCRYPT_ACCESS_PRIVILEGE =  "Cryptographer.Access";
    public static final String VM_ENCRYPT_NEW_PRIVILEGE = "Cryptographer.EncryptNew";
}
