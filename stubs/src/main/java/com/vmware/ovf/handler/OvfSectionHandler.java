// Stand-in for the OVF library's com.vmware.ovf.handler.OvfSectionHandler (a marker; the parser has its own registry).
package com.vmware.ovf.handler;

public interface OvfSectionHandler {
}
