/*
 * Spring component that collects the OVF config handlers: a deployment-option handler, a scale-out
 * handler and a configured list, each injected by bean name through its setter. Iteration and
 * getAllConfigHandlers expose one combined list in that order, built on first use and cached.
 * After injection, validateOrder passes the combined list to ConfigHandlerOrderValidator, and that
 * call also fills the cache.
 */
package com.vmware.ovfs.handler;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class ConfigHandlerCollection implements Iterable<ConfigHandler> {

   private final static Logger logger = LoggerHelper.getLogger(ConfigHandlerCollection.class);
   private DeploymentOptionConfigHandler deploymentOptionConfigHandler;
   private ScaleOutConfigHandler scaleOutConfigHandler;
   private List<ConfigHandler> configHandlers;

   private List<ConfigHandler> allConfigHandlers;

   public DeploymentOptionConfigHandler getDeploymentOptionConfigHandler() {
      return deploymentOptionConfigHandler;
   }

   @Resource(name = "deploymentOptionConfigHandler")
   public void setDeploymentOptionConfigHandler(DeploymentOptionConfigHandler deploymentOptionConfigHandler) {
      this.deploymentOptionConfigHandler = deploymentOptionConfigHandler;
   }

   public ScaleOutConfigHandler getScaleOutConfigHandler() {
      return scaleOutConfigHandler;
   }

   @Resource(name = "scaleOutConfigHandler")
   public void setScaleOutConfigHandler(ScaleOutConfigHandler scaleOutConfigHandler) {
      this.scaleOutConfigHandler = scaleOutConfigHandler;
   }

   public List<ConfigHandler> getConfigHandlersPostScaleout() {
      return configHandlers;
   }

   @Resource(name = "ovfConfigHandlerList")
   public void setConfigHandlersPostScaleout(List<ConfigHandler> configHandlersPostScaleout) {
      this.configHandlers = configHandlersPostScaleout;
   }

   /**
    * The list is built once, so later setter calls do not change it. configHandlers must already
    * be set, or size() throws NullPointerException. With three configured handlers the capacity is
    * 5, and the list reads deployment option, scale-out, then the three in their configured order.
    */
   public List<ConfigHandler> getAllConfigHandlers() {
      if (allConfigHandlers == null) {
         int capacity = 2 + configHandlers.size();
         List<ConfigHandler> result = new ArrayList<ConfigHandler>(capacity);
         result.add(deploymentOptionConfigHandler);
         result.add(scaleOutConfigHandler);
         result.addAll(configHandlers);
         allConfigHandlers = result;
      }
      return allConfigHandlers;
   }

   @Override
   public Iterator<ConfigHandler> iterator() {
      return getAllConfigHandlers().iterator();
   }

   /**
    * Runs once after Spring has injected all three resources, so the cached list is built from the
    * injected values.
    */
   @PostConstruct
   public void validateOrder() {
      logger.debug("Validating order of config handlers...");

      List<ConfigHandler> cfgHandlers = this.getAllConfigHandlers();

      ConfigHandlerOrderValidator.validateOrder(cfgHandlers);

      logger.debug("Validated order of config handlers");
   }
}
