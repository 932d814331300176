/*
 * Spring configuration that creates vAPI client stubs through VapiConfigBase. Three web app names
 * are injected by qualifier. After injection, init registers a Session stub once for each distinct
 * name. Each @Bean method then creates a typed stub against one of those apps: content library
 * item, library, storage, update and download session interfaces go to the CLS app, and the
 * transfer service goes to the TS app.
 */
package com.vmware.vdcs.config;

import com.vmware.cis.Session;
import com.vmware.content.Library;
import com.vmware.content.library.Item;
import com.vmware.content.library.item.DownloadSession;
import com.vmware.content.library.item.Storage;
import com.vmware.content.library.item.UpdateSession;
import com.vmware.content.library.item.updatesession.File;
import com.vmware.transfer.TransferService;
import com.vmware.vcde.common.services.VapiConfigBase;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OvfVapiConfig extends VapiConfigBase {

    @Autowired
    @Qualifier("clsWebAppName")
    private String clsWar;

    @Autowired
    @Qualifier("tsWebAppName")
    private String tsWar;

    @Autowired
    @Qualifier("vdcsWebAppName")
    private String vdcsWar;

    /**
     * Thread pool size, keep-alive seconds, queue size and thread prefix are passed unchanged to
     * VapiConfigBase.
     */
    public OvfVapiConfig(int threadPoolSize, int keepAliveTimeSeconds, int queueSize, String threadPrefix) {
         super(threadPoolSize, keepAliveTimeSeconds, queueSize, threadPrefix);
    }

    @PostConstruct
    private void init() {
        // Runs as @PostConstruct, after the @Autowired names are injected. The VDCS app always
        // gets its Session stub first.
        this.initStub(vdcsWar, Session.class);

        // Apps that share a name are registered once. For example, if CLS and VDCS share a name,
        // only one Session stub is created for them.
        if (!vdcsWar.equals(clsWar)) {
            this.initStub(clsWar, Session.class);
        }

        // The TS app is checked against both earlier names, so three equal names give a single
        // initStub call.
        if (!vdcsWar.equals(tsWar) && !clsWar.equals(tsWar)) {
            this.initStub(tsWar, Session.class);
        }
    }

    // CLS stub
    @Bean
    @Qualifier("ovfLibraryItem")
    public Item vapiItem() {
        // Every content library bean uses the CLS web app name, so those stubs are created for
        // that app.
        return (Item) this.createStub(clsWar, Item.class);
    }

    @Bean
    @Qualifier("ovfLibrary")
    public com.vmware.content.Library vapiLibrary() {
        return (Library) this.createStub(clsWar, com.vmware.content.Library.class);
    }

    @Bean
    @Qualifier("ovfVapiStorage")
    public Storage vapiStorage() {
        return (Storage) this.createStub(clsWar, com.vmware.content.library.item.Storage.class);
    }

    @Bean
    public UpdateSession vapiClsUpdateSession() {
        return (UpdateSession) this.createStub(clsWar, com.vmware.content.library.item.UpdateSession.class);
    }

    @Bean
    public File vapiClsUpdateSessionFile() {
        return (File) this.createStub(clsWar, com.vmware.content.library.item.updatesession.File.class);
    }

    @Bean
    @Qualifier("ovfDownloadSession")
    public DownloadSession vapiClsDownloadSession() {
        return (DownloadSession) this.createStub(clsWar, com.vmware.content.library.item.DownloadSession.class);
    }

    @Bean
    @Qualifier("ovfDownloadSessionFile")
    public com.vmware.content.library.item.downloadsession.File vapiClsDownloadSessionFile() {
        return (com.vmware.content.library.item.downloadsession.File) this.createStub(clsWar,
                com.vmware.content.library.item.downloadsession.File.class);
    }

    // Transfer stub
    @Bean
    @Qualifier("ovfTransferService")
    public TransferService vapiTransferService() {
       // Only this bean uses the TS web app name.
       return (TransferService) this.createStub(tsWar, TransferService.class);
    }
}
