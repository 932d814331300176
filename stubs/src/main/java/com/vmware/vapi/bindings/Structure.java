// Stand-in for the vAPI binding interface com.vmware.vapi.bindings.Structure (written from this project's calls).
package com.vmware.vapi.bindings;

public interface Structure {
   <T extends Structure> T _convertTo(Class<T> clazz);

   boolean _hasTypeNameOf(Class<? extends Structure> clazz);

   String _getCanonicalName();
}
