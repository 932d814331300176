/*
 * Models a vApp hierarchy for deployment: each node wraps either a vApp config spec, which may
 * hold child nodes, or a virtual machine spec, which is a leaf. Each node also carries its OVF id
 * and per-node extras such as transport, startup model, VM config info, storage profiles and
 * unrecognized OVF sections. The constructor used fixes the kind of node, and that kind decides
 * which spec getter is valid. Iteration walks the whole tree breadth-first through
 * VAppTreeIterator, yielding each node with its slash-separated path.
 */
package com.vmware.ovfs;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.vdcs.VAppStartupModel;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vim.binding.vim.vApp.OvfSectionInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Tree of vApp and virtual machine specs. A vApp node can have children,
 * a virtual machine node is a leaf.
 */
public class VAppTree implements Iterable<Pair<String, VAppTree>>, Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Separator of the node paths in the tree.
    */
   public static final String SYSTEM_TREE_PATH_SEPARATOR = "/";

   /**
    * Holds a VAppTypes.ConfigSpec when isVApp is true, otherwise a VirtualMachineSpec; the two
    * spec getters cast without checking, so calling the wrong one throws ClassCastException.
    */
   private Structure structure;
   private final boolean isVApp;
   private String[] transport;
   private final String ovfId;

   /**
    * Read by getChild, the iterator and toString only when this node is a vApp; addChild itself
    * does not check the node kind.
    */
   private final List<VAppTree> children = new ArrayList<>();

   private final List<OvfSectionInfo> unknownOvfSections = new ArrayList<>();

   private VAppStartupModel vappStartupModel;

   private ConfigInfo vmInfo;

   // Storage profiles of the node and per device
   private String[] storageProfiles;
   private Map<Integer, String[]> deviceStorageProfiles;

   public String[] getTransport() {
      return transport;
   }

   public void setTransport(String[] transport) {
      this.transport = transport;
   }

   public VAppTree(VAppTypes.ConfigSpec vapp, String ovfId) {
      this.structure = vapp;
      this.isVApp = true;
      // The check only runs when assertions are enabled; with them off, a null id is stored.
      assert ovfId != null;
      this.ovfId = ovfId;
   }

   public VAppTree(VirtualMachineSpec vm, String ovfId) {
      this.structure = vm;
      this.isVApp = false;
      assert ovfId != null;
      this.ovfId = ovfId;
   }

   public List<VAppTree> getChildren() {
      return children;
   }

   public void addChild(final VAppTree child) {
      children.add(child);
   }

   /**
    * Matches children by exact OVF id and returns the first match. A VM node, or a vApp with no
    * matching child, yields null, and a null ovfId throws NullPointerException once a child is
    * checked.
    */
   public VAppTree getChild(final String ovfId) {
      if (!isVApp()) {
         return null;
      }
      for (final VAppTree child : getChildren()) {
         if (ovfId.equals(child.getOvfId())) {
            return child;
         }
      }
      return null;
   }

   public VAppTypes.ConfigSpec getVAppSpec() {
      return (VAppTypes.ConfigSpec) structure;
   }

   public VirtualMachineSpec getVirtualMachineSpec() {
      return (VirtualMachineSpec) structure;
   }

   public void setVirtualMachineSpec(VirtualMachineSpec newData) {
      // Only a VM node may take a new spec, which keeps isVApp consistent with the stored
      // structure; a vApp node throws instead.
      if (!(structure instanceof VirtualMachineSpec)) {
         throw new IllegalArgumentException(
               "The old structure is not a " + VirtualMachineSpec.class.getSimpleName() + "; " +
                     "it is not legal to change type of the tree");
      }
      this.structure = newData;
   }

   public boolean isVApp() {
      return isVApp;
   }

   public String getOvfId() {
      return this.ovfId;
   }

   public String getVapiId() {
      return isVApp() ? getVAppSpec().getVApp().getId() : getVirtualMachineSpec().getVm().getId();
   }

   public String getName() {
      return isVApp() ? getVAppSpec().getVApp().getName() : getVirtualMachineSpec().getVm().getName();
   }

   public String getDescription() {
      return isVApp() ? getVAppSpec().getVApp().getDescription() : getVirtualMachineSpec().getVm().getDescription();
   }

   public List<OvfSectionInfo> getUnknownOvfSections() {
      return unknownOvfSections;
   }

   public VAppStartupModel getVAppStartupModel() {
      return this.vappStartupModel;
   }

   public void setVAppStartupModel(final VAppStartupModel vappStartupModel) {
      this.vappStartupModel = vappStartupModel;
   }

   public ConfigInfo getVirtualMachineInfo() {
      return this.vmInfo;
   }

   public void setVirtualMachineInfo(final ConfigInfo vmInfo) {
      this.vmInfo = vmInfo;
   }

   public String[] getStorageProfiles() {
      return this.storageProfiles;
   }

   public void setStorageProfiles(String profiles[]) {
      this.storageProfiles = profiles;
   }

   public Map<Integer, String[]> getDeviceStorageProfiles() {
      return this.deviceStorageProfiles;
   }

   public void setDeviceStorageProfiles(Map<Integer, String[]> deviceProfiles) {
      this.deviceStorageProfiles = deviceProfiles;
   }

   @Override
   public Iterator<Pair<String, VAppTree>> iterator() {
      return new VAppTreeIterator(this);
   }

   @Override
   public String toString() {
      // Any RuntimeException raised while building the text is caught and a fixed marker string is
      // returned, so printing a partly built tree does not throw such errors.
      try {
         final StringBuilder sb = new StringBuilder();
         sb.append("VAppTree(")
               .append("ovfId=").append(getOvfId())
               .append(", ")
               .append("vapiId=").append(getVapiId())
               .append(") = ");
         if (isVApp()) {
            sb.append(getVAppSpec());
            // Children are rendered recursively, one per line, so the text covers the whole
            // subtree.
            for (final VAppTree e : getChildren()) {
               sb.append("\n").append(e.toString());
            }
         } else {
            sb.append(getVirtualMachineSpec());
         }
         return sb.toString();
      } catch (final RuntimeException e) {
         return "VAppTree(toString() ERROR)";
      }
   }
}
