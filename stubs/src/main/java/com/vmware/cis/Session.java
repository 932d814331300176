// Stand-in for the vAPI client service com.vmware.cis.Session (written from this project's calls).
package com.vmware.cis;

public interface Session {
}
