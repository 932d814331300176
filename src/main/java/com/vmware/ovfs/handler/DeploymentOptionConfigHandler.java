/*
 * Builds the deployment option query result from the descriptor's DeploymentOptionSection and any
 * caller-supplied DeploymentOptionParams. Each configuration in the section becomes a
 * DeploymentOption, and the one matching the section default is flagged. The selected key is the
 * caller's if given, otherwise the section default. An unknown caller key is reported as an error,
 * yet it is still placed in the returned parameters.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovf.handler.ovf11.DeploymentOptionSectionElement;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.params.OvfParam;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.ovfs.params.OvfParameters;
import com.vmware.vcenter.ovf.DeploymentOption;
import com.vmware.vcenter.ovf.DeploymentOptionParams;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeploymentOptionConfigHandler extends ConfigHandler {

   private static final Logger logger = LoggerHelper.getLogger(DeploymentOptionConfigHandler.class);

   /**
    * Names the parameter in the error raised for an unknown selected key.
    */
   final static OvfParam SELECTED_KEY = OvfParameters.deploymentOptionKey();

   @Override
   public OvfParamsResult queryOvfSync(OvfParamsContext ctx) {
      DeploymentOptionSectionElement deploymentOptionSection
            = getSection(ctx, DeploymentOptionSectionElement.class);
      DeploymentOptionParams params
            = getOvfParameter(ctx, DeploymentOptionParams.class);
      final String paramSelectedKey;
      if(params != null) {
         paramSelectedKey = params.getSelectedKey();
      } else {
         paramSelectedKey = null;
      }
      // With no section, the base class result is returned and any supplied key goes unchecked.
      if (deploymentOptionSection == null) {
         return super.queryOvfSync(ctx);
      }

      OvfParamsResult result = new OvfParamsResult();
      String defaultDeploymentOptionId = deploymentOptionSection
            .getDefaultConfigurationId();

      List<DeploymentOptionSectionElement.ConfigurationElement> configurations =
            deploymentOptionSection.getConfigurations();
      List<DeploymentOption> deploymentOptions = new ArrayList<DeploymentOption>(configurations.size());
      Collection<String> deploymentOptionIds = new ArrayList<String>(deploymentOptions.size());
      for (DeploymentOptionSectionElement.ConfigurationElement configuration : configurations) {
         String id = configuration.getId();
         DeploymentOption deploymentOption = new DeploymentOption();
         deploymentOption.setKey(id);
         deploymentOption.setLabel(configuration.getLabel().getText());
         deploymentOption.setDescription(configuration.getDescription().getText());
         // A configuration is flagged default only when its id equals the section default; if the
         // section declares no default id, none is flagged.
         boolean defaultChoice = id.equals(defaultDeploymentOptionId);
         deploymentOption.setDefaultChoice(defaultChoice);
         deploymentOptions.add(deploymentOption);
         deploymentOptionIds.add(id);
      }

      final String selectedKey;
      if (paramSelectedKey != null) {
         selectedKey = paramSelectedKey;
         // Example: with ids [small, large] and key "medium", a notIn error listing both ids is
         // added, but selectedKey stays "medium" and is still published below.
         if (deploymentOptionIds.contains(paramSelectedKey)) {
            logger.debug(
                  "Using explicitly selected deployment option {0}",
                  paramSelectedKey);
         }
         else {
            OvfParamError paramError = OvfParamError.notIn(SELECTED_KEY,
                  paramSelectedKey, deploymentOptionIds);
            result.addError(paramError);
         }
      }
      else {
         logger.debug(
            "No deployment options specified, defaulting to {0}",
            defaultDeploymentOptionId
         );
         // Is null when the section declares no default configuration.
         selectedKey = defaultDeploymentOptionId;
      }

      // Parameters are published only when a key is known. With no caller key and no section
      // default, the result holds neither parameters nor errors.
      if(selectedKey != null) {
         DeploymentOptionParams effectiveParams = new DeploymentOptionParams();
         effectiveParams.setDeploymentOptions(deploymentOptions);
         effectiveParams.setSelectedKey(selectedKey);
         // The type is set first and then reused as the map key, so the stored key matches the
         // object's own type.
         effectiveParams.setType(OvfCommons.getType(effectiveParams));
         result.putParameter(effectiveParams.getType(), effectiveParams);
      }

      return result;
   }
}
