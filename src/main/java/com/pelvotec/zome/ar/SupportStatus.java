/*
 * Result states for the AR support check, which reports only NotSupported or Supported.
 */
package com.pelvotec.zome.ar;

public enum SupportStatus {
    Unknown,
    NotSupported,
    Supported;
}
