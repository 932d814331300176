// Stand-in for the OVF library's com.vmware.ovf.hardware.SoundCardType (written from this project's calls).
package com.vmware.ovf.hardware;

public enum SoundCardType {
   ENSONIQ,
   HDAUDIO,
   SOUNDBLASTER
}
