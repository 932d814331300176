/*
 * Describes each configurable VDCS setting: the key name used to read and store it, title and
 * description keys, SCM type descriptor, value facets, and optional extra attributes.
 * VdcsConfigurationDefinitionImpl turns every constant into an SCM property descriptor.
 * VdcsConfigurationImpl reads and writes values by keyName(). Both current settings are integers
 * limited by inclusive facets to 5 through 60 minutes, and neither asks for a restart.
 */
package com.vmware.vdcs.config;

import com.vmware.cis.cm.common.ScmDataTypes;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vsphere.vcde.scm.ScmConfigurationUtil;

public enum ConfigKey {

    // Maximum duration in minutes for any single import process
    OVF_IMPORT_SESSION_TIMEOUT("ovf.import.session.timeout.minutes",
                               "vdcs.ovfImportSessionTimeout.title",
                               "vdcs.ovfImportSessionTimeout.description",
                               ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
                               new XSFacet[] {
                                  ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, 5),
                                  ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, 60)
                               },
                                false),

    // Maximum duration in minutes for any single export process
    OVF_EXPORT_SESSION_TIMEOUT("ovf.export.session.timeout.minutes",
                               "vdcs.ovfExportSessionTimeout.title",
                               "vdcs.ovfExportSessionTimeout.description",
                               ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
                               new XSFacet[] {
                                  ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, 5),
                                  ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, 60)
                               },
                                false);

    private final String keyName;
    private final String title;
    private final String description;
    private final TypeDescriptor type;
    private final XSFacet[] constraintParams;
    /**
     * Not final because the constructor assigns it only on one branch; it stays null when
     * requiresRestart is false, so getAdditionalProps returns null for both current constants.
     */
    private KeyAnyValue[] additionalProp;

    private ConfigKey(String keyName, String title, String description,
                      TypeDescriptor type, XSFacet[] constraintParams,
                      boolean requiresRestart) {
        this.keyName = keyName;
        this.title = title;
        this.description = description;
        this.type = type;
        this.constraintParams = constraintParams;
        // A restart-requiring key gets a single "rebootRequired" attribute, which is passed to the
        // SCM property descriptor.
        if (requiresRestart) {
            this.additionalProp = new KeyAnyValue[] {
                ScmConfigurationUtil.attr("rebootRequired")
            };
        }
    }

    public String keyName() {
        return keyName;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }

    public TypeDescriptor type() {
        return type;
    }

    /**
     * Returns the enum's own facet array, so every caller shares the same instance.
     */
    public XSFacet[] constraintParams() {
        return constraintParams;
    }

    public KeyAnyValue[] getAdditionalProps() {
        return this.additionalProp;
    }

    /**
     * Get ConfigKey by name.
     *
     * @param name
     *     config name.
     * @return the {@link ConfigKey}
     */
    public static ConfigKey fromName(String name) {
        // Linear scan over all constants comparing keyName(), e.g.
        // "ovf.import.session.timeout.minutes" yields OVF_IMPORT_SESSION_TIMEOUT.
        for (ConfigKey key : values()) {
            if (key.keyName().equals(name)) {
                return key;
            }
        }
        // Unknown names and a null name both end here, because equals(null) is false for every
        // key.
        return null;
    }
}
